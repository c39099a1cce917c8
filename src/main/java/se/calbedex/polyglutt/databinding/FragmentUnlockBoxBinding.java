/*
 * Binds the six views of the fragment_unlock_box layout to final fields: an EditText, an
 * ImageButton, two TextViews, a nested ConstraintLayout and a Button. The inflate overloads
 * inflate the layout and hand its root to bind. bind confirms each view in a fixed order and, only
 * when all are present, builds the binding through the private constructor. Otherwise it throws a
 * NullPointerException with the resource name of the first missing id.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class FragmentUnlockBoxBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText answerEdittext;

  /**
   * closeButton is an ImageButton while unlockButton is a Button, so a layout that swaps the two
   * classes makes bind fail on the cast inside the lookup.
   */
  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final TextView messageLabel;

  @NonNull
  public final TextView titleLabel;

  /**
   * A ConstraintLayout below the root, held apart from rootView, which has the same type.
   */
  @NonNull
  public final ConstraintLayout unlockBox;

  @NonNull
  public final Button unlockButton;

  /**
   * Private, so bind is the only way to create a binding; it assumes bind has checked every
   * argument.
   */
  private FragmentUnlockBoxBinding(@NonNull ConstraintLayout rootView,
      @NonNull EditText answerEdittext, @NonNull ImageButton closeButton,
      @NonNull TextView messageLabel, @NonNull TextView titleLabel,
      @NonNull ConstraintLayout unlockBox, @NonNull Button unlockButton) {
    this.rootView = rootView;
    this.answerEdittext = answerEdittext;
    this.closeButton = closeButton;
    this.messageLabel = messageLabel;
    this.titleLabel = titleLabel;
    this.unlockBox = unlockBox;
    this.unlockButton = unlockButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUnlockBoxBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so no parent is needed and the root gets no LayoutParams
    // from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUnlockBoxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached in all cases, so the root, not the parent, goes to bind.
    View root = inflater.inflate(R.layout.fragment_unlock_box, parent, false);
    // If this is true and parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUnlockBoxBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      // Lookups run in field order, answer_edittext first, so a root that is not a ViewGroup is
      // reported as missing answer_edittext.
      id = R.id.answer_edittext;
      EditText answerEdittext = ViewBindings.findChildViewById(rootView, id);
      if (answerEdittext == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.messageLabel;
      TextView messageLabel = ViewBindings.findChildViewById(rootView, id);
      if (messageLabel == null) {
        break missingId;
      }

      // The same titleLabel id is used in other layouts; each lookup searches only below this
      // rootView, so views in other fragments are never matched.
      id = R.id.titleLabel;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.unlockBox;
      ConstraintLayout unlockBox = ViewBindings.findChildViewById(rootView, id);
      if (unlockBox == null) {
        break missingId;
      }

      id = R.id.unlock_button;
      Button unlockButton = ViewBindings.findChildViewById(rootView, id);
      if (unlockButton == null) {
        break missingId;
      }

      // Reached after all six lookups succeed; a root that is not a ConstraintLayout still fails
      // here with ClassCastException.
      return new FragmentUnlockBoxBinding((ConstraintLayout) rootView, answerEdittext, closeButton,
          messageLabel, titleLabel, unlockBox, unlockButton);
    }
    // Runs only after a break; id is the first id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
