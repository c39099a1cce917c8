/*
 * Binds the activity_service_select layout, exposing its logo image, a text view and a recycler
 * view as typed non-null fields. Both inflate overloads hand the inflated top view to bind. bind
 * looks up the three children in order and either builds the binding or throws, naming the first
 * missing ID.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class ActivityServiceSelectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView logoImageview;

  @NonNull
  public final TextView selectServiceTextview;

  @NonNull
  public final RecyclerView serviceRecyclerView;

  private ActivityServiceSelectBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView logoImageview, @NonNull TextView selectServiceTextview,
      @NonNull RecyclerView serviceRecyclerView) {
    this.rootView = rootView;
    this.logoImageview = logoImageview;
    this.selectServiceTextview = selectServiceTextview;
    this.serviceRecyclerView = serviceRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServiceSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServiceSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_service_select, parent, false);
    // parent must be non-null when attachToParent is true. The view is added after inflating with
    // false, so root stays the layout's top view rather than the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServiceSelectBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup so the throw below reports the one that failed, e.g.
    // service_recycler_view when only that view is absent.
    missingId: {
      id = R.id.logo_imageview;
      ImageView logoImageview = ViewBindings.findChildViewById(rootView, id);
      if (logoImageview == null) {
        break missingId;
      }

      id = R.id.select_service_textview;
      TextView selectServiceTextview = ViewBindings.findChildViewById(rootView, id);
      if (selectServiceTextview == null) {
        break missingId;
      }

      id = R.id.service_recycler_view;
      RecyclerView serviceRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (serviceRecyclerView == null) {
        break missingId;
      }

      // The top view has no public field of its own and is reachable only through getRoot. The
      // cast throws ClassCastException if it is not a ConstraintLayout.
      return new ActivityServiceSelectBinding((ConstraintLayout) rootView, logoImageview,
          selectServiceTextview, serviceRecyclerView);
    }
    // Reached only through a break; converts the numeric ID to its package:type/entry resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
