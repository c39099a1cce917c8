/*
 * Holds typed references to the tocitem layout's divider and text view; the tocItem field and the
 * root are the same ConstraintLayout. Inflation goes through inflate, which defers to bind. bind
 * resolves the two children by id and either returns a complete binding or throws, naming the
 * first id it could not find.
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

public final class TocitemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final ConstraintLayout tocItem;

  @NonNull
  public final TextView tocitemTextview;

  private TocitemBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull ConstraintLayout tocItem, @NonNull TextView tocitemTextview) {
    this.rootView = rootView;
    this.divider = divider;
    this.tocItem = tocItem;
    this.tocitemTextview = tocitemTextview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TocitemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TocitemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.tocitem, parent, false);
    // When attachToParent is true, parent must be non-null. addView runs after inflation, so the
    // returned binding still wraps the item root.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TocitemBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // Taken from the root rather than looked up, so this field can never trigger the
      // missing-view error.
      ConstraintLayout tocItem = (ConstraintLayout) rootView;

      id = R.id.tocitem_textview;
      TextView tocitemTextview = ViewBindings.findChildViewById(rootView, id);
      if (tocitemTextview == null) {
        break missingId;
      }

      return new TocitemBinding((ConstraintLayout) rootView, divider, tocItem, tocitemTextview);
    }
    // id still holds the value set just before the failed lookup, for example R.id.divider if the
    // first lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
