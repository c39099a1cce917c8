/*
 * Gives a fragment typed access to the views of the fragment_menu layout: a ConstraintLayout root
 * plus 49 descendants looked up by id. Control runs from either inflate overload, which inflates
 * the layout without attaching it, optionally adds the root to a parent, and hands that root to
 * bind. bind fetches every required id in a fixed order. It then either builds an instance through
 * the private constructor or throws, naming the first id it could not find. The constructor is
 * reached only after all lookups succeed, so every public field of a returned binding is non-null
 * and never reassigned.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

/**
 * Implements ViewBinding, so code that knows only the interface can still reach the root through
 * getRoot; the named children are reachable only through the concrete fields below.
 */
public final class FragmentMenuBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. bind casts the supplied root to this type, so a
   * layout whose top element is any other class fails with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below is final and set once by the constructor from a view that bind has
   * already found under the root. Removing or renaming any of these ids in the layout makes bind
   * throw instead of producing a binding with a null field.
   */
  @NonNull
  public final Button aboutButton;

  @NonNull
  public final Button cancelAreaButton;

  @NonNull
  public final Button changeProfileNameButton;

  @NonNull
  public final Button clearCacheButton;

  @NonNull
  public final Button deleteDownloadedBooksButton;

  @NonNull
  public final Button deleteProfileButton;

  @NonNull
  public final Button faqButton;

  @NonNull
  public final Button feedbackButton;

  @NonNull
  public final Button guidebookButton;

  /**
   * Declared as plain View rather than a widget subclass, so only View methods are available on it
   * without a cast; the same holds for toneDownView.
   */
  @NonNull
  public final View guidebookButtonLine;

  @NonNull
  public final ImageView iconAbout;

  @NonNull
  public final ImageView iconBook;

  @NonNull
  public final ImageView iconDownloaded;

  @NonNull
  public final ImageView iconFeedback;

  @NonNull
  public final ImageView iconHelp;

  @NonNull
  public final ImageView iconProfile;

  @NonNull
  public final ImageView iconReadingCompetition;

  @NonNull
  public final ImageView iconSetting;

  @NonNull
  public final ImageView iconShelves;

  @NonNull
  public final ImageView iconUsers;

  @NonNull
  public final Button logoutUserButton;

  @NonNull
  public final ScrollView mainMenuFrame;

  @NonNull
  public final Button manageShelvesButton;

  @NonNull
  public final Button manageUsersButton;

  @NonNull
  public final ConstraintLayout menuItemAbout;

  @NonNull
  public final ConstraintLayout menuItemDownloaded;

  @NonNull
  public final ConstraintLayout menuItemFaq;

  @NonNull
  public final ConstraintLayout menuItemFeedback;

  @NonNull
  public final ConstraintLayout menuItemGuidebook;

  @NonNull
  public final ConstraintLayout menuItemManageShelves;

  @NonNull
  public final ConstraintLayout menuItemManageUsers;

  @NonNull
  public final ConstraintLayout menuItemProfile;

  @NonNull
  public final ConstraintLayout menuItemReadingCompetition;

  @NonNull
  public final ConstraintLayout menuItemSettings;

  /**
   * These TextView fields are bound like the others, but nothing in this class sets their text;
   * whatever they show comes from the layout or from code that uses the binding.
   */
  @NonNull
  public final TextView menuProfileTitleLabel;

  @NonNull
  public final TextView menuSettingsTitleLabel;

  @NonNull
  public final TextView menuSettingsUsernameField;

  @NonNull
  public final TextView menuSettingsUsernameLabel;

  @NonNull
  public final TextView menuSettingsVersionNumberField;

  @NonNull
  public final Button profileButton;

  @NonNull
  public final Button readingCompetitionButton;

  @NonNull
  public final ConstraintLayout scalableMenuFrame;

  @NonNull
  public final Button selectLanguagesButton;

  @NonNull
  public final Button settingButton;

  @NonNull
  public final Button showDownloadedButton;

  /**
   * submenu1Frame and submenu2Frame are separate references, each checked by its own id in bind,
   * so a layout that has only one of them cannot be bound.
   */
  @NonNull
  public final ConstraintLayout submenu1Frame;

  @NonNull
  public final ConstraintLayout submenu2Frame;

  @NonNull
  public final Button switchProfileButton;

  @NonNull
  public final View toneDownView;

  /**
   * Only bind calls this, passing the views in the same order as the fields are declared. Runs of
   * neighbouring parameters share a type, such as several Buttons or ImageViews in a row, so
   * swapping two arguments would still compile; argument and parameter order must be kept aligned
   * by hand.
   */
  private FragmentMenuBinding(@NonNull ConstraintLayout rootView, @NonNull Button aboutButton,
      @NonNull Button cancelAreaButton, @NonNull Button changeProfileNameButton,
      @NonNull Button clearCacheButton, @NonNull Button deleteDownloadedBooksButton,
      @NonNull Button deleteProfileButton, @NonNull Button faqButton, @NonNull Button feedbackButton,
      @NonNull Button guidebookButton, @NonNull View guidebookButtonLine,
      @NonNull ImageView iconAbout, @NonNull ImageView iconBook, @NonNull ImageView iconDownloaded,
      @NonNull ImageView iconFeedback, @NonNull ImageView iconHelp, @NonNull ImageView iconProfile,
      @NonNull ImageView iconReadingCompetition, @NonNull ImageView iconSetting,
      @NonNull ImageView iconShelves, @NonNull ImageView iconUsers,
      @NonNull Button logoutUserButton, @NonNull ScrollView mainMenuFrame,
      @NonNull Button manageShelvesButton, @NonNull Button manageUsersButton,
      @NonNull ConstraintLayout menuItemAbout, @NonNull ConstraintLayout menuItemDownloaded,
      @NonNull ConstraintLayout menuItemFaq, @NonNull ConstraintLayout menuItemFeedback,
      @NonNull ConstraintLayout menuItemGuidebook,
      @NonNull ConstraintLayout menuItemManageShelves,
      @NonNull ConstraintLayout menuItemManageUsers, @NonNull ConstraintLayout menuItemProfile,
      @NonNull ConstraintLayout menuItemReadingCompetition,
      @NonNull ConstraintLayout menuItemSettings, @NonNull TextView menuProfileTitleLabel,
      @NonNull TextView menuSettingsTitleLabel, @NonNull TextView menuSettingsUsernameField,
      @NonNull TextView menuSettingsUsernameLabel,
      @NonNull TextView menuSettingsVersionNumberField, @NonNull Button profileButton,
      @NonNull Button readingCompetitionButton, @NonNull ConstraintLayout scalableMenuFrame,
      @NonNull Button selectLanguagesButton, @NonNull Button settingButton,
      @NonNull Button showDownloadedButton, @NonNull ConstraintLayout submenu1Frame,
      @NonNull ConstraintLayout submenu2Frame, @NonNull Button switchProfileButton,
      @NonNull View toneDownView) {
    // Plain reference assignments with no checks, so the non-null guarantee on the fields rests
    // entirely on the lookups in bind.
    this.rootView = rootView;
    this.aboutButton = aboutButton;
    this.cancelAreaButton = cancelAreaButton;
    this.changeProfileNameButton = changeProfileNameButton;
    this.clearCacheButton = clearCacheButton;
    this.deleteDownloadedBooksButton = deleteDownloadedBooksButton;
    this.deleteProfileButton = deleteProfileButton;
    this.faqButton = faqButton;
    this.feedbackButton = feedbackButton;
    this.guidebookButton = guidebookButton;
    this.guidebookButtonLine = guidebookButtonLine;
    this.iconAbout = iconAbout;
    this.iconBook = iconBook;
    this.iconDownloaded = iconDownloaded;
    this.iconFeedback = iconFeedback;
    this.iconHelp = iconHelp;
    this.iconProfile = iconProfile;
    this.iconReadingCompetition = iconReadingCompetition;
    this.iconSetting = iconSetting;
    this.iconShelves = iconShelves;
    this.iconUsers = iconUsers;
    this.logoutUserButton = logoutUserButton;
    this.mainMenuFrame = mainMenuFrame;
    this.manageShelvesButton = manageShelvesButton;
    this.manageUsersButton = manageUsersButton;
    this.menuItemAbout = menuItemAbout;
    this.menuItemDownloaded = menuItemDownloaded;
    this.menuItemFaq = menuItemFaq;
    this.menuItemFeedback = menuItemFeedback;
    this.menuItemGuidebook = menuItemGuidebook;
    this.menuItemManageShelves = menuItemManageShelves;
    this.menuItemManageUsers = menuItemManageUsers;
    this.menuItemProfile = menuItemProfile;
    this.menuItemReadingCompetition = menuItemReadingCompetition;
    this.menuItemSettings = menuItemSettings;
    this.menuProfileTitleLabel = menuProfileTitleLabel;
    this.menuSettingsTitleLabel = menuSettingsTitleLabel;
    this.menuSettingsUsernameField = menuSettingsUsernameField;
    this.menuSettingsUsernameLabel = menuSettingsUsernameLabel;
    this.menuSettingsVersionNumberField = menuSettingsVersionNumberField;
    this.profileButton = profileButton;
    this.readingCompetitionButton = readingCompetitionButton;
    this.scalableMenuFrame = scalableMenuFrame;
    this.selectLanguagesButton = selectLanguagesButton;
    this.settingButton = settingButton;
    this.showDownloadedButton = showDownloadedButton;
    this.submenu1Frame = submenu1Frame;
    this.submenu2Frame = submenu2Frame;
    this.switchProfileButton = switchProfileButton;
    this.toneDownView = toneDownView;
  }

  /**
   * Returns the same root object that was passed to bind, typed as ConstraintLayout rather than
   * View.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Overload without a parent. The layout is inflated with a null parent, so layout parameters on
   * the root element are not resolved against any container, and the result is attached nowhere.
   */
  @NonNull
  public static FragmentMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes parent null and attachToParent false, so the attach branch of the other overload is
    // never taken from here.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates fragment_menu and binds it. When attachToParent is true the caller must pass a
   * non-null parent, because the code calls parent.addView on it directly.
   */
  @NonNull
  public static FragmentMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, so the inflater uses parent only to build layout
    // parameters for the root and never attaches it. This keeps the returned view the layout's own
    // top element rather than the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.fragment_menu, parent, false);
    // Attachment happens before bind, so if an id is missing, the exception is thrown after the
    // view has already been added to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves every required child of rootView by id and returns a populated binding, or throws a
   * NullPointerException naming the first id not found. It also works on a view inflated
   * elsewhere, provided its root is a ConstraintLayout with all these ids beneath it.
   */
  @NonNull
  public static FragmentMenuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight to the error code after it with
    // break, while id keeps the value of the lookup that failed. A successful pass never leaves
    // the block normally, because it returns from inside.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss. For example, if about_button
      // is found but cancel_area_button is absent, the second break leaves id equal to
      // R.id.cancel_area_button; the exception then reports that name, and no later id is checked.
      id = R.id.about_button;
      // findChildViewById is generic, so its result is cast to the declared variable type at this
      // assignment. A view that exists under this id but has another class raises
      // ClassCastException here rather than reaching the null check.
      Button aboutButton = ViewBindings.findChildViewById(rootView, id);
      if (aboutButton == null) {
        break missingId;
      }

      id = R.id.cancel_area_button;
      Button cancelAreaButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelAreaButton == null) {
        break missingId;
      }

      id = R.id.change_profile_name_button;
      Button changeProfileNameButton = ViewBindings.findChildViewById(rootView, id);
      if (changeProfileNameButton == null) {
        break missingId;
      }

      id = R.id.clear_cache_button;
      Button clearCacheButton = ViewBindings.findChildViewById(rootView, id);
      if (clearCacheButton == null) {
        break missingId;
      }

      id = R.id.delete_downloaded_books_button;
      Button deleteDownloadedBooksButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteDownloadedBooksButton == null) {
        break missingId;
      }

      id = R.id.delete_profile_button;
      Button deleteProfileButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteProfileButton == null) {
        break missingId;
      }

      id = R.id.faq_button;
      Button faqButton = ViewBindings.findChildViewById(rootView, id);
      if (faqButton == null) {
        break missingId;
      }

      id = R.id.feedback_button;
      Button feedbackButton = ViewBindings.findChildViewById(rootView, id);
      if (feedbackButton == null) {
        break missingId;
      }

      id = R.id.guidebook_button;
      Button guidebookButton = ViewBindings.findChildViewById(rootView, id);
      if (guidebookButton == null) {
        break missingId;
      }

      // Fetched as plain View, so a view of any class with this id passes the lookup.
      id = R.id.guidebook_button_line;
      View guidebookButtonLine = ViewBindings.findChildViewById(rootView, id);
      if (guidebookButtonLine == null) {
        break missingId;
      }

      id = R.id.icon_about;
      ImageView iconAbout = ViewBindings.findChildViewById(rootView, id);
      if (iconAbout == null) {
        break missingId;
      }

      id = R.id.icon_book;
      ImageView iconBook = ViewBindings.findChildViewById(rootView, id);
      if (iconBook == null) {
        break missingId;
      }

      id = R.id.icon_downloaded;
      ImageView iconDownloaded = ViewBindings.findChildViewById(rootView, id);
      if (iconDownloaded == null) {
        break missingId;
      }

      id = R.id.icon_feedback;
      ImageView iconFeedback = ViewBindings.findChildViewById(rootView, id);
      if (iconFeedback == null) {
        break missingId;
      }

      id = R.id.icon_help;
      ImageView iconHelp = ViewBindings.findChildViewById(rootView, id);
      if (iconHelp == null) {
        break missingId;
      }

      id = R.id.icon_profile;
      ImageView iconProfile = ViewBindings.findChildViewById(rootView, id);
      if (iconProfile == null) {
        break missingId;
      }

      id = R.id.icon_reading_competition;
      ImageView iconReadingCompetition = ViewBindings.findChildViewById(rootView, id);
      if (iconReadingCompetition == null) {
        break missingId;
      }

      id = R.id.icon_setting;
      ImageView iconSetting = ViewBindings.findChildViewById(rootView, id);
      if (iconSetting == null) {
        break missingId;
      }

      id = R.id.icon_shelves;
      ImageView iconShelves = ViewBindings.findChildViewById(rootView, id);
      if (iconShelves == null) {
        break missingId;
      }

      id = R.id.icon_users;
      ImageView iconUsers = ViewBindings.findChildViewById(rootView, id);
      if (iconUsers == null) {
        break missingId;
      }

      id = R.id.logout_user_button;
      Button logoutUserButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutUserButton == null) {
        break missingId;
      }

      // This id and the other frame ids are referenced by their camel-case resource names, unlike
      // the snake_case ids around them. Renaming any id in the layout changes the R.id constant
      // this method depends on.
      id = R.id.mainMenuFrame;
      ScrollView mainMenuFrame = ViewBindings.findChildViewById(rootView, id);
      if (mainMenuFrame == null) {
        break missingId;
      }

      id = R.id.manage_shelves_button;
      Button manageShelvesButton = ViewBindings.findChildViewById(rootView, id);
      if (manageShelvesButton == null) {
        break missingId;
      }

      id = R.id.manage_users_button;
      Button manageUsersButton = ViewBindings.findChildViewById(rootView, id);
      if (manageUsersButton == null) {
        break missingId;
      }

      id = R.id.menu_item_about;
      ConstraintLayout menuItemAbout = ViewBindings.findChildViewById(rootView, id);
      if (menuItemAbout == null) {
        break missingId;
      }

      id = R.id.menu_item_downloaded;
      ConstraintLayout menuItemDownloaded = ViewBindings.findChildViewById(rootView, id);
      if (menuItemDownloaded == null) {
        break missingId;
      }

      id = R.id.menu_item_faq;
      ConstraintLayout menuItemFaq = ViewBindings.findChildViewById(rootView, id);
      if (menuItemFaq == null) {
        break missingId;
      }

      id = R.id.menu_item_feedback;
      ConstraintLayout menuItemFeedback = ViewBindings.findChildViewById(rootView, id);
      if (menuItemFeedback == null) {
        break missingId;
      }

      id = R.id.menu_item_guidebook;
      ConstraintLayout menuItemGuidebook = ViewBindings.findChildViewById(rootView, id);
      if (menuItemGuidebook == null) {
        break missingId;
      }

      id = R.id.menu_item_manage_shelves;
      ConstraintLayout menuItemManageShelves = ViewBindings.findChildViewById(rootView, id);
      if (menuItemManageShelves == null) {
        break missingId;
      }

      id = R.id.menu_item_manage_users;
      ConstraintLayout menuItemManageUsers = ViewBindings.findChildViewById(rootView, id);
      if (menuItemManageUsers == null) {
        break missingId;
      }

      id = R.id.menu_item_profile;
      ConstraintLayout menuItemProfile = ViewBindings.findChildViewById(rootView, id);
      if (menuItemProfile == null) {
        break missingId;
      }

      id = R.id.menu_item_reading_competition;
      ConstraintLayout menuItemReadingCompetition = ViewBindings.findChildViewById(rootView, id);
      if (menuItemReadingCompetition == null) {
        break missingId;
      }

      id = R.id.menu_item_settings;
      ConstraintLayout menuItemSettings = ViewBindings.findChildViewById(rootView, id);
      if (menuItemSettings == null) {
        break missingId;
      }

      id = R.id.menu_profile_title_label;
      TextView menuProfileTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (menuProfileTitleLabel == null) {
        break missingId;
      }

      id = R.id.menu_settings_title_label;
      TextView menuSettingsTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (menuSettingsTitleLabel == null) {
        break missingId;
      }

      id = R.id.menu_settings_username_field;
      TextView menuSettingsUsernameField = ViewBindings.findChildViewById(rootView, id);
      if (menuSettingsUsernameField == null) {
        break missingId;
      }

      id = R.id.menu_settings_username_label;
      TextView menuSettingsUsernameLabel = ViewBindings.findChildViewById(rootView, id);
      if (menuSettingsUsernameLabel == null) {
        break missingId;
      }

      id = R.id.menu_settings_version_number_field;
      TextView menuSettingsVersionNumberField = ViewBindings.findChildViewById(rootView, id);
      if (menuSettingsVersionNumberField == null) {
        break missingId;
      }

      id = R.id.profile_button;
      Button profileButton = ViewBindings.findChildViewById(rootView, id);
      if (profileButton == null) {
        break missingId;
      }

      id = R.id.reading_competition_button;
      Button readingCompetitionButton = ViewBindings.findChildViewById(rootView, id);
      if (readingCompetitionButton == null) {
        break missingId;
      }

      id = R.id.scalableMenuFrame;
      ConstraintLayout scalableMenuFrame = ViewBindings.findChildViewById(rootView, id);
      if (scalableMenuFrame == null) {
        break missingId;
      }

      id = R.id.select_languages_button;
      Button selectLanguagesButton = ViewBindings.findChildViewById(rootView, id);
      if (selectLanguagesButton == null) {
        break missingId;
      }

      id = R.id.setting_button;
      Button settingButton = ViewBindings.findChildViewById(rootView, id);
      if (settingButton == null) {
        break missingId;
      }

      id = R.id.show_downloaded_button;
      Button showDownloadedButton = ViewBindings.findChildViewById(rootView, id);
      if (showDownloadedButton == null) {
        break missingId;
      }

      id = R.id.submenu1Frame;
      ConstraintLayout submenu1Frame = ViewBindings.findChildViewById(rootView, id);
      if (submenu1Frame == null) {
        break missingId;
      }

      id = R.id.submenu2Frame;
      ConstraintLayout submenu2Frame = ViewBindings.findChildViewById(rootView, id);
      if (submenu2Frame == null) {
        break missingId;
      }

      id = R.id.switch_profile_button;
      Button switchProfileButton = ViewBindings.findChildViewById(rootView, id);
      if (switchProfileButton == null) {
        break missingId;
      }

      // Last lookup. Only after it succeeds does control reach the constructor call, so reaching
      // the return means all 49 children were found.
      id = R.id.tone_down_view;
      View toneDownView = ViewBindings.findChildViewById(rootView, id);
      if (toneDownView == null) {
        break missingId;
      }

      // The root cast happens only after all child lookups, so a root of the wrong class is
      // reported only once every id has been found.
      return new FragmentMenuBinding((ConstraintLayout) rootView, aboutButton, cancelAreaButton,
          changeProfileNameButton, clearCacheButton, deleteDownloadedBooksButton,
          deleteProfileButton, faqButton, feedbackButton, guidebookButton, guidebookButtonLine,
          iconAbout, iconBook, iconDownloaded, iconFeedback, iconHelp, iconProfile,
          iconReadingCompetition, iconSetting, iconShelves, iconUsers, logoutUserButton,
          mainMenuFrame, manageShelvesButton, manageUsersButton, menuItemAbout, menuItemDownloaded,
          menuItemFaq, menuItemFeedback, menuItemGuidebook, menuItemManageShelves,
          menuItemManageUsers, menuItemProfile, menuItemReadingCompetition, menuItemSettings,
          menuProfileTitleLabel, menuSettingsTitleLabel, menuSettingsUsernameField,
          menuSettingsUsernameLabel, menuSettingsVersionNumberField, profileButton,
          readingCompetitionButton, scalableMenuFrame, selectLanguagesButton, settingButton,
          showDownloadedButton, submenu1Frame, submenu2Frame, switchProfileButton, toneDownView);
    }
    // Reached only through a break, so id holds the id of the failed lookup, and getResourceName
    // turns it into a name of the form package:id/entry for the message. The local can share the
    // label's name because Java keeps labels and variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind or inflate get either a complete
    // binding or an exception, never a partial one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
