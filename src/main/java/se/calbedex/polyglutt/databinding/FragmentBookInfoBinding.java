/*
 * Binds the book info layout, a FrameLayout root holding a ConstraintLayout box, a RecyclerView
 * and a cancel-area button. Either inflate method inflates the layout and passes it to bind. bind
 * looks up the three children in a fixed order, builds the binding once all are found, and
 * otherwise throws naming the first missing id.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class FragmentBookInfoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The binding only finds the box, the list and the cancel-area button; nothing here arranges
   * them or ties them together.
   */
  @NonNull
  public final ConstraintLayout bookInfoBoxLayout;

  /**
   * No adapter or layout manager is set here, so the caller must attach both before the list can
   * show items.
   */
  @NonNull
  public final RecyclerView bookinfoRecyclerview;

  @NonNull
  public final Button cancelAreaButton;

  private FragmentBookInfoBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout bookInfoBoxLayout, @NonNull RecyclerView bookinfoRecyclerview,
      @NonNull Button cancelAreaButton) {
    this.rootView = rootView;
    this.bookInfoBoxLayout = bookInfoBoxLayout;
    this.bookinfoRecyclerview = bookinfoRecyclerview;
    this.cancelAreaButton = cancelAreaButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBookInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false. parent only supplies layout params, and the view is added below only
    // when attachToParent is true, which throws at addView if parent is null.
    View root = inflater.inflate(R.layout.fragment_book_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBookInfoBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named in the error below.
    int id;
    // The order is book_info_box_layout, then bookinfo_recyclerview, then cancel_area_button. If
    // the box and the button are both absent, only the box's id is reported.
    missingId: {
      id = R.id.book_info_box_layout;
      ConstraintLayout bookInfoBoxLayout = ViewBindings.findChildViewById(rootView, id);
      if (bookInfoBoxLayout == null) {
        break missingId;
      }

      id = R.id.bookinfo_recyclerview;
      RecyclerView bookinfoRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (bookinfoRecyclerview == null) {
        break missingId;
      }

      id = R.id.cancel_area_button;
      Button cancelAreaButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelAreaButton == null) {
        break missingId;
      }

      // All three lookups passed; the cast throws ClassCastException when the view given to bind
      // is not a FrameLayout.
      return new FragmentBookInfoBinding((FrameLayout) rootView, bookInfoBoxLayout,
          bookinfoRecyclerview, cancelAreaButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
