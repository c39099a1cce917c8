/*
 * Binds three views of the fragment_unsupported_info layout to final fields under a
 * ConstraintLayout root: a ConstraintLayout, a TextView and a Button. inflate builds the layout
 * and passes its root to bind, which looks each view up and throws if any is absent. Only a root
 * that holds all three reaches the private constructor, so every field of a binding is set.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class FragmentUnsupportedInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A ConstraintLayout nested below the root; it is not the same object as rootView, even though
   * both share a type.
   */
  @NonNull
  public final ConstraintLayout messageFrame;

  @NonNull
  public final TextView messageLabelUnsupported;

  @NonNull
  public final Button okButton;

  private FragmentUnsupportedInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout messageFrame, @NonNull TextView messageLabelUnsupported,
      @NonNull Button okButton) {
    this.rootView = rootView;
    this.messageFrame = messageFrame;
    this.messageLabelUnsupported = messageLabelUnsupported;
    this.okButton = okButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUnsupportedInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflated root has no LayoutParams until the caller adds it
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUnsupportedInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the returned view is the layout's root; passing the parent only shapes
    // its LayoutParams.
    View root = inflater.inflate(R.layout.fragment_unsupported_info, parent, false);
    // attachToParent true requires a non-null parent; the root is added before bind, so it stays
    // attached even if bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUnsupportedInfoBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      // The first lookup; a root that is not a ViewGroup fails here, and the message names
      // messageFrame.
      id = R.id.messageFrame;
      ConstraintLayout messageFrame = ViewBindings.findChildViewById(rootView, id);
      if (messageFrame == null) {
        break missingId;
      }

      id = R.id.message_label_unsupported;
      TextView messageLabelUnsupported = ViewBindings.findChildViewById(rootView, id);
      if (messageLabelUnsupported == null) {
        break missingId;
      }

      // ok_button is checked last, so a message naming it means the frame and the label were both
      // found.
      id = R.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      // Only reached with all three views present; a root of another type fails on this cast.
      return new FragmentUnsupportedInfoBinding((ConstraintLayout) rootView, messageFrame,
          messageLabelUnsupported, okButton);
    }
    // Builds the message from the full resource name, so it says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
