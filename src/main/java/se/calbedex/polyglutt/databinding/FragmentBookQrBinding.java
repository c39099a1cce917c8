/*
 * Binds the fragment_book_qr layout's six child views, one of them a ConstraintLayout Guideline,
 * to non-null fields. The inflate overloads inflate the layout detached, optionally add it to a
 * parent, and pass the root to bind. bind finds each child by id in order and throws on the first
 * one missing, naming it in the message.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class FragmentBookQrBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bookQrBoxLayout;

  @NonNull
  public final ImageButton closeButtonQrFragment;

  @NonNull
  public final Button printBookButton;

  /**
   * Guideline is a View subclass, so it is found by the same id search as the visible views even
   * though it only positions other children.
   */
  @NonNull
  public final Guideline qrFragmentGuideline;

  @NonNull
  public final ImageView qrFragmentImage;

  @NonNull
  public final Button shareBookButton;

  /**
   * Parameter order matches the call at the end of bind. The two Buttons, printBookButton and
   * shareBookButton, would be swapped silently if only one side were reordered.
   */
  private FragmentBookQrBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bookQrBoxLayout, @NonNull ImageButton closeButtonQrFragment,
      @NonNull Button printBookButton, @NonNull Guideline qrFragmentGuideline,
      @NonNull ImageView qrFragmentImage, @NonNull Button shareBookButton) {
    this.rootView = rootView;
    this.bookQrBoxLayout = bookQrBoxLayout;
    this.closeButtonQrFragment = closeButtonQrFragment;
    this.printBookButton = printBookButton;
    this.qrFragmentGuideline = qrFragmentGuideline;
    this.qrFragmentImage = qrFragmentImage;
    this.shareBookButton = shareBookButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBookQrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that the layout root, not the parent, comes back for bind. A true
    // attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_book_qr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBookQrBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // As in FragmentBookInfoOldBinding, id is set before each lookup so the error path after the
    // block reports the id that failed. With print_book_button and share_book_button both absent,
    // print_book_button is named because it is checked first.
    missingId: {
      id = R.id.book_qr_box_layout;
      ConstraintLayout bookQrBoxLayout = ViewBindings.findChildViewById(rootView, id);
      if (bookQrBoxLayout == null) {
        break missingId;
      }

      id = R.id.close_button_qr_fragment;
      ImageButton closeButtonQrFragment = ViewBindings.findChildViewById(rootView, id);
      if (closeButtonQrFragment == null) {
        break missingId;
      }

      id = R.id.print_book_button;
      Button printBookButton = ViewBindings.findChildViewById(rootView, id);
      if (printBookButton == null) {
        break missingId;
      }

      id = R.id.qr_fragment_guideline;
      Guideline qrFragmentGuideline = ViewBindings.findChildViewById(rootView, id);
      if (qrFragmentGuideline == null) {
        break missingId;
      }

      id = R.id.qr_fragment_image;
      ImageView qrFragmentImage = ViewBindings.findChildViewById(rootView, id);
      if (qrFragmentImage == null) {
        break missingId;
      }

      id = R.id.share_book_button;
      Button shareBookButton = ViewBindings.findChildViewById(rootView, id);
      if (shareBookButton == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all six children are found, so a different
      // root type fails here with ClassCastException.
      return new FragmentBookQrBinding((ConstraintLayout) rootView, bookQrBoxLayout,
          closeButtonQrFragment, printBookButton, qrFragmentGuideline, qrFragmentImage,
          shareBookButton);
    }
    // getResourceName resolves the failed id to its full resource name for the message. Every
    // missing child is reported with the same NullPointerException type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
