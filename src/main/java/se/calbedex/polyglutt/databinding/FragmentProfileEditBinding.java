/*
 * Gives the profile-editing screen one object whose typed fields reach its name field, title,
 * prompts, ten profile buttons, icon container and save and cancel buttons without repeated
 * lookups. The two inflate methods and bind are the ways in, and both inflate methods end in bind,
 * the only place an instance is built. bind resolves every required child before construction, so
 * a binding exists only when all of them were found. A failed lookup ends in an exception that
 * names the first absent ID. The fields are final and assigned once, so the binding keeps a fixed
 * set of view references for its whole life.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class FragmentProfileEditBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView chooseProfileIconText;

  @NonNull
  public final TextView chooseProfileNameText;

  @NonNull
  public final Button profile10Button;

  @NonNull
  public final Button profile1Button;

  @NonNull
  public final Button profile2Button;

  @NonNull
  public final Button profile3Button;

  @NonNull
  public final Button profile4Button;

  @NonNull
  public final Button profile5Button;

  @NonNull
  public final Button profile6Button;

  @NonNull
  public final Button profile7Button;

  @NonNull
  public final Button profile8Button;

  @NonNull
  public final Button profile9Button;

  /**
   * Found among the descendants of rootView, so it is a different ConstraintLayout from the root
   * itself.
   */
  @NonNull
  public final ConstraintLayout profileIconsConstraintLayout;

  @NonNull
  public final EditText profileNameEditText;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextView titleLabel;

  /**
   * Private, so bind is the only way to get an instance. Twelve Button parameters sit side by side
   * here, so the argument order in bind's call must match this list exactly; a swapped pair still
   * compiles but wires each button to the wrong field.
   */
  private FragmentProfileEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button cancelButton, @NonNull TextView chooseProfileIconText,
      @NonNull TextView chooseProfileNameText, @NonNull Button profile10Button,
      @NonNull Button profile1Button, @NonNull Button profile2Button, @NonNull Button profile3Button,
      @NonNull Button profile4Button, @NonNull Button profile5Button, @NonNull Button profile6Button,
      @NonNull Button profile7Button, @NonNull Button profile8Button, @NonNull Button profile9Button,
      @NonNull ConstraintLayout profileIconsConstraintLayout, @NonNull EditText profileNameEditText,
      @NonNull Button saveButton, @NonNull TextView titleLabel) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.chooseProfileIconText = chooseProfileIconText;
    this.chooseProfileNameText = chooseProfileNameText;
    this.profile10Button = profile10Button;
    this.profile1Button = profile1Button;
    this.profile2Button = profile2Button;
    this.profile3Button = profile3Button;
    this.profile4Button = profile4Button;
    this.profile5Button = profile5Button;
    this.profile6Button = profile6Button;
    this.profile7Button = profile7Button;
    this.profile8Button = profile8Button;
    this.profile9Button = profile9Button;
    this.profileIconsConstraintLayout = profileIconsConstraintLayout;
    this.profileNameEditText = profileNameEditText;
    this.saveButton = saveButton;
    this.titleLabel = titleLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means no container supplies LayoutParams, so layout_* attributes on
    // the root element are not applied until the caller adds the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but false lets parent build LayoutParams for the root while the call still
    // returns the root. With true, inflate would return parent instead, and bind would search the
    // wrong view.
    View root = inflater.inflate(R.layout.fragment_profile_edit, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileEditBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that its last value survives a break and identifies
    // the lookup that failed.
    int id;
    missingId: {
      // Each step sets id before its lookup. If cancel_button is found but
      // choose_profile_icon_text is not, the break leaves id at choose_profile_icon_text, so only
      // the first absent view in this order is reported.
      id = R.id.cancel_button;
      // findChildViewById returns a generic type. A view that has this ID but is not a Button
      // therefore fails here with ClassCastException, not with the missing-view exception below.
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.choose_profile_icon_text;
      TextView chooseProfileIconText = ViewBindings.findChildViewById(rootView, id);
      if (chooseProfileIconText == null) {
        break missingId;
      }

      id = R.id.choose_profile_name_text;
      TextView chooseProfileNameText = ViewBindings.findChildViewById(rootView, id);
      if (chooseProfileNameText == null) {
        break missingId;
      }

      id = R.id.profile10_button;
      Button profile10Button = ViewBindings.findChildViewById(rootView, id);
      if (profile10Button == null) {
        break missingId;
      }

      id = R.id.profile1_button;
      Button profile1Button = ViewBindings.findChildViewById(rootView, id);
      if (profile1Button == null) {
        break missingId;
      }

      id = R.id.profile2_button;
      Button profile2Button = ViewBindings.findChildViewById(rootView, id);
      if (profile2Button == null) {
        break missingId;
      }

      id = R.id.profile3_button;
      Button profile3Button = ViewBindings.findChildViewById(rootView, id);
      if (profile3Button == null) {
        break missingId;
      }

      id = R.id.profile4_button;
      Button profile4Button = ViewBindings.findChildViewById(rootView, id);
      if (profile4Button == null) {
        break missingId;
      }

      id = R.id.profile5_button;
      Button profile5Button = ViewBindings.findChildViewById(rootView, id);
      if (profile5Button == null) {
        break missingId;
      }

      id = R.id.profile6_button;
      Button profile6Button = ViewBindings.findChildViewById(rootView, id);
      if (profile6Button == null) {
        break missingId;
      }

      id = R.id.profile7_button;
      Button profile7Button = ViewBindings.findChildViewById(rootView, id);
      if (profile7Button == null) {
        break missingId;
      }

      id = R.id.profile8_button;
      Button profile8Button = ViewBindings.findChildViewById(rootView, id);
      if (profile8Button == null) {
        break missingId;
      }

      id = R.id.profile9_button;
      Button profile9Button = ViewBindings.findChildViewById(rootView, id);
      if (profile9Button == null) {
        break missingId;
      }

      id = R.id.profileIconsConstraintLayout;
      ConstraintLayout profileIconsConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (profileIconsConstraintLayout == null) {
        break missingId;
      }

      id = R.id.profileNameEditText;
      EditText profileNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (profileNameEditText == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.titleLabel;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded. The cast requires the root itself to be
      // a ConstraintLayout; any other root class throws ClassCastException here.
      return new FragmentProfileEditBinding((ConstraintLayout) rootView, cancelButton,
          chooseProfileIconText, chooseProfileNameText, profile10Button, profile1Button,
          profile2Button, profile3Button, profile4Button, profile5Button, profile6Button,
          profile7Button, profile8Button, profile9Button, profileIconsConstraintLayout,
          profileNameEditText, saveButton, titleLabel);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name so the message is
    // readable. It throws Resources.NotFoundException if the ID cannot be resolved.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
