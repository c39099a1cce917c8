/*
 * Binds the four children of the actionbar_childmode layout (childmode_off_button,
 * iltreader_logo_small, profile_button, profile_image) to typed fields. Both inflate overloads end
 * in bind. bind looks the children up by id in that order and throws a NullPointerException naming
 * the first one it cannot find. The root must be a ConstraintLayout, which bind enforces by
 * casting.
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

/**
 * @noinspection ALL
 */
public final class ActionbarChildmodeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The only id bound here that ActionbarBinding does not also require; the other three ids appear
   * in both bindings.
   */
  @NonNull
  public final Button childmodeOffButton;

  @NonNull
  public final ImageView iltreaderLogoSmall;

  @NonNull
  public final Button profileButton;

  @NonNull
  public final ImageView profileImage;

  /**
   * Reachable only through bind, which passes views already checked for null.
   */
  private ActionbarChildmodeBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button childmodeOffButton, @NonNull ImageView iltreaderLogoSmall,
      @NonNull Button profileButton, @NonNull ImageView profileImage) {
    this.rootView = rootView;
    this.childmodeOffButton = childmodeOffButton;
    this.iltreaderLogoSmall = iltreaderLogoSmall;
    this.profileButton = profileButton;
    this.profileImage = profileImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionbarChildmodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionbarChildmodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches by hand afterwards, so the returned root is the layout's own
    // view rather than parent.
    View root = inflater.inflate(R.layout.actionbar_childmode, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionbarChildmodeBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is named in the exception.
    int id;
    // Every failed lookup breaks out of this block with id left at the failing id. If all four
    // lookups succeed, the return inside ends the method before the throw is reached.
    missingId: {
      id = R.id.childmode_off_button;
      Button childmodeOffButton = ViewBindings.findChildViewById(rootView, id);
      if (childmodeOffButton == null) {
        break missingId;
      }

      id = R.id.iltreader_logo_small;
      ImageView iltreaderLogoSmall = ViewBindings.findChildViewById(rootView, id);
      if (iltreaderLogoSmall == null) {
        break missingId;
      }

      id = R.id.profile_button;
      Button profileButton = ViewBindings.findChildViewById(rootView, id);
      if (profileButton == null) {
        break missingId;
      }

      id = R.id.profile_image;
      ImageView profileImage = ViewBindings.findChildViewById(rootView, id);
      if (profileImage == null) {
        break missingId;
      }

      return new ActionbarChildmodeBinding((ConstraintLayout) rootView, childmodeOffButton,
          iltreaderLogoSmall, profileButton, profileImage);
    }
    // Turns the failing id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
