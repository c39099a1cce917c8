/*
 * Holds typed references to every view with an ID in the child-mode settings layout, so callers
 * avoid repeated lookups. Either inflate overload creates the layout and hands its root to bind,
 * and bind can also be called directly on a view inflated elsewhere. bind finds all seventeen
 * child views in a fixed order and passes them, with the root, to the private constructor. Every
 * field is final and set once, so a binding stays tied to the view tree it was built from. If any
 * required view is absent, bind throws instead of returning a partial binding.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class FragmentChildModeSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which satisfies the ViewBinding contract; it is
   * the same object that was passed to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button childModeAutoPlayIcon;

  @NonNull
  public final Switch childModeAutoPlaySwitch;

  @NonNull
  public final Button childModeBookmarkIcon;

  @NonNull
  public final Switch childModeBookmarkSwitch;

  @NonNull
  public final Button childModeHightlightTextIcon;

  @NonNull
  public final Switch childModeHightlightTextSwitch;

  @NonNull
  public final TextView chooseAvailableAudioLabel;

  @NonNull
  public final Button clearButton;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final View divider;

  @NonNull
  public final View divider2;

  @NonNull
  public final RecyclerView languageSelectorRecyclerview;

  /**
   * Unlike rootView, this ConstraintLayout is found by ID below the root, so the two fields refer
   * to different views.
   */
  @NonNull
  public final ConstraintLayout settingsFrame;

  @NonNull
  public final Button soundToggleButton;

  @NonNull
  public final Switch soundToggleSwitch;

  @NonNull
  public final Button startChildmodeButton;

  @NonNull
  public final TextView titleLabel;

  /**
   * Private, so bind is the only way to get an instance, and bind calls this only after every
   * lookup has returned a non-null view.
   */
  private FragmentChildModeSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button childModeAutoPlayIcon, @NonNull Switch childModeAutoPlaySwitch,
      @NonNull Button childModeBookmarkIcon, @NonNull Switch childModeBookmarkSwitch,
      @NonNull Button childModeHightlightTextIcon, @NonNull Switch childModeHightlightTextSwitch,
      @NonNull TextView chooseAvailableAudioLabel, @NonNull Button clearButton,
      @NonNull ImageButton closeButton, @NonNull View divider, @NonNull View divider2,
      @NonNull RecyclerView languageSelectorRecyclerview,
      @NonNull ConstraintLayout settingsFrame, @NonNull Button soundToggleButton,
      @NonNull Switch soundToggleSwitch, @NonNull Button startChildmodeButton,
      @NonNull TextView titleLabel) {
    this.rootView = rootView;
    this.childModeAutoPlayIcon = childModeAutoPlayIcon;
    this.childModeAutoPlaySwitch = childModeAutoPlaySwitch;
    this.childModeBookmarkIcon = childModeBookmarkIcon;
    this.childModeBookmarkSwitch = childModeBookmarkSwitch;
    this.childModeHightlightTextIcon = childModeHightlightTextIcon;
    this.childModeHightlightTextSwitch = childModeHightlightTextSwitch;
    this.chooseAvailableAudioLabel = chooseAvailableAudioLabel;
    this.clearButton = clearButton;
    this.closeButton = closeButton;
    this.divider = divider;
    this.divider2 = divider2;
    this.languageSelectorRecyclerview = languageSelectorRecyclerview;
    this.settingsFrame = settingsFrame;
    this.soundToggleButton = soundToggleButton;
    this.soundToggleSwitch = soundToggleSwitch;
    this.startChildmodeButton = startChildmodeButton;
    this.titleLabel = titleLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChildModeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root gets no layout params from a parent and stays
    // detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChildModeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when attaching: the parent is used only to build
    // the root's layout params. With true, the inflater would return the parent, and bind needs
    // the layout's own root.
    View root = inflater.inflate(R.layout.fragment_child_mode_settings, parent, false);
    // attachToParent set to true requires a non-null parent; with a null parent the addView call
    // below throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChildModeSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below; only a pass
    // in which all seventeen lookups succeed reaches the return statement.
    missingId: {
      // id is assigned before each lookup so that after a break it still holds the ID that failed.
      // For example, if the first seven views are found but clear_button is not, id equals
      // R.id.clear_button when control leaves the block.
      id = R.id.child_mode_auto_play_icon;
      // findChildViewById is generic, so its result is cast to the declared type at this
      // assignment; a view with this ID but of an incompatible type throws ClassCastException
      // instead of yielding null.
      Button childModeAutoPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (childModeAutoPlayIcon == null) {
        break missingId;
      }

      id = R.id.child_mode_auto_play_switch;
      Switch childModeAutoPlaySwitch = ViewBindings.findChildViewById(rootView, id);
      if (childModeAutoPlaySwitch == null) {
        break missingId;
      }

      id = R.id.child_mode_bookmark_icon;
      Button childModeBookmarkIcon = ViewBindings.findChildViewById(rootView, id);
      if (childModeBookmarkIcon == null) {
        break missingId;
      }

      id = R.id.child_mode_bookmark_switch;
      Switch childModeBookmarkSwitch = ViewBindings.findChildViewById(rootView, id);
      if (childModeBookmarkSwitch == null) {
        break missingId;
      }

      id = R.id.child_mode_hightlight_text_icon;
      Button childModeHightlightTextIcon = ViewBindings.findChildViewById(rootView, id);
      if (childModeHightlightTextIcon == null) {
        break missingId;
      }

      id = R.id.child_mode_hightlight_text_switch;
      Switch childModeHightlightTextSwitch = ViewBindings.findChildViewById(rootView, id);
      if (childModeHightlightTextSwitch == null) {
        break missingId;
      }

      id = R.id.choose_available_audio_label;
      TextView chooseAvailableAudioLabel = ViewBindings.findChildViewById(rootView, id);
      if (chooseAvailableAudioLabel == null) {
        break missingId;
      }

      id = R.id.clear_button;
      Button clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.language_selector_recyclerview;
      RecyclerView languageSelectorRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (languageSelectorRecyclerview == null) {
        break missingId;
      }

      id = R.id.settingsFrame;
      ConstraintLayout settingsFrame = ViewBindings.findChildViewById(rootView, id);
      if (settingsFrame == null) {
        break missingId;
      }

      id = R.id.sound_toggle_button;
      Button soundToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (soundToggleButton == null) {
        break missingId;
      }

      id = R.id.sound_toggle_switch;
      Switch soundToggleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (soundToggleSwitch == null) {
        break missingId;
      }

      id = R.id.start_childmode_button;
      Button startChildmodeButton = ViewBindings.findChildViewById(rootView, id);
      if (startChildmodeButton == null) {
        break missingId;
      }

      id = R.id.titleLabel;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      // The cast succeeds only if the layout's top view is a ConstraintLayout; any other root type
      // throws ClassCastException here, after all lookups have passed.
      return new FragmentChildModeSettingsBinding((ConstraintLayout) rootView,
          childModeAutoPlayIcon, childModeAutoPlaySwitch, childModeBookmarkIcon,
          childModeBookmarkSwitch, childModeHightlightTextIcon, childModeHightlightTextSwitch,
          chooseAvailableAudioLabel, clearButton, closeButton, divider, divider2,
          languageSelectorRecyclerview, settingsFrame, soundToggleButton, soundToggleSwitch,
          startChildmodeButton, titleLabel);
    }
    // getResourceName returns the package:type/entry form, e.g.
    // "se.calbedex.polyglutt:id/clear_button", so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, so exactly one missing view is reported, the first in lookup
    // order, even when several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
