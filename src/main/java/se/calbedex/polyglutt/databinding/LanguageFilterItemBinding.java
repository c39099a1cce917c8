/*
 * Binds the two required child views of the language_filter_item layout, an image view and a title
 * label, to final fields under a ConstraintLayout root. inflate creates the layout and passes its
 * root to bind. bind looks both children up by id and either builds the binding or throws, naming
 * the first id it did not find.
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

public final class LanguageFilterItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView checkboxImageview;

  @NonNull
  public final TextView languageTitleLabel;

  private LanguageFilterItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView checkboxImageview, @NonNull TextView languageTitleLabel) {
    this.rootView = rootView;
    this.checkboxImageview = checkboxImageview;
    this.languageTitleLabel = languageTitleLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LanguageFilterItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent true with a null parent throws NullPointerException at addView;
   * inflation itself leaves the root unattached, so bind receives the layout's own root.
   */
  @NonNull
  public static LanguageFilterItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.language_filter_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LanguageFilterItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The checks run checkbox first, then title: if both are absent, the message names
    // checkbox_imageview, because the first break ends the block.
    missingId: {
      id = R.id.checkbox_imageview;
      ImageView checkboxImageview = ViewBindings.findChildViewById(rootView, id);
      if (checkboxImageview == null) {
        break missingId;
      }

      id = R.id.language_title_label;
      TextView languageTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (languageTitleLabel == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only here, so a root of another type throws
      // ClassCastException after both children have been found.
      return new LanguageFilterItemBinding((ConstraintLayout) rootView, checkboxImageview,
          languageTitleLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
