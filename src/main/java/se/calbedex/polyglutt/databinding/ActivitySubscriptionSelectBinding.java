/*
 * Binds the activity_subscription_select layout, exposing two buttons, a logo image, a text view
 * and a recycler view as typed fields. Either inflate overload inflates the layout detached,
 * optionally adds it to a parent, then delegates to bind. bind checks the five IDs in a fixed
 * order and constructs the binding only if all are present. Otherwise it throws a
 * NullPointerException carrying the resource name of the first missing one.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class ActivitySubscriptionSelectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button helpButton;

  @NonNull
  public final ImageView logoImageview;

  @NonNull
  public final TextView selectSubscriptionTextview;

  @NonNull
  public final Button subscriptionLogoutButton;

  @NonNull
  public final RecyclerView subscriptionRecyclerView;

  /**
   * Takes views that bind, its only caller, has already checked are non-null.
   */
  private ActivitySubscriptionSelectBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button helpButton, @NonNull ImageView logoImageview,
      @NonNull TextView selectSubscriptionTextview, @NonNull Button subscriptionLogoutButton,
      @NonNull RecyclerView subscriptionRecyclerView) {
    this.rootView = rootView;
    this.helpButton = helpButton;
    this.logoImageview = logoImageview;
    this.selectSubscriptionTextview = selectSubscriptionTextview;
    this.subscriptionLogoutButton = subscriptionLogoutButton;
    this.subscriptionRecyclerView = subscriptionRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscriptionSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the top view's own layout attributes are not turned into layout parameters,
    // and the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscriptionSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_subscription_select, parent, false);
    // Requires a non-null parent whenever attachToParent is true; the add happens after inflation
    // so root stays the layout's top view.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscriptionSelectBinding bind(@NonNull View rootView) {
    int id;
    // Each break jumps past the return to the throw, with id naming the lookup that came back
    // null.
    missingId: {
      id = R.id.help_button;
      Button helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      // logo_imageview is also bound by ActivityServiceSelectBinding. R.id values are shared
      // across layouts, so each binding finds it only within the tree it is given.
      id = R.id.logo_imageview;
      ImageView logoImageview = ViewBindings.findChildViewById(rootView, id);
      if (logoImageview == null) {
        break missingId;
      }

      id = R.id.select_subscription_textview;
      TextView selectSubscriptionTextview = ViewBindings.findChildViewById(rootView, id);
      if (selectSubscriptionTextview == null) {
        break missingId;
      }

      id = R.id.subscription_logout_button;
      Button subscriptionLogoutButton = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionLogoutButton == null) {
        break missingId;
      }

      id = R.id.subscription_recycler_view;
      RecyclerView subscriptionRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionRecyclerView == null) {
        break missingId;
      }

      // Casting rootView throws ClassCastException if the layout's top view is not a
      // ConstraintLayout, even after every child was found.
      return new ActivitySubscriptionSelectBinding((ConstraintLayout) rootView, helpButton,
          logoImageview, selectSubscriptionTextview, subscriptionLogoutButton,
          subscriptionRecyclerView);
    }
    // Example: a tree lacking help_button leaves id at R.id.help_button, and the message ends with
    // that ID's package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
