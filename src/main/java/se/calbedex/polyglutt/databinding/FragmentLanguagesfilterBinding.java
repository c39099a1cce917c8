/*
 * Binds the fourteen views with IDs in the language filter layout to final fields. These include
 * separate frames and RecyclerViews for audio and text language choices, their labels and icons,
 * and the save, cancel-area, clear-all and text-language clear controls. inflate creates the
 * layout and hands its root to bind, and bind can also be applied to a view inflated elsewhere.
 * bind looks up the views one after another and either returns a binding holding all of them or
 * throws, naming the first view it could not find, so no field is ever null.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class FragmentLanguagesfilterBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; it is the view given to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView audioLanguagesTextView;

  @NonNull
  public final Button cancelAreaButton;

  @NonNull
  public final Button clearAllButton;

  @NonNull
  public final ImageView imageviewIconTextbox;

  @NonNull
  public final ImageView imageviewIconVolumeHigh;

  /**
   * A ConstraintLayout found by ID below the root, so it is a different view from rootView.
   */
  @NonNull
  public final ConstraintLayout languagesFilterFrame;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final ConstraintLayout selectAudioLanguagesFrame;

  /**
   * The binding only locates this list; it sets no adapter or layout manager on it, and the same
   * holds for the text-language list.
   */
  @NonNull
  public final RecyclerView selectAudioLanguagesRecyclerview;

  @NonNull
  public final ConstraintLayout selectTextLanguagesFrame;

  @NonNull
  public final RecyclerView selectTextLanguagesRecyclerview;

  @NonNull
  public final ImageButton textLanguageClearButton;

  @NonNull
  public final TextView textLanguageTextView;

  @NonNull
  public final TextView titleTextview;

  /**
   * Private so instances come only from bind, which calls this only after all fourteen lookups
   * have returned non-null views.
   */
  private FragmentLanguagesfilterBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView audioLanguagesTextView, @NonNull Button cancelAreaButton,
      @NonNull Button clearAllButton, @NonNull ImageView imageviewIconTextbox,
      @NonNull ImageView imageviewIconVolumeHigh, @NonNull ConstraintLayout languagesFilterFrame,
      @NonNull Button saveButton, @NonNull ConstraintLayout selectAudioLanguagesFrame,
      @NonNull RecyclerView selectAudioLanguagesRecyclerview,
      @NonNull ConstraintLayout selectTextLanguagesFrame,
      @NonNull RecyclerView selectTextLanguagesRecyclerview,
      @NonNull ImageButton textLanguageClearButton, @NonNull TextView textLanguageTextView,
      @NonNull TextView titleTextview) {
    this.rootView = rootView;
    this.audioLanguagesTextView = audioLanguagesTextView;
    this.cancelAreaButton = cancelAreaButton;
    this.clearAllButton = clearAllButton;
    this.imageviewIconTextbox = imageviewIconTextbox;
    this.imageviewIconVolumeHigh = imageviewIconVolumeHigh;
    this.languagesFilterFrame = languagesFilterFrame;
    this.saveButton = saveButton;
    this.selectAudioLanguagesFrame = selectAudioLanguagesFrame;
    this.selectAudioLanguagesRecyclerview = selectAudioLanguagesRecyclerview;
    this.selectTextLanguagesFrame = selectTextLanguagesFrame;
    this.selectTextLanguagesRecyclerview = selectTextLanguagesRecyclerview;
    this.textLanguageClearButton = textLanguageClearButton;
    this.textLanguageTextView = textLanguageTextView;
    this.titleTextview = titleTextview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLanguagesfilterBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so the root carries no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLanguagesfilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, because with true the inflater would return the parent
    // instead of the layout root that bind expects. The parent still supplies layout params for
    // the root.
    View root = inflater.inflate(R.layout.fragment_languagesfilter, parent, false);
    // Requires a non-null parent when true; a null parent makes addView throw a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLanguagesfilterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed lookup breaks out of this labeled block, skipping the return, so the code after
    // the block runs only when some view is missing.
    missingId: {
      // id is set before each lookup so that a break leaves the failing ID in it. If the first six
      // views are found but save_button is not, id holds R.id.save_button and the later lookups
      // never run.
      id = R.id.audioLanguagesTextView;
      TextView audioLanguagesTextView = ViewBindings.findChildViewById(rootView, id);
      if (audioLanguagesTextView == null) {
        break missingId;
      }

      id = R.id.cancel_area_button;
      Button cancelAreaButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelAreaButton == null) {
        break missingId;
      }

      id = R.id.clear_all_button;
      Button clearAllButton = ViewBindings.findChildViewById(rootView, id);
      if (clearAllButton == null) {
        break missingId;
      }

      id = R.id.imageview_icon_textbox;
      ImageView imageviewIconTextbox = ViewBindings.findChildViewById(rootView, id);
      if (imageviewIconTextbox == null) {
        break missingId;
      }

      id = R.id.imageview_icon_volume_high;
      ImageView imageviewIconVolumeHigh = ViewBindings.findChildViewById(rootView, id);
      if (imageviewIconVolumeHigh == null) {
        break missingId;
      }

      id = R.id.languagesFilterFrame;
      ConstraintLayout languagesFilterFrame = ViewBindings.findChildViewById(rootView, id);
      if (languagesFilterFrame == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.select_audio_languages_frame;
      ConstraintLayout selectAudioLanguagesFrame = ViewBindings.findChildViewById(rootView, id);
      if (selectAudioLanguagesFrame == null) {
        break missingId;
      }

      id = R.id.select_audio_languages_recyclerview;
      // The generic result is cast to RecyclerView at this assignment, so a view with this ID of
      // another type throws ClassCastException rather than giving null.
      RecyclerView selectAudioLanguagesRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (selectAudioLanguagesRecyclerview == null) {
        break missingId;
      }

      id = R.id.select_text_languages_frame;
      ConstraintLayout selectTextLanguagesFrame = ViewBindings.findChildViewById(rootView, id);
      if (selectTextLanguagesFrame == null) {
        break missingId;
      }

      id = R.id.select_text_languages_recyclerview;
      RecyclerView selectTextLanguagesRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (selectTextLanguagesRecyclerview == null) {
        break missingId;
      }

      id = R.id.textLanguageClearButton;
      ImageButton textLanguageClearButton = ViewBindings.findChildViewById(rootView, id);
      if (textLanguageClearButton == null) {
        break missingId;
      }

      id = R.id.textLanguageTextView;
      TextView textLanguageTextView = ViewBindings.findChildViewById(rootView, id);
      if (textLanguageTextView == null) {
        break missingId;
      }

      id = R.id.title_textview;
      TextView titleTextview = ViewBindings.findChildViewById(rootView, id);
      if (titleTextview == null) {
        break missingId;
      }

      // Throws ClassCastException unless the inflated layout's top view is a ConstraintLayout,
      // even though every child lookup has already succeeded.
      return new FragmentLanguagesfilterBinding((ConstraintLayout) rootView, audioLanguagesTextView,
          cancelAreaButton, clearAllButton, imageviewIconTextbox, imageviewIconVolumeHigh,
          languagesFilterFrame, saveButton, selectAudioLanguagesFrame,
          selectAudioLanguagesRecyclerview, selectTextLanguagesFrame,
          selectTextLanguagesRecyclerview, textLanguageClearButton, textLanguageTextView,
          titleTextview);
    }
    // Builds a message such as "Missing required view with ID: se.calbedex.polyglutt:id/save_button"
    // from the package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is reported, because the block is left at the
    // first null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
