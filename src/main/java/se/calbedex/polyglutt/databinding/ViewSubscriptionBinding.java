/*
 * Binds the view_subscription layout, holding its subscription image, subscription name text and
 * root ConstraintLayout. Both inflate paths end in bind, which resolves the image and then the
 * name by id. The instance is built only when both are found; otherwise bind throws with the
 * resource name of the first missing view.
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

public final class ViewSubscriptionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView subscriptionImage;

  @NonNull
  public final TextView subscriptionName;

  private ViewSubscriptionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView subscriptionImage, @NonNull TextView subscriptionName) {
    this.rootView = rootView;
    this.subscriptionImage = subscriptionImage;
    this.subscriptionName = subscriptionName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attach false, so the root stays detached and gets no layout params
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent shapes the root's layout params. Attaching is done separately, so bind wraps
    // the inflated root.
    View root = inflater.inflate(R.layout.view_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSubscriptionBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.subscription_image;
      ImageView subscriptionImage = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionImage == null) {
        break missingId;
      }

      id = R.id.subscription_name;
      TextView subscriptionName = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionName == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout; a layout with any other root type fails here with
      // ClassCastException.
      return new ViewSubscriptionBinding((ConstraintLayout) rootView, subscriptionImage,
          subscriptionName);
    }
    // getResourceName turns the numeric id into its full resource name for the message, in the
    // form package:id/subscription_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
