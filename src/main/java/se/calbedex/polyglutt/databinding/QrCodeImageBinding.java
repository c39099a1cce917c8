/*
 * Binds the labels, image views and Guideline of the qr_code_image layout to final fields. inflate
 * produces the root and passes it to bind. bind looks up the required children in order and throws
 * with the resource name of the first missing id. As with rootLayoutContainer in
 * IltSeekbarBinding, bookQrInfoContainer is not looked up: bind takes it from the root view
 * itself, so that field and getRoot() refer to one object.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class QrCodeImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bookQrInfoContainer;

  @NonNull
  public final TextView languageShortLabel;

  @NonNull
  public final TextView languageTitleLabel;

  @NonNull
  public final ImageView qrBookCodeImageView;

  @NonNull
  public final ImageView qrBookCoverImageView;

  @NonNull
  public final ImageView qrFragmentPolygluttIcon;

  /**
   * A Guideline is a ConstraintLayout positioning helper that draws nothing, yet bind still
   * requires it, so a layout without it fails to bind.
   */
  @NonNull
  public final Guideline qrImageGuideline;

  private QrCodeImageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bookQrInfoContainer, @NonNull TextView languageShortLabel,
      @NonNull TextView languageTitleLabel, @NonNull ImageView qrBookCodeImageView,
      @NonNull ImageView qrBookCoverImageView, @NonNull ImageView qrFragmentPolygluttIcon,
      @NonNull Guideline qrImageGuideline) {
    this.rootView = rootView;
    this.bookQrInfoContainer = bookQrInfoContainer;
    this.languageShortLabel = languageShortLabel;
    this.languageTitleLabel = languageTitleLabel;
    this.qrBookCodeImageView = qrBookCodeImageView;
    this.qrBookCoverImageView = qrBookCoverImageView;
    this.qrFragmentPolygluttIcon = qrFragmentPolygluttIcon;
    this.qrImageGuideline = qrImageGuideline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QrCodeImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QrCodeImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.qr_code_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrCodeImageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // bookQrInfoContainer is taken before any lookup and cannot be missing; a root that is not a
    // ConstraintLayout throws ClassCastException here, before any child is checked.
    missingId: {
      ConstraintLayout bookQrInfoContainer = (ConstraintLayout) rootView;

      // Each id is stored before its lookup. If the short label is found but the title label is
      // not, id equals R.id.language_title_label when the break runs, and the image and guideline
      // checks do not run.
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

      id = R.id.qr_book_code_image_view;
      ImageView qrBookCodeImageView = ViewBindings.findChildViewById(rootView, id);
      if (qrBookCodeImageView == null) {
        break missingId;
      }

      id = R.id.qr_book_cover_image_view;
      ImageView qrBookCoverImageView = ViewBindings.findChildViewById(rootView, id);
      if (qrBookCoverImageView == null) {
        break missingId;
      }

      id = R.id.qr_fragment_polyglutt_icon;
      ImageView qrFragmentPolygluttIcon = ViewBindings.findChildViewById(rootView, id);
      if (qrFragmentPolygluttIcon == null) {
        break missingId;
      }

      id = R.id.qr_image_guideline;
      Guideline qrImageGuideline = ViewBindings.findChildViewById(rootView, id);
      if (qrImageGuideline == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; both the first argument and bookQrInfoContainer
      // are casts of the same rootView.
      return new QrCodeImageBinding((ConstraintLayout) rootView, bookQrInfoContainer,
          languageShortLabel, languageTitleLabel, qrBookCodeImageView, qrBookCoverImageView,
          qrFragmentPolygluttIcon, qrImageGuideline);
    }
    // Converts the failed id into its full resource name, e.g.
    // "se.calbedex.polyglutt:id/qr_image_guideline".
    String missingId = rootView.getResources().getResourceName(id);
    // A failed lookup ends here with a NullPointerException rather than a returned binding, so no
    // binding is ever built with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
