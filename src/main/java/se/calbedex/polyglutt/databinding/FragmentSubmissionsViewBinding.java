/*
 * Gives typed access to three views of the fragment_submissions_view layout: a button, a
 * ConstraintLayout and a WebView. The root is a FrameLayout. inflate builds the layout and passes
 * its root to bind. bind checks that each view exists before the private constructor stores them,
 * and throws if any is missing.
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

public final class FragmentSubmissionsViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button cancelAreaButton;

  @NonNull
  public final ConstraintLayout submissionsViewBoxLayout;

  @NonNull
  public final WebView submissionsViewWebView;

  /**
   * Reached only from bind, after all three lookups returned views.
   */
  private FragmentSubmissionsViewBinding(@NonNull FrameLayout rootView,
      @NonNull Button cancelAreaButton, @NonNull ConstraintLayout submissionsViewBoxLayout,
      @NonNull WebView submissionsViewWebView) {
    this.rootView = rootView;
    this.cancelAreaButton = cancelAreaButton;
    this.submissionsViewBoxLayout = submissionsViewBoxLayout;
    this.submissionsViewWebView = submissionsViewWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubmissionsViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubmissionsViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false even when a parent is given, so the returned root is the layout's own root;
    // the parent then only supplies LayoutParams.
    View root = inflater.inflate(R.layout.fragment_submissions_view, parent, false);
    // A true attachToParent with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubmissionsViewBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.cancel_area_button;
      Button cancelAreaButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelAreaButton == null) {
        break missingId;
      }

      id = R.id.submissions_view_box_layout;
      ConstraintLayout submissionsViewBoxLayout = ViewBindings.findChildViewById(rootView, id);
      if (submissionsViewBoxLayout == null) {
        break missingId;
      }

      // The WebView is looked up last, so a message naming submissionsViewWebView means the button
      // and the box layout were both found.
      id = R.id.submissionsViewWebView;
      WebView submissionsViewWebView = ViewBindings.findChildViewById(rootView, id);
      if (submissionsViewWebView == null) {
        break missingId;
      }

      // A ClassCastException here means all three views exist but the root is not a FrameLayout.
      return new FragmentSubmissionsViewBinding((FrameLayout) rootView, cancelAreaButton,
          submissionsViewBoxLayout, submissionsViewWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
