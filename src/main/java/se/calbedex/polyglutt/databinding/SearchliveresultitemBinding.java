/*
 * Holds typed references to the views of the searchliveresultitem layout: a divider, a text view,
 * and the root ConstraintLayout. Both inflate overloads inflate the layout and pass its root to
 * bind. bind looks up each child by id and calls the private constructor, so every instance it
 * returns is fully populated.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class SearchliveresultitemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final ConstraintLayout liveResultBackground;

  @NonNull
  public final TextView liveResultTextview;

  private SearchliveresultitemBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull ConstraintLayout liveResultBackground, @NonNull TextView liveResultTextview) {
    this.rootView = rootView;
    this.divider = divider;
    this.liveResultBackground = liveResultBackground;
    this.liveResultTextview = liveResultTextview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchliveresultitemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchliveresultitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so bind gets the layout root rather than the parent. The
    // parent, if given, only supplies layout params.
    View root = inflater.inflate(R.layout.searchliveresultitem, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchliveresultitemBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The background is the root itself, so it needs no lookup. The cast throws
      // ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout liveResultBackground = (ConstraintLayout) rootView;

      id = R.id.live_result_textview;
      TextView liveResultTextview = ViewBindings.findChildViewById(rootView, id);
      if (liveResultTextview == null) {
        break missingId;
      }

      return new SearchliveresultitemBinding((ConstraintLayout) rootView, divider,
          liveResultBackground, liveResultTextview);
    }
    // This is reached only by a break, so id names the first view found null. For example, it is
    // live_result_textview when the divider exists but the text view does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
