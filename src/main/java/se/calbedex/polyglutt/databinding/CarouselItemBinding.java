/*
 * Wraps the carousel_item layout: an image and a label inside a ConstraintLayout root. inflate
 * creates the layout and passes it to bind, which finds the two children by id and stores them. If
 * either child is missing, bind throws a NullPointerException naming it.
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

public final class CarouselItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView carouselItemImage;

  @NonNull
  public final TextView carouselItemLabel;

  private CarouselItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView carouselItemImage, @NonNull TextView carouselItemLabel) {
    this.rootView = rootView;
    this.carouselItemImage = carouselItemImage;
    this.carouselItemLabel = carouselItemLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarouselItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, leaving the root unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarouselItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so the returned view is the new root that bind expects.
    View root = inflater.inflate(R.layout.carousel_item, parent, false);
    // A null parent combined with a true flag throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarouselItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // The image is checked before the label, so if both are missing the message names
    // carousel_item_image.
    missingId: {
      id = R.id.carousel_item_image;
      ImageView carouselItemImage = ViewBindings.findChildViewById(rootView, id);
      if (carouselItemImage == null) {
        break missingId;
      }

      id = R.id.carousel_item_label;
      TextView carouselItemLabel = ViewBindings.findChildViewById(rootView, id);
      if (carouselItemLabel == null) {
        break missingId;
      }

      // Requires a ConstraintLayout root element for the cast to succeed.
      return new CarouselItemBinding((ConstraintLayout) rootView, carouselItemImage,
          carouselItemLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
