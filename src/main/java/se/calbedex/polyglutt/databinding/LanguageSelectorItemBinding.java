/*
 * Binds the audio-toggle image and the short and full language labels of the
 * language_selector_item layout to final fields, keeping the ConstraintLayout root for getRoot.
 * inflate creates the layout and hands its root to bind. bind looks up the three children in order
 * and builds the binding only when all of them exist; otherwise it throws with the resource name
 * of the first missing id.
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

/**
 * Uses the same language_title_label id as LanguageFilterItemBinding, but each bind searches only
 * under the root it is given, so the two bindings look up separate views.
 */
public final class LanguageSelectorItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView audioToggleImageview;

  @NonNull
  public final TextView languageShortLabel;

  @NonNull
  public final TextView languageTitleLabel;

  private LanguageSelectorItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView audioToggleImageview, @NonNull TextView languageShortLabel,
      @NonNull TextView languageTitleLabel) {
    this.rootView = rootView;
    this.audioToggleImageview = audioToggleImageview;
    this.languageShortLabel = languageShortLabel;
    this.languageTitleLabel = languageTitleLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LanguageSelectorItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LanguageSelectorItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false, so root is the layout's own view; parent, if given, only
    // supplies layout params until addView runs.
    View root = inflater.inflate(R.layout.language_selector_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LanguageSelectorItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Order matters only for the error: with audio_toggle_imageview present and both labels
    // missing, id is R.id.language_short_label when the break runs, so that is the name reported.
    missingId: {
      id = R.id.audio_toggle_imageview;
      ImageView audioToggleImageview = ViewBindings.findChildViewById(rootView, id);
      if (audioToggleImageview == null) {
        break missingId;
      }

      id = R.id.language_short_label;
      TextView languageShortLabel = ViewBindings.findChildViewById(rootView, id);
      if (languageShortLabel == null) {
        break missingId;
      }

      id = R.id.language_title_label;
      TextView languageTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (languageTitleLabel == null) {
        break missingId;
      }

      return new LanguageSelectorItemBinding((ConstraintLayout) rootView, audioToggleImageview,
          languageShortLabel, languageTitleLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
