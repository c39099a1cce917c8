/*
 * Binds the view_video_player layout, whose root is a FrameLayout rather than a ConstraintLayout.
 * It exposes the maxMinButton ImageButton, a TextureView and a second FrameLayout found by id.
 * Both inflate overloads defer to bind, which resolves the three children in order and builds the
 * binding through the private constructor. If a child is absent, bind instead throws with the
 * first missing id.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class ViewVideoPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton maxMinButton;

  @NonNull
  public final TextureView textureView;

  /**
   * This frame is a separate child found by id, not the root; rootView is another FrameLayout.
   */
  @NonNull
  public final FrameLayout textureViewFrame;

  private ViewVideoPlayerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton maxMinButton,
      @NonNull TextureView textureView, @NonNull FrameLayout textureViewFrame) {
    this.rootView = rootView;
    this.maxMinButton = maxMinButton;
    this.textureView = textureView;
    this.textureViewFrame = textureViewFrame;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that bind receives the layout root; attaching, if requested, follows
    // on the next lines.
    View root = inflater.inflate(R.layout.view_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewVideoPlayerBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Lookups go button, texture view, then frame. For example, if only textureViewFrame is
    // absent, the first two succeed and id ends as R.id.textureViewFrame.
    missingId: {
      id = R.id.max_min_button;
      ImageButton maxMinButton = ViewBindings.findChildViewById(rootView, id);
      if (maxMinButton == null) {
        break missingId;
      }

      id = R.id.textureView;
      TextureView textureView = ViewBindings.findChildViewById(rootView, id);
      if (textureView == null) {
        break missingId;
      }

      id = R.id.textureViewFrame;
      FrameLayout textureViewFrame = ViewBindings.findChildViewById(rootView, id);
      if (textureViewFrame == null) {
        break missingId;
      }

      // The cast needs the layout root to be a FrameLayout; any other root type throws
      // ClassCastException.
      return new ViewVideoPlayerBinding((FrameLayout) rootView, maxMinButton, textureView,
          textureViewFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
