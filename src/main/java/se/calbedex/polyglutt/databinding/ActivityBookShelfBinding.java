/*
 * Binds the activity_book_shelf layout to typed fields. These cover thirty-six required children,
 * two optional tooltip views and the root itself, which is exposed a second time as bookShelfView.
 * As in the action bar bindings, both inflate overloads end in bind. bind checks the required
 * children by id in declaration order and throws a NullPointerException naming the first missing
 * one. The two tooltip views are looked up without a check and may be null, so their fields are
 * the only @Nullable ones. The instance holds only references; callers work with the views through
 * its public fields.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

/**
 * @noinspection ALL
 */
public final class ActivityBookShelfBinding implements ViewBinding {
  /**
   * Same object as bookShelfView; getRoot returns it, and the constructor stores it unchanged.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button addToBookshelfButton;

  @NonNull
  public final ImageView addToBookshelfIcon;

  /**
   * The action bar ids bound here (agesfilter_button through search_box_icon) are the same ids
   * ActionbarBinding requires, but this class looks them up itself and never creates an
   * ActionbarBinding.
   */
  @NonNull
  public final Button agesfilterButton;

  @NonNull
  public final TextView agesfilterTextview;

  @NonNull
  public final Button assignmentsButton;

  @NonNull
  public final FrameLayout assignmentsFrame;

  @NonNull
  public final ImageView assignmentsIcon;

  /**
   * Not found by lookup: bind casts rootView itself, so this field and getRoot refer to the same
   * ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout bookShelfView;

  @NonNull
  public final Button bookShelvesButton;

  @NonNull
  public final ImageView bookShelvesIcon;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final ImageView cancelIcon;

  @NonNull
  public final Button categoriesButton;

  @NonNull
  public final ImageView categoriesIcon;

  @NonNull
  public final Button childmodeButton;

  @NonNull
  public final Button chooseBooksButton;

  @NonNull
  public final ImageView chooseIcon;

  @NonNull
  public final Button downloadButton;

  @NonNull
  public final ImageView downloadIcon;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ImageView iltreaderLogoSmall;

  @NonNull
  public final Button languageShelvesButton;

  @NonNull
  public final FrameLayout languageShelvesFrame;

  @NonNull
  public final ImageView languageShelvesIcon;

  @NonNull
  public final Button languagesfilterButton;

  @NonNull
  public final TextView languagesfilterTextview;

  @NonNull
  public final ConstraintLayout mainActionBar;

  @NonNull
  public final Button menuButton;

  @NonNull
  public final Button profileButton;

  @NonNull
  public final ImageView profileImage;

  @NonNull
  public final EditText searchBox;

  @NonNull
  public final ImageView searchBoxIcon;

  @NonNull
  public final ConstraintLayout selectBooksActionBar;

  @NonNull
  public final Button selectBooksChildmodeButton;

  @NonNull
  public final ImageView selectBooksChildmodeIcon;

  @NonNull
  public final TextView selectBooksTextview;

  /**
   * Null when the inflated layout variant lacks tooltip_text; check before use, because bind does
   * not.
   */
  @Nullable
  public final TextView tooltipText;

  /**
   * Like tooltipText, this may be null and is found independently of it, so one can be present
   * without the other.
   */
  @Nullable
  public final FrameLayout tooltipTriangle;

  /**
   * Required, even though bind looks it up after the two optional views.
   */
  @NonNull
  public final Toolbar topbar;

  /**
   * Takes the root twice, as rootView and as bookShelfView, plus the two nullable tooltip views;
   * only bind calls it.
   */
  private ActivityBookShelfBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button addToBookshelfButton, @NonNull ImageView addToBookshelfIcon,
      @NonNull Button agesfilterButton, @NonNull TextView agesfilterTextview,
      @NonNull Button assignmentsButton, @NonNull FrameLayout assignmentsFrame,
      @NonNull ImageView assignmentsIcon, @NonNull ConstraintLayout bookShelfView,
      @NonNull Button bookShelvesButton, @NonNull ImageView bookShelvesIcon,
      @NonNull Button cancelButton, @NonNull ImageView cancelIcon, @NonNull Button categoriesButton,
      @NonNull ImageView categoriesIcon, @NonNull Button childmodeButton,
      @NonNull Button chooseBooksButton, @NonNull ImageView chooseIcon,
      @NonNull Button downloadButton, @NonNull ImageView downloadIcon,
      @NonNull FrameLayout fragmentContainer, @NonNull ImageView iltreaderLogoSmall,
      @NonNull Button languageShelvesButton, @NonNull FrameLayout languageShelvesFrame,
      @NonNull ImageView languageShelvesIcon, @NonNull Button languagesfilterButton,
      @NonNull TextView languagesfilterTextview, @NonNull ConstraintLayout mainActionBar,
      @NonNull Button menuButton, @NonNull Button profileButton, @NonNull ImageView profileImage,
      @NonNull EditText searchBox, @NonNull ImageView searchBoxIcon,
      @NonNull ConstraintLayout selectBooksActionBar, @NonNull Button selectBooksChildmodeButton,
      @NonNull ImageView selectBooksChildmodeIcon, @NonNull TextView selectBooksTextview,
      @Nullable TextView tooltipText, @Nullable FrameLayout tooltipTriangle,
      @NonNull Toolbar topbar) {
    // Plain assignments with no checks, since bind has already rejected a null for every required
    // view.
    this.rootView = rootView;
    this.addToBookshelfButton = addToBookshelfButton;
    this.addToBookshelfIcon = addToBookshelfIcon;
    this.agesfilterButton = agesfilterButton;
    this.agesfilterTextview = agesfilterTextview;
    this.assignmentsButton = assignmentsButton;
    this.assignmentsFrame = assignmentsFrame;
    this.assignmentsIcon = assignmentsIcon;
    this.bookShelfView = bookShelfView;
    this.bookShelvesButton = bookShelvesButton;
    this.bookShelvesIcon = bookShelvesIcon;
    this.cancelButton = cancelButton;
    this.cancelIcon = cancelIcon;
    this.categoriesButton = categoriesButton;
    this.categoriesIcon = categoriesIcon;
    this.childmodeButton = childmodeButton;
    this.chooseBooksButton = chooseBooksButton;
    this.chooseIcon = chooseIcon;
    this.downloadButton = downloadButton;
    this.downloadIcon = downloadIcon;
    this.fragmentContainer = fragmentContainer;
    this.iltreaderLogoSmall = iltreaderLogoSmall;
    this.languageShelvesButton = languageShelvesButton;
    this.languageShelvesFrame = languageShelvesFrame;
    this.languageShelvesIcon = languageShelvesIcon;
    this.languagesfilterButton = languagesfilterButton;
    this.languagesfilterTextview = languagesfilterTextview;
    this.mainActionBar = mainActionBar;
    this.menuButton = menuButton;
    this.profileButton = profileButton;
    this.profileImage = profileImage;
    this.searchBox = searchBox;
    this.searchBoxIcon = searchBoxIcon;
    this.selectBooksActionBar = selectBooksActionBar;
    this.selectBooksChildmodeButton = selectBooksChildmodeButton;
    this.selectBooksChildmodeIcon = selectBooksChildmodeIcon;
    this.selectBooksTextview = selectBooksTextview;
    this.tooltipText = tooltipText;
    this.tooltipTriangle = tooltipTriangle;
    this.topbar = topbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is left detached and without parent-derived layout
   * parameters.
   */
  @NonNull
  public static ActivityBookShelfBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with parent null and attachToParent false, so the attach branch below is never
    // taken on this path.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBookShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false, so the result is always the layout root, which bind then
    // casts; attaching, if requested, follows through addView.
    View root = inflater.inflate(R.layout.activity_book_shelf, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a root inflated elsewhere, as long as it is a ConstraintLayout whose descendants carry
   * every required id; the lookups search below rootView, not the root itself.
   */
  @NonNull
  public static ActivityBookShelfBinding bind(@NonNull View rootView) {
    // Stops at the first missing required view; its id is named in the exception.
    int id;
    // Each required lookup stores its id in id before searching, so a break out of this labelled
    // block leaves the failing id for the message. For example, a layout without cancel_icon
    // passes the first ten required lookups and then throws with a name ending in id/cancel_icon.
    missingId: {
      id = R.id.add_to_bookshelf_button;
      // findChildViewById is generic, so the target type comes from this assignment. A view of
      // another class under this id therefore fails here with ClassCastException rather than being
      // reported as missing.
      Button addToBookshelfButton = ViewBindings.findChildViewById(rootView, id);
      if (addToBookshelfButton == null) {
        break missingId;
      }

      id = R.id.add_to_bookshelf_icon;
      ImageView addToBookshelfIcon = ViewBindings.findChildViewById(rootView, id);
      if (addToBookshelfIcon == null) {
        break missingId;
      }

      id = R.id.agesfilter_button;
      Button agesfilterButton = ViewBindings.findChildViewById(rootView, id);
      if (agesfilterButton == null) {
        break missingId;
      }

      id = R.id.agesfilter_textview;
      TextView agesfilterTextview = ViewBindings.findChildViewById(rootView, id);
      if (agesfilterTextview == null) {
        break missingId;
      }

      id = R.id.assignments_button;
      Button assignmentsButton = ViewBindings.findChildViewById(rootView, id);
      if (assignmentsButton == null) {
        break missingId;
      }

      id = R.id.assignments_frame;
      FrameLayout assignmentsFrame = ViewBindings.findChildViewById(rootView, id);
      if (assignmentsFrame == null) {
        break missingId;
      }

      id = R.id.assignments_icon;
      ImageView assignmentsIcon = ViewBindings.findChildViewById(rootView, id);
      if (assignmentsIcon == null) {
        break missingId;
      }

      // The root itself, taken by cast instead of by lookup, so no id check precedes it. A root
      // that is not a ConstraintLayout fails here with ClassCastException before any later lookup
      // runs.
      ConstraintLayout bookShelfView = (ConstraintLayout) rootView;

      id = R.id.book_shelves_button;
      Button bookShelvesButton = ViewBindings.findChildViewById(rootView, id);
      if (bookShelvesButton == null) {
        break missingId;
      }

      id = R.id.book_shelves_icon;
      ImageView bookShelvesIcon = ViewBindings.findChildViewById(rootView, id);
      if (bookShelvesIcon == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.cancel_icon;
      ImageView cancelIcon = ViewBindings.findChildViewById(rootView, id);
      if (cancelIcon == null) {
        break missingId;
      }

      id = R.id.categories_button;
      Button categoriesButton = ViewBindings.findChildViewById(rootView, id);
      if (categoriesButton == null) {
        break missingId;
      }

      id = R.id.categories_icon;
      ImageView categoriesIcon = ViewBindings.findChildViewById(rootView, id);
      if (categoriesIcon == null) {
        break missingId;
      }

      id = R.id.childmode_button;
      Button childmodeButton = ViewBindings.findChildViewById(rootView, id);
      if (childmodeButton == null) {
        break missingId;
      }

      id = R.id.choose_books_button;
      Button chooseBooksButton = ViewBindings.findChildViewById(rootView, id);
      if (chooseBooksButton == null) {
        break missingId;
      }

      id = R.id.choose_icon;
      ImageView chooseIcon = ViewBindings.findChildViewById(rootView, id);
      if (chooseIcon == null) {
        break missingId;
      }

      id = R.id.download_button;
      Button downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.download_icon;
      ImageView downloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (downloadIcon == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.iltreader_logo_small;
      ImageView iltreaderLogoSmall = ViewBindings.findChildViewById(rootView, id);
      if (iltreaderLogoSmall == null) {
        break missingId;
      }

      // The language_shelves button, frame and icon mirror the assignments button, frame and icon
      // above; all six are required.
      id = R.id.language_shelves_button;
      Button languageShelvesButton = ViewBindings.findChildViewById(rootView, id);
      if (languageShelvesButton == null) {
        break missingId;
      }

      id = R.id.language_shelves_frame;
      FrameLayout languageShelvesFrame = ViewBindings.findChildViewById(rootView, id);
      if (languageShelvesFrame == null) {
        break missingId;
      }

      id = R.id.language_shelves_icon;
      ImageView languageShelvesIcon = ViewBindings.findChildViewById(rootView, id);
      if (languageShelvesIcon == null) {
        break missingId;
      }

      id = R.id.languagesfilter_button;
      Button languagesfilterButton = ViewBindings.findChildViewById(rootView, id);
      if (languagesfilterButton == null) {
        break missingId;
      }

      id = R.id.languagesfilter_textview;
      TextView languagesfilterTextview = ViewBindings.findChildViewById(rootView, id);
      if (languagesfilterTextview == null) {
        break missingId;
      }

      // Both bar containers, main_action_bar here and select_books_action_bar below, are required,
      // so any layout bound here must contain both.
      id = R.id.main_action_bar;
      ConstraintLayout mainActionBar = ViewBindings.findChildViewById(rootView, id);
      if (mainActionBar == null) {
        break missingId;
      }

      id = R.id.menu_button;
      Button menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.profile_button;
      Button profileButton = ViewBindings.findChildViewById(rootView, id);
      if (profileButton == null) {
        break missingId;
      }

      id = R.id.profile_image;
      ImageView profileImage = ViewBindings.findChildViewById(rootView, id);
      if (profileImage == null) {
        break missingId;
      }

      id = R.id.search_box;
      EditText searchBox = ViewBindings.findChildViewById(rootView, id);
      if (searchBox == null) {
        break missingId;
      }

      id = R.id.search_box_icon;
      ImageView searchBoxIcon = ViewBindings.findChildViewById(rootView, id);
      if (searchBoxIcon == null) {
        break missingId;
      }

      // This id and the three select_books_ ids after it are all required, like the rest of the
      // action bar views.
      id = R.id.select_books_action_bar;
      ConstraintLayout selectBooksActionBar = ViewBindings.findChildViewById(rootView, id);
      if (selectBooksActionBar == null) {
        break missingId;
      }

      id = R.id.select_books_childmode_button;
      Button selectBooksChildmodeButton = ViewBindings.findChildViewById(rootView, id);
      if (selectBooksChildmodeButton == null) {
        break missingId;
      }

      id = R.id.select_books_childmode_icon;
      ImageView selectBooksChildmodeIcon = ViewBindings.findChildViewById(rootView, id);
      if (selectBooksChildmodeIcon == null) {
        break missingId;
      }

      id = R.id.select_books_textview;
      TextView selectBooksTextview = ViewBindings.findChildViewById(rootView, id);
      if (selectBooksTextview == null) {
        break missingId;
      }

      // Optional views: not present in every layout variant.
      TextView tooltipText = ViewBindings.findChildViewById(rootView, R.id.tooltip_text);

      // Neither tooltip lookup assigns id, so a missing tooltip view never reaches the error path.
      // id still holds the select_books_textview id until the topbar step replaces it.
      FrameLayout tooltipTriangle = ViewBindings.findChildViewById(rootView, R.id.tooltip_triangle);

      // Because id is reassigned here, a missing topbar is reported under its own name and not
      // under the previous required id.
      id = R.id.topbar;
      Toolbar topbar = ViewBindings.findChildViewById(rootView, id);
      if (topbar == null) {
        break missingId;
      }

      // Reached only when all thirty-six required lookups succeed; rootView is passed both as the
      // root and, already cast, as bookShelfView.
      return new ActivityBookShelfBinding((ConstraintLayout) rootView, addToBookshelfButton,
          addToBookshelfIcon, agesfilterButton, agesfilterTextview, assignmentsButton,
          assignmentsFrame, assignmentsIcon, bookShelfView, bookShelvesButton, bookShelvesIcon,
          cancelButton, cancelIcon, categoriesButton, categoriesIcon, childmodeButton,
          chooseBooksButton, chooseIcon, downloadButton, downloadIcon, fragmentContainer,
          iltreaderLogoSmall, languageShelvesButton, languageShelvesFrame, languageShelvesIcon,
          languagesfilterButton, languagesfilterTextview, mainActionBar, menuButton, profileButton,
          profileImage, searchBox, searchBoxIcon, selectBooksActionBar, selectBooksChildmodeButton,
          selectBooksChildmodeIcon, selectBooksTextview, tooltipText, tooltipTriangle, topbar);
    }
    // Resolves the last id assigned before the break into a full resource name, so the message
    // names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
