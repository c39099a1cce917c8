/*
 * Binds the book guide layout, a FrameLayout root holding a cancel-area button and a WebView,
 * through the same path as the other bindings here. The inflate methods inflate the layout and
 * pass the result to bind. bind checks cancel_area_button before webview, returns once both are
 * found, and otherwise throws naming the first id that was absent.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class FragmentBookGuideBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button cancelAreaButton;

  /**
   * The binding only locates this view; no settings, client or page content is applied here.
   */
  @NonNull
  public final WebView webview;

  private FragmentBookGuideBinding(@NonNull FrameLayout rootView,
      @NonNull Button cancelAreaButton, @NonNull WebView webview) {
    this.rootView = rootView;
    this.cancelAreaButton = cancelAreaButton;
    this.webview = webview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBookGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only lends layout params. If attachToParent is true and
    // parent is null, addView throws.
    View root = inflater.inflate(R.layout.fragment_book_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBookGuideBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named in the error below.
    int id;
    missingId: {
      id = R.id.cancel_area_button;
      Button cancelAreaButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelAreaButton == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // Both lookups passed; the cast throws ClassCastException if the view given to bind is not a
      // FrameLayout.
      return new FragmentBookGuideBinding((FrameLayout) rootView, cancelAreaButton, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
