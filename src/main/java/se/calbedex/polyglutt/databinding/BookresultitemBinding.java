/*
 * Wraps the views of the bookresultitem layout: a ConstraintLayout root plus a cover image, a
 * fader view and four icon images, each held in a final field. Callers either inflate the layout
 * through one of the two inflate overloads or hand an already inflated view to bind. Both paths
 * end in bind, which looks up each child by id in a fixed order. It throws at the first one
 * absent, and otherwise builds the instance. Every field then points into the same view tree as
 * the root.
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

public final class BookresultitemBinding implements ViewBinding {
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

  private BookresultitemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView bookcover,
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
  public static BookresultitemBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookresultitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the call return the new layout root rather than the
    // parent, and bind needs that root. The parent, when given, is still used to build the root's
    // layout params.
    View root = inflater.inflate(R.layout.bookresultitem, parent, false);
    // When attachToParent is true, parent must be non-null, because it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookresultitemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.bookcover;
      ImageView bookcover = ViewBindings.findChildViewById(rootView, id);
      if (bookcover == null) {
        break missingId;
      }

      id = R.id.fader_view;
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

      // The cast requires the layout's root element to be a ConstraintLayout; any other root type
      // throws ClassCastException here, after all six lookups have succeeded.
      return new BookresultitemBinding((ConstraintLayout) rootView, bookcover, faderView,
          iconDownloaded, iconExercises, iconNoaudio, iconSelected);
    }
    // getResourceName turns the numeric id into its readable package:type/entry form, so the
    // exception message names the view rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
