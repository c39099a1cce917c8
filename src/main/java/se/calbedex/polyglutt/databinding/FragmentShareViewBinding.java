/*
 * Binds a small layout whose FrameLayout root holds a cancel-area button, a ConstraintLayout box
 * and a WebView. inflate builds the tree and hands the root to bind, which must find all three
 * children before it constructs the binding.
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

public final class FragmentShareViewBinding implements ViewBinding {
  /**
   * Unlike the ConstraintLayout roots of similar bindings, this root is a FrameLayout, and bind's
   * cast enforces that.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button cancelAreaButton;

  @NonNull
  public final ConstraintLayout shareViewBoxLayout;

  @NonNull
  public final WebView shareViewWebView;

  /**
   * Private; bind is the only caller and passes the three children in this exact order.
   */
  private FragmentShareViewBinding(@NonNull FrameLayout rootView,
      @NonNull Button cancelAreaButton, @NonNull ConstraintLayout shareViewBoxLayout,
      @NonNull WebView shareViewWebView) {
    this.rootView = rootView;
    this.cancelAreaButton = cancelAreaButton;
    this.shareViewBoxLayout = shareViewBoxLayout;
    this.shareViewWebView = shareViewWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShareViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShareViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the FrameLayout root itself, so bind searches that root and not
    // parent.
    View root = inflater.inflate(R.layout.fragment_share_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShareViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is updated before each lookup, so a missing share_view_box_layout, for example, is the
      // ID reported by the throw below.
      id = R.id.cancel_area_button;
      Button cancelAreaButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelAreaButton == null) {
        break missingId;
      }

      id = R.id.share_view_box_layout;
      ConstraintLayout shareViewBoxLayout = ViewBindings.findChildViewById(rootView, id);
      if (shareViewBoxLayout == null) {
        break missingId;
      }

      id = R.id.shareViewWebView;
      // A view carrying this ID that is not a WebView fails with ClassCastException on this
      // assignment.
      WebView shareViewWebView = ViewBindings.findChildViewById(rootView, id);
      if (shareViewWebView == null) {
        break missingId;
      }

      // Reached only with all three children found. A root that is not a FrameLayout throws
      // ClassCastException here.
      return new FragmentShareViewBinding((FrameLayout) rootView, cancelAreaButton,
          shareViewBoxLayout, shareViewWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
