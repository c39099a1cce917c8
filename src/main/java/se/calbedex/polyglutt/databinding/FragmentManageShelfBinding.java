/*
 * Provides typed, non-null references to the eight views with IDs in the shelf management layout:
 * a shelf list, close, edit, remove, share and show buttons, a title and an inner frame. inflate
 * builds the layout and passes its root to bind, and bind may also be called on an existing view.
 * bind finds the views in a fixed order and either constructs the binding or throws, naming the
 * first ID it could not find. The root and every child reference are fixed at construction.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class FragmentManageShelfBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final Button editButton;

  @NonNull
  public final Button removeButton;

  @NonNull
  public final Button shareBookshelfButton;

  @NonNull
  public final RecyclerView shelvesRecyclerview;

  @NonNull
  public final Button showBookshelfButton;

  @NonNull
  public final TextView titleLabel;

  /**
   * Found by ID below the root, so this ConstraintLayout is distinct from rootView.
   */
  @NonNull
  public final ConstraintLayout viewFrame;

  /**
   * Private, so only bind creates instances, and only after every lookup succeeded.
   */
  private FragmentManageShelfBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton closeButton, @NonNull Button editButton, @NonNull Button removeButton,
      @NonNull Button shareBookshelfButton, @NonNull RecyclerView shelvesRecyclerview,
      @NonNull Button showBookshelfButton, @NonNull TextView titleLabel,
      @NonNull ConstraintLayout viewFrame) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.editButton = editButton;
    this.removeButton = removeButton;
    this.shareBookshelfButton = shareBookshelfButton;
    this.shelvesRecyclerview = shelvesRecyclerview;
    this.showBookshelfButton = showBookshelfButton;
    this.titleLabel = titleLabel;
    this.viewFrame = viewFrame;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentManageShelfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentManageShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that the inflated layout root, not the parent, reaches bind.
    // Attaching happens through addView, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_manage_shelf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentManageShelfBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Assigning id before each lookup keeps the failing ID available after a break. For example,
    // if close_button, edit_button and remove_button are found but share_bookshelf_button is not,
    // the exception names share_bookshelf_button.
    missingId: {
      id = R.id.close_button;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.edit_button;
      Button editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.remove_button;
      Button removeButton = ViewBindings.findChildViewById(rootView, id);
      if (removeButton == null) {
        break missingId;
      }

      id = R.id.share_bookshelf_button;
      Button shareBookshelfButton = ViewBindings.findChildViewById(rootView, id);
      if (shareBookshelfButton == null) {
        break missingId;
      }

      id = R.id.shelves_recyclerview;
      RecyclerView shelvesRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (shelvesRecyclerview == null) {
        break missingId;
      }

      id = R.id.show_bookshelf_button;
      Button showBookshelfButton = ViewBindings.findChildViewById(rootView, id);
      if (showBookshelfButton == null) {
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

      // The cast requires the layout's top view to be a ConstraintLayout and throws
      // ClassCastException otherwise.
      return new FragmentManageShelfBinding((ConstraintLayout) rootView, closeButton, editButton,
          removeButton, shareBookshelfButton, shelvesRecyclerview, showBookshelfButton, titleLabel,
          viewFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only by a break, after getResourceName has converted the failing numeric ID into its
    // resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
