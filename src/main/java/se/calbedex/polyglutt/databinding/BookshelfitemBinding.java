/*
 * Wraps the views of the bookshelfitem layout: a cover image, a fader view and four icons under a
 * ConstraintLayout root. These are the same field names and types as BookresultitemBinding, but
 * they are bound from a different layout resource, so a change to one layout does not reach the
 * other. The inflate overloads inflate without attaching and then call bind. bind looks up all six
 * children by id and throws for the first missing one. Otherwise it returns an instance whose
 * final fields all point into the given tree.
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

public final class BookshelfitemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bookcover;

  @NonNull
  public final View faderView;

  @NonNull
  public final ImageView iconDownloaded;

  @NonNull
  public final ImageView iconExercises;

  @NonNull
  public final ImageView iconNoaudio;

  @NonNull
  public final ImageView iconSelected;

  private BookshelfitemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView bookcover,
      @NonNull View faderView, @NonNull ImageView iconDownloaded, @NonNull ImageView iconExercises,
      @NonNull ImageView iconNoaudio, @NonNull ImageView iconSelected) {
    this.rootView = rootView;
    this.bookcover = bookcover;
    this.faderView = faderView;
    this.iconDownloaded = iconDownloaded;
    this.iconExercises = iconExercises;
    this.iconNoaudio = iconNoaudio;
    this.iconSelected = iconSelected;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookshelfitemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookshelfitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so that the inflated root is returned and then bound; with true,
    // the inflater would return the parent instead.
    View root = inflater.inflate(R.layout.bookshelfitem, parent, false);
    // parent must be non-null here, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookshelfitemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // Each lookup sets id before searching, so at a break id holds the id that failed. For
    // example, a layout lacking icon_noaudio and icon_selected reports icon_noaudio.
    missingId: {
      id = R.id.bookcover;
      ImageView bookcover = ViewBindings.findChildViewById(rootView, id);
      if (bookcover == null) {
        break missingId;
      }

      id = R.id.fader_view;
      // Typed as plain View, so any view type under fader_view is accepted without a cast failure.
      View faderView = ViewBindings.findChildViewById(rootView, id);
      if (faderView == null) {
        break missingId;
      }

      id = R.id.icon_downloaded;
      ImageView iconDownloaded = ViewBindings.findChildViewById(rootView, id);
      if (iconDownloaded == null) {
        break missingId;
      }

      id = R.id.icon_exercises;
      ImageView iconExercises = ViewBindings.findChildViewById(rootView, id);
      if (iconExercises == null) {
        break missingId;
      }

      id = R.id.icon_noaudio;
      ImageView iconNoaudio = ViewBindings.findChildViewById(rootView, id);
      if (iconNoaudio == null) {
        break missingId;
      }

      id = R.id.icon_selected;
      ImageView iconSelected = ViewBindings.findChildViewById(rootView, id);
      if (iconSelected == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws.
      return new BookshelfitemBinding((ConstraintLayout) rootView, bookcover, faderView,
          iconDownloaded, iconExercises, iconNoaudio, iconSelected);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
