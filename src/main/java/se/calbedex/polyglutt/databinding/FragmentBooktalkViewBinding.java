/*
 * Binds the fragment_booktalk_view layout to a holder for its FrameLayout root, a
 * ConstraintLayout, a WebView and a Button. Both inflate overloads inflate the layout and hand its
 * root to bind. bind checks the three views in order and throws a NullPointerException naming the
 * first one that is absent.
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

public final class FragmentBooktalkViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout booktalkViewBoxLayout;

  @NonNull
  public final WebView booktalkViewWebView;

  @NonNull
  public final Button cancelAreaButton;

  /**
   * Private, so every instance comes from bind with all three views present.
   */
  private FragmentBooktalkViewBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout booktalkViewBoxLayout, @NonNull WebView booktalkViewWebView,
      @NonNull Button cancelAreaButton) {
    this.rootView = rootView;
    this.booktalkViewBoxLayout = booktalkViewBoxLayout;
    this.booktalkViewWebView = booktalkViewWebView;
    this.cancelAreaButton = cancelAreaButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBooktalkViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBooktalkViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here; attaching is done by hand so the method still
    // returns the inflated root.
    View root = inflater.inflate(R.layout.fragment_booktalk_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBooktalkViewBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.booktalk_view_box_layout;
      ConstraintLayout booktalkViewBoxLayout = ViewBindings.findChildViewById(rootView, id);
      if (booktalkViewBoxLayout == null) {
        break missingId;
      }

      // If the WebView is missing, the box layout lookup above has already succeeded, and id holds
      // booktalkViewWebView when the throw runs.
      id = R.id.booktalkViewWebView;
      WebView booktalkViewWebView = ViewBindings.findChildViewById(rootView, id);
      if (booktalkViewWebView == null) {
        break missingId;
      }

      id = R.id.cancel_area_button;
      Button cancelAreaButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelAreaButton == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a FrameLayout.
      return new FragmentBooktalkViewBinding((FrameLayout) rootView, booktalkViewBoxLayout,
          booktalkViewWebView, cancelAreaButton);
    }
    // Only the first missing ID of the three is named, because the block is left at the first
    // failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
