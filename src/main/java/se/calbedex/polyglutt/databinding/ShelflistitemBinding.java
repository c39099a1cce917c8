/*
 * Holds typed references to the shelflistitem layout's divider, icon image and name text, plus its
 * root ConstraintLayout. The inflate overloads inflate that layout and hand the root to bind. bind
 * resolves the three children in order and builds the instance through the private constructor,
 * throwing if any child is absent.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class ShelflistitemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final ImageView shelfIcon;

  @NonNull
  public final TextView shelfNameTextview;

  private ShelflistitemBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull ImageView shelfIcon, @NonNull TextView shelfNameTextview) {
    this.rootView = rootView;
    this.divider = divider;
    this.shelfIcon = shelfIcon;
    this.shelfNameTextview = shelfNameTextview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShelflistitemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is not attached and gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShelflistitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // bind needs the layout root, so inflation never attaches. A given parent still shapes the
    // root's layout params, and attaching is done by hand on the next lines.
    View root = inflater.inflate(R.layout.shelflistitem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShelflistitemBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The lookups run divider, then icon, then name. The first null one stops the rest, so only
    // one missing id is ever reported even if several views are absent.
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.shelf_icon;
      ImageView shelfIcon = ViewBindings.findChildViewById(rootView, id);
      if (shelfIcon == null) {
        break missingId;
      }

      id = R.id.shelf_name_textview;
      TextView shelfNameTextview = ViewBindings.findChildViewById(rootView, id);
      if (shelfNameTextview == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ShelflistitemBinding((ConstraintLayout) rootView, divider, shelfIcon,
          shelfNameTextview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
