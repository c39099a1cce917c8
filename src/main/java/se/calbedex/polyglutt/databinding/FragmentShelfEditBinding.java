/*
 * Binds the views of the fragment_shelf_edit layout to typed, final fields, so callers can reach
 * them without their own findViewById calls. The two inflate methods inflate the layout and pass
 * its root to bind. bind looks up 28 views under the root, throws if any is absent, and only then
 * builds the object through the private constructor. Because of this, an instance exists only when
 * every field holds a view. The root must be a ConstraintLayout, or the cast in bind fails.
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

/**
 * Immutable holder: every field is final and set once by the constructor, so a binding keeps
 * pointing at the views it found even if the hierarchy changes later.
 */
public final class FragmentShelfEditBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the ViewBinding return type from
   * View to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView chooseIconLabel;

  @NonNull
  public final Button saveButton;

  /**
   * The twenty shelf buttons, shelf1Button to shelf20Button, are declared in string order of their
   * names, so shelf10 to shelf19 come before shelf1 and shelf20 before shelf2; the constructor and
   * bind follow the same order.
   */
  @NonNull
  public final Button shelf10Button;

  @NonNull
  public final Button shelf11Button;

  @NonNull
  public final Button shelf12Button;

  @NonNull
  public final Button shelf13Button;

  @NonNull
  public final Button shelf14Button;

  @NonNull
  public final Button shelf15Button;

  @NonNull
  public final Button shelf16Button;

  @NonNull
  public final Button shelf17Button;

  @NonNull
  public final Button shelf18Button;

  @NonNull
  public final Button shelf19Button;

  @NonNull
  public final Button shelf1Button;

  @NonNull
  public final Button shelf20Button;

  @NonNull
  public final Button shelf2Button;

  @NonNull
  public final Button shelf3Button;

  @NonNull
  public final Button shelf4Button;

  @NonNull
  public final Button shelf5Button;

  @NonNull
  public final Button shelf6Button;

  @NonNull
  public final Button shelf7Button;

  @NonNull
  public final Button shelf8Button;

  @NonNull
  public final Button shelf9Button;

  /**
   * Nested containers are bound like the leaf views, so a layout that renames or drops one of them
   * makes bind throw, even if no caller touches it.
   */
  @NonNull
  public final ConstraintLayout shelfIconsConstraintLayout;

  @NonNull
  public final EditText shelfNameEdittext;

  @NonNull
  public final TextView specifyShelfNameLabel;

  @NonNull
  public final TextView titleLabel;

  @NonNull
  public final ConstraintLayout viewFrame;

  /**
   * Private so that only bind can create an instance; it stores its arguments without checks and
   * relies on bind having rejected nulls.
   */
  private FragmentShelfEditBinding(@NonNull ConstraintLayout rootView, @NonNull Button cancelButton,
      @NonNull TextView chooseIconLabel, @NonNull Button saveButton, @NonNull Button shelf10Button,
      @NonNull Button shelf11Button, @NonNull Button shelf12Button, @NonNull Button shelf13Button,
      @NonNull Button shelf14Button, @NonNull Button shelf15Button, @NonNull Button shelf16Button,
      @NonNull Button shelf17Button, @NonNull Button shelf18Button, @NonNull Button shelf19Button,
      @NonNull Button shelf1Button, @NonNull Button shelf20Button, @NonNull Button shelf2Button,
      @NonNull Button shelf3Button, @NonNull Button shelf4Button, @NonNull Button shelf5Button,
      @NonNull Button shelf6Button, @NonNull Button shelf7Button, @NonNull Button shelf8Button,
      @NonNull Button shelf9Button, @NonNull ConstraintLayout shelfIconsConstraintLayout,
      @NonNull EditText shelfNameEdittext, @NonNull TextView specifyShelfNameLabel,
      @NonNull TextView titleLabel, @NonNull ConstraintLayout viewFrame) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.chooseIconLabel = chooseIconLabel;
    this.saveButton = saveButton;
    this.shelf10Button = shelf10Button;
    this.shelf11Button = shelf11Button;
    this.shelf12Button = shelf12Button;
    this.shelf13Button = shelf13Button;
    this.shelf14Button = shelf14Button;
    this.shelf15Button = shelf15Button;
    this.shelf16Button = shelf16Button;
    this.shelf17Button = shelf17Button;
    this.shelf18Button = shelf18Button;
    this.shelf19Button = shelf19Button;
    this.shelf1Button = shelf1Button;
    this.shelf20Button = shelf20Button;
    this.shelf2Button = shelf2Button;
    this.shelf3Button = shelf3Button;
    this.shelf4Button = shelf4Button;
    this.shelf5Button = shelf5Button;
    this.shelf6Button = shelf6Button;
    this.shelf7Button = shelf7Button;
    this.shelf8Button = shelf8Button;
    this.shelf9Button = shelf9Button;
    this.shelfIconsConstraintLayout = shelfIconsConstraintLayout;
    this.shelfNameEdittext = shelfNameEdittext;
    this.specifyShelfNameLabel = specifyShelfNameLabel;
    this.titleLabel = titleLabel;
    this.viewFrame = viewFrame;
  }

  /**
   * Returns the same view that was passed to bind, not a copy or a parent.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater does not turn the root's layout_ attributes into LayoutParams,
   * so the caller must supply them when adding the root somewhere.
   */
  @NonNull
  public static FragmentShelfEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, or addView throws a NullPointerException
   * after inflation.
   */
  @NonNull
  public static FragmentShelfEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but attach false still builds LayoutParams from the parent, yet
    // returns the layout's own root; attaching here would return the parent instead, and bind
    // would then search the wrong view.
    View root = inflater.inflate(R.layout.fragment_shelf_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is added to the parent before bind runs, so if a view is missing, the exception
    // leaves the inflated root attached.
    return bind(root);
  }

  /**
   * Accepts an already inflated view, so it also serves views inflated elsewhere; it throws
   * NullPointerException naming the first absent id, or ClassCastException if every view is
   * present but the root is not a ConstraintLayout.
   */
  @NonNull
  public static FragmentShelfEditBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      // Each step assigns id before its lookup, so when a lookup fails, id still holds the id that
      // failed.
      id = R.id.cancel_button;
      // ViewBindings.findChildViewById searches only below rootView and returns null when rootView
      // is not a ViewGroup, so a plain view fails here at cancel_button.
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.choose_icon_label;
      TextView chooseIconLabel = ViewBindings.findChildViewById(rootView, id);
      if (chooseIconLabel == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // The shelf lookups run in the same string order as the fields; if shelf12_button and
      // shelf1_button were both absent, the message would name shelf12_button, since it is checked
      // first.
      id = R.id.shelf10_button;
      Button shelf10Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf10Button == null) {
        break missingId;
      }

      id = R.id.shelf11_button;
      Button shelf11Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf11Button == null) {
        break missingId;
      }

      id = R.id.shelf12_button;
      Button shelf12Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf12Button == null) {
        break missingId;
      }

      id = R.id.shelf13_button;
      Button shelf13Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf13Button == null) {
        break missingId;
      }

      id = R.id.shelf14_button;
      Button shelf14Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf14Button == null) {
        break missingId;
      }

      id = R.id.shelf15_button;
      Button shelf15Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf15Button == null) {
        break missingId;
      }

      id = R.id.shelf16_button;
      Button shelf16Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf16Button == null) {
        break missingId;
      }

      id = R.id.shelf17_button;
      Button shelf17Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf17Button == null) {
        break missingId;
      }

      id = R.id.shelf18_button;
      Button shelf18Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf18Button == null) {
        break missingId;
      }

      id = R.id.shelf19_button;
      Button shelf19Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf19Button == null) {
        break missingId;
      }

      // shelf1 is checked after all of shelf10 to shelf19, which matters only for which absent id
      // gets reported.
      id = R.id.shelf1_button;
      Button shelf1Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf1Button == null) {
        break missingId;
      }

      id = R.id.shelf20_button;
      Button shelf20Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf20Button == null) {
        break missingId;
      }

      id = R.id.shelf2_button;
      Button shelf2Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf2Button == null) {
        break missingId;
      }

      id = R.id.shelf3_button;
      Button shelf3Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf3Button == null) {
        break missingId;
      }

      id = R.id.shelf4_button;
      Button shelf4Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf4Button == null) {
        break missingId;
      }

      id = R.id.shelf5_button;
      Button shelf5Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf5Button == null) {
        break missingId;
      }

      id = R.id.shelf6_button;
      Button shelf6Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf6Button == null) {
        break missingId;
      }

      id = R.id.shelf7_button;
      Button shelf7Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf7Button == null) {
        break missingId;
      }

      id = R.id.shelf8_button;
      Button shelf8Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf8Button == null) {
        break missingId;
      }

      id = R.id.shelf9_button;
      Button shelf9Button = ViewBindings.findChildViewById(rootView, id);
      if (shelf9Button == null) {
        break missingId;
      }

      // Id names mix snake case and camel case; each R field must match the spelling in the layout
      // exactly.
      id = R.id.shelfIconsConstraintLayout;
      ConstraintLayout shelfIconsConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (shelfIconsConstraintLayout == null) {
        break missingId;
      }

      id = R.id.shelf_name_edittext;
      EditText shelfNameEdittext = ViewBindings.findChildViewById(rootView, id);
      if (shelfNameEdittext == null) {
        break missingId;
      }

      id = R.id.specify_shelf_name_label;
      TextView specifyShelfNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (specifyShelfNameLabel == null) {
        break missingId;
      }

      id = R.id.titleLabel;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.view_frame;
      ConstraintLayout viewFrame = ViewBindings.findChildViewById(rootView, id);
      if (viewFrame == null) {
        break missingId;
      }

      // Reached only when all 28 lookups succeeded; the cast is the last point that can fail.
      return new FragmentShelfEditBinding((ConstraintLayout) rootView, cancelButton,
          chooseIconLabel, saveButton, shelf10Button, shelf11Button, shelf12Button, shelf13Button,
          shelf14Button, shelf15Button, shelf16Button, shelf17Button, shelf18Button, shelf19Button,
          shelf1Button, shelf20Button, shelf2Button, shelf3Button, shelf4Button, shelf5Button,
          shelf6Button, shelf7Button, shelf8Button, shelf9Button, shelfIconsConstraintLayout,
          shelfNameEdittext, specifyShelfNameLabel, titleLabel, viewFrame);
    }
    // Only a break reaches this line, so resource names are resolved only when something is
    // missing, never on success.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name in package:type/entry form, for example
    // se.calbedex.polyglutt:id/cancel_button.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
