/*
 * Wraps the fragment_add_to_shelf layout: a title label, a RecyclerView of shelves, cancel and
 * save buttons, and a nested frame layout, all under a ConstraintLayout root. The inflate
 * overloads inflate the layout unattached, optionally add it to a parent, and call bind. bind
 * resolves the five children by id in order and throws on the first one missing. On success, its
 * final fields all refer to views inside the one tree passed to bind.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class FragmentAddToShelfBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final RecyclerView shelvesRecyclerview;

  @NonNull
  public final TextView titleLabel;

  /**
   * A nested ConstraintLayout found by id; it is a separate view from the private rootView.
   */
  @NonNull
  public final ConstraintLayout viewFrame;

  private FragmentAddToShelfBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button cancelButton, @NonNull Button saveButton,
      @NonNull RecyclerView shelvesRecyclerview, @NonNull TextView titleLabel,
      @NonNull ConstraintLayout viewFrame) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.saveButton = saveButton;
    this.shelvesRecyclerview = shelvesRecyclerview;
    this.titleLabel = titleLabel;
    this.viewFrame = viewFrame;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddToShelfBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddToShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the call returns the inflated root itself rather than the
    // parent.
    View root = inflater.inflate(R.layout.fragment_add_to_shelf, parent, false);
    // A true flag requires a non-null parent, which is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddToShelfBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // The checks run in field order. With shelves_recyclerview and view_frame both absent, the
    // exception names only shelves_recyclerview.
    missingId: {
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.shelves_recyclerview;
      // If the view with this id is not a RecyclerView, the assignment throws ClassCastException
      // instead of yielding null.
      RecyclerView shelvesRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (shelvesRecyclerview == null) {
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

      // The root is cast to ConstraintLayout, so the layout's top element must be one.
      return new FragmentAddToShelfBinding((ConstraintLayout) rootView, cancelButton, saveButton,
          shelvesRecyclerview, titleLabel, viewFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
