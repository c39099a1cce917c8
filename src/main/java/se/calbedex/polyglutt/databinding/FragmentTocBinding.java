/*
 * Binds the four views of the fragment_toc layout, among them a RecyclerView, to final fields
 * under a ConstraintLayout root. Callers use inflate to build the layout, or bind for a root they
 * already hold. bind looks the views up in order, throws naming the first absent id, and otherwise
 * builds the binding through the private constructor. As a result, each field of a binding holds a
 * view.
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

public final class FragmentTocBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button tocCancelAreaButton;

  /**
   * tocFrame is a ConstraintLayout below the root, distinct from rootView; both have the same
   * type, so callers must pick the right one.
   */
  @NonNull
  public final ConstraintLayout tocFrame;

  /**
   * Bound as a RecyclerView, so the layout's view with this id must be a RecyclerView or a
   * subclass.
   */
  @NonNull
  public final RecyclerView tocRecyclerview;

  @NonNull
  public final TextView tocTitle;

  private FragmentTocBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button tocCancelAreaButton, @NonNull ConstraintLayout tocFrame,
      @NonNull RecyclerView tocRecyclerview, @NonNull TextView tocTitle) {
    this.rootView = rootView;
    this.tocCancelAreaButton = tocCancelAreaButton;
    this.tocFrame = tocFrame;
    this.tocRecyclerview = tocRecyclerview;
    this.tocTitle = tocTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTocBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTocBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached here, so the result is the layout's root rather than the parent; attaching
    // follows only if the caller asks.
    View root = inflater.inflate(R.layout.fragment_toc, parent, false);
    // Requires a non-null parent when true; the root is added before bind, so a failing bind
    // leaves it in the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTocBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.toc_cancel_area_button;
      Button tocCancelAreaButton = ViewBindings.findChildViewById(rootView, id);
      if (tocCancelAreaButton == null) {
        break missingId;
      }

      id = R.id.toc_frame;
      ConstraintLayout tocFrame = ViewBindings.findChildViewById(rootView, id);
      if (tocFrame == null) {
        break missingId;
      }

      id = R.id.toc_recyclerview;
      // findChildViewById returns the view cast to the declared type, so a view of another class
      // under this id fails with ClassCastException rather than a null.
      RecyclerView tocRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (tocRecyclerview == null) {
        break missingId;
      }

      id = R.id.toc_title;
      TextView tocTitle = ViewBindings.findChildViewById(rootView, id);
      if (tocTitle == null) {
        break missingId;
      }

      // Runs only after all four views were found; it throws if the root is not a
      // ConstraintLayout.
      return new FragmentTocBinding((ConstraintLayout) rootView, tocCancelAreaButton, tocFrame,
          tocRecyclerview, tocTitle);
    }
    // getResourceName turns the numeric id into its full resource name, so the message names the
    // missing view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
