/*
 * Wraps the childmodeitem layout: a cover image and two icon images under a ConstraintLayout root.
 * This is a narrower set than BookshelfitemBinding, with no fader view, exercises icon or selected
 * icon. Both inflate overloads funnel into bind. bind resolves the three children by id and either
 * returns the filled instance or throws for the first one missing.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class ChildmodeitemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bookcover;

  @NonNull
  public final ImageView iconDownloaded;

  @NonNull
  public final ImageView iconNoaudio;

  private ChildmodeitemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView bookcover,
      @NonNull ImageView iconDownloaded, @NonNull ImageView iconNoaudio) {
    this.rootView = rootView;
    this.bookcover = bookcover;
    this.iconDownloaded = iconDownloaded;
    this.iconNoaudio = iconNoaudio;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChildmodeitemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChildmodeitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Using false keeps the inflated root as the return value, so it can be bound directly.
    View root = inflater.inflate(R.layout.childmodeitem, parent, false);
    // If attachToParent is true, parent must not be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChildmodeitemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // The lookup order is cover, downloaded, then noaudio. A layout missing both icons reports
    // icon_downloaded.
    missingId: {
      id = R.id.bookcover;
      ImageView bookcover = ViewBindings.findChildViewById(rootView, id);
      if (bookcover == null) {
        break missingId;
      }

      id = R.id.icon_downloaded;
      ImageView iconDownloaded = ViewBindings.findChildViewById(rootView, id);
      if (iconDownloaded == null) {
        break missingId;
      }

      id = R.id.icon_noaudio;
      ImageView iconNoaudio = ViewBindings.findChildViewById(rootView, id);
      if (iconNoaudio == null) {
        break missingId;
      }

      // The cast fails with ClassCastException unless the layout's root is a ConstraintLayout.
      return new ChildmodeitemBinding((ConstraintLayout) rootView, bookcover, iconDownloaded,
          iconNoaudio);
    }
    // At this point id holds the first id whose lookup returned null; its resource name becomes
    // part of the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
