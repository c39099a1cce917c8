/*
 * Binds the activity_splash_screen layout, giving typed access to two buttons and three image
 * views under a ConstraintLayout root. Instances come only from bind, called directly or through
 * either inflate overload. bind builds one only after all five lookups succeed, so no field is
 * ever null. A missing view stops binding at the first absent ID in lookup order and raises a
 * NullPointerException naming it.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class ActivitySplashScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button changeServiceButton;

  @NonNull
  public final ImageView imageMascots;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final ImageView logoIlt;

  @NonNull
  public final ImageView logoPolyglutt;

  /**
   * Private: bind is the only caller, and it passes the views in field order.
   */
  private ActivitySplashScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button changeServiceButton, @NonNull ImageView imageMascots,
      @NonNull Button loginButton, @NonNull ImageView logoIlt,
      @NonNull ImageView logoPolyglutt) {
    this.rootView = rootView;
    this.changeServiceButton = changeServiceButton;
    this.imageMascots = imageMascots;
    this.loginButton = loginButton;
    this.logoIlt = logoIlt;
    this.logoPolyglutt = logoPolyglutt;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_splash_screen, parent, false);
    // A true attachToParent with a null parent fails at addView. The view is attached only after
    // inflation, so root is always the layout's top view, not the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashScreenBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this order. If both login_button and logo_ilt are missing, id stops at
    // R.id.login_button and only that one is reported.
    missingId: {
      id = R.id.change_service_button;
      // The result is cast to the declared type, so a view with this ID but another class throws
      // ClassCastException instead of the missing-view error.
      Button changeServiceButton = ViewBindings.findChildViewById(rootView, id);
      if (changeServiceButton == null) {
        break missingId;
      }

      id = R.id.image_mascots;
      ImageView imageMascots = ViewBindings.findChildViewById(rootView, id);
      if (imageMascots == null) {
        break missingId;
      }

      id = R.id.login_button;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.logo_ilt;
      ImageView logoIlt = ViewBindings.findChildViewById(rootView, id);
      if (logoIlt == null) {
        break missingId;
      }

      id = R.id.logo_polyglutt;
      ImageView logoPolyglutt = ViewBindings.findChildViewById(rootView, id);
      if (logoPolyglutt == null) {
        break missingId;
      }

      // All five views were found by this point; the root cast still throws ClassCastException if
      // the top view is not a ConstraintLayout.
      return new ActivitySplashScreenBinding((ConstraintLayout) rootView, changeServiceButton,
          imageMascots, loginButton, logoIlt, logoPolyglutt);
    }
    // Reached only through a break, with id still holding the ID of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
