/*
 * Wraps the fragment_additional_book_content_view layout: a WebView, a ConstraintLayout info box
 * and a button, under a FrameLayout root. The inflate overloads inflate the layout without
 * attaching it and then call bind. bind finds the three children by id, throws for the first one
 * missing, and otherwise returns an instance holding them. getRoot returns the FrameLayout that
 * was bound.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class FragmentAdditionalBookContentViewBinding implements ViewBinding {
  /**
   * The root type here is FrameLayout, so getRoot returns a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView additionalBookContentWebView;

  @NonNull
  public final ConstraintLayout bookInfoBoxLayout;

  @NonNull
  public final Button cancelAreaButton;

  private FragmentAdditionalBookContentViewBinding(@NonNull FrameLayout rootView,
      @NonNull WebView additionalBookContentWebView,
      @NonNull ConstraintLayout bookInfoBoxLayout, @NonNull Button cancelAreaButton) {
    this.rootView = rootView;
    this.additionalBookContentWebView = additionalBookContentWebView;
    this.bookInfoBoxLayout = bookInfoBoxLayout;
    this.cancelAreaButton = cancelAreaButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdditionalBookContentViewBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Passes no parent, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdditionalBookContentViewBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that the new root, not the parent, comes back for binding.
    View root = inflater.inflate(R.layout.fragment_additional_book_content_view, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdditionalBookContentViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // If the WebView and the cancel button are both missing, only additionalBookContentWebView is
    // reported, because it is checked first.
    missingId: {
      id = R.id.additionalBookContentWebView;
      WebView additionalBookContentWebView = ViewBindings.findChildViewById(rootView, id);
      if (additionalBookContentWebView == null) {
        break missingId;
      }

      id = R.id.book_info_box_layout;
      ConstraintLayout bookInfoBoxLayout = ViewBindings.findChildViewById(rootView, id);
      if (bookInfoBoxLayout == null) {
        break missingId;
      }

      id = R.id.cancel_area_button;
      Button cancelAreaButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelAreaButton == null) {
        break missingId;
      }

      // This cast requires the layout's root element to be a FrameLayout; a ConstraintLayout root
      // would throw ClassCastException here.
      return new FragmentAdditionalBookContentViewBinding((FrameLayout) rootView,
          additionalBookContentWebView, bookInfoBoxLayout, cancelAreaButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
