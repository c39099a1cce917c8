/*
 * Wraps the views of the bookshelf_filterheader layout: four buttons and a text view inside a
 * ConstraintLayout root. Both inflate overloads end in bind, which resolves the five children by
 * id in a fixed order and stores them in final fields. If any child is missing, bind throws a
 * NullPointerException naming that id, and no partially filled instance is ever produced. getRoot
 * returns the same root view that bind received.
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

public final class BookshelfFilterheaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button filterheaderClearButton;

  @NonNull
  public final Button filterheaderPredefinedButton;

  @NonNull
  public final Button filterheaderSharedButton;

  @NonNull
  public final TextView filterheaderTextview;

  @NonNull
  public final Button filterheaderUserdefinedButton;

  private BookshelfFilterheaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button filterheaderClearButton, @NonNull Button filterheaderPredefinedButton,
      @NonNull Button filterheaderSharedButton, @NonNull TextView filterheaderTextview,
      @NonNull Button filterheaderUserdefinedButton) {
    this.rootView = rootView;
    this.filterheaderClearButton = filterheaderClearButton;
    this.filterheaderPredefinedButton = filterheaderPredefinedButton;
    this.filterheaderSharedButton = filterheaderSharedButton;
    this.filterheaderTextview = filterheaderTextview;
    this.filterheaderUserdefinedButton = filterheaderUserdefinedButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookshelfFilterheaderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the inflated root is returned detached and without parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookshelfFilterheaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so this call yields the inflated root itself. Passing parent still
    // lets the inflater create layout params that suit it.
    View root = inflater.inflate(R.layout.bookshelf_filterheader, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookshelfFilterheaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // The lookup order decides which id is reported. If the predefined and shared buttons are both
    // absent, only filterheader_predefined_button appears in the exception.
    missingId: {
      id = R.id.filterheader_clear_button;
      Button filterheaderClearButton = ViewBindings.findChildViewById(rootView, id);
      if (filterheaderClearButton == null) {
        break missingId;
      }

      id = R.id.filterheader_predefined_button;
      Button filterheaderPredefinedButton = ViewBindings.findChildViewById(rootView, id);
      if (filterheaderPredefinedButton == null) {
        break missingId;
      }

      id = R.id.filterheader_shared_button;
      Button filterheaderSharedButton = ViewBindings.findChildViewById(rootView, id);
      if (filterheaderSharedButton == null) {
        break missingId;
      }

      id = R.id.filterheader_textview;
      // If the view found under this id is not a TextView, the assignment throws
      // ClassCastException.
      TextView filterheaderTextview = ViewBindings.findChildViewById(rootView, id);
      if (filterheaderTextview == null) {
        break missingId;
      }

      id = R.id.filterheader_userdefined_button;
      Button filterheaderUserdefinedButton = ViewBindings.findChildViewById(rootView, id);
      if (filterheaderUserdefinedButton == null) {
        break missingId;
      }

      // Casting rootView requires the layout's top element to be a ConstraintLayout.
      return new BookshelfFilterheaderBinding((ConstraintLayout) rootView, filterheaderClearButton,
          filterheaderPredefinedButton, filterheaderSharedButton, filterheaderTextview,
          filterheaderUserdefinedButton);
    }
    // The id left by the break is turned into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
