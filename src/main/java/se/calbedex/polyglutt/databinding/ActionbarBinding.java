/*
 * Binds the views of the actionbar layout to typed final fields, so callers reach each child
 * without repeated lookups. Either inflate overload ends in bind, and bind can also wrap a root
 * that is already inflated. bind looks up eleven children by id in a fixed order. It throws a
 * NullPointerException naming the first child it cannot find, and it requires the root to be a
 * ConstraintLayout. An instance keeps only these view references and no other state.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

/**
 * @noinspection ALL
 */
public final class ActionbarBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind supplies it by casting, so it is always
   * a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button agesfilterButton;

  @NonNull
  public final TextView agesfilterTextview;

  @NonNull
  public final Button childmodeButton;

  @NonNull
  public final ImageView iltreaderLogoSmall;

  @NonNull
  public final Button languagesfilterButton;

  @NonNull
  public final TextView languagesfilterTextview;

  @NonNull
  public final Button menuButton;

  @NonNull
  public final Button profileButton;

  @NonNull
  public final ImageView profileImage;

  @NonNull
  public final EditText searchBox;

  @NonNull
  public final ImageView searchBoxIcon;

  /**
   * Private, so instances come only from bind, which has already checked every view for null
   * before passing it here.
   */
  private ActionbarBinding(@NonNull ConstraintLayout rootView, @NonNull Button agesfilterButton,
      @NonNull TextView agesfilterTextview, @NonNull Button childmodeButton,
      @NonNull ImageView iltreaderLogoSmall, @NonNull Button languagesfilterButton,
      @NonNull TextView languagesfilterTextview, @NonNull Button menuButton,
      @NonNull Button profileButton, @NonNull ImageView profileImage,
      @NonNull EditText searchBox, @NonNull ImageView searchBoxIcon) {
    this.rootView = rootView;
    this.agesfilterButton = agesfilterButton;
    this.agesfilterTextview = agesfilterTextview;
    this.childmodeButton = childmodeButton;
    this.iltreaderLogoSmall = iltreaderLogoSmall;
    this.languagesfilterButton = languagesfilterButton;
    this.languagesfilterTextview = languagesfilterTextview;
    this.menuButton = menuButton;
    this.profileButton = profileButton;
    this.profileImage = profileImage;
    this.searchBox = searchBox;
    this.searchBoxIcon = searchBoxIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating without a parent; the root then stays detached and gets no layout
   * parameters from a container.
   */
  @NonNull
  public static ActionbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the returned view is the layout root itself;
    // passing parent still lets the inflater build matching layout parameters.
    View root = inflater.inflate(R.layout.actionbar, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Can wrap a root inflated elsewhere; the lookups search only below rootView, and the root
   * itself must be a ConstraintLayout.
   */
  @NonNull
  public static ActionbarBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is named in the exception.
    int id;
    // The labelled block lets every failed lookup jump to the single error path below, with id
    // still holding the id that failed. For example, a layout without menu_button passes six
    // lookups and then jumps straight to the throw on the seventh.
    missingId: {
      id = R.id.agesfilter_button;
      Button agesfilterButton = ViewBindings.findChildViewById(rootView, id);
      if (agesfilterButton == null) {
        break missingId;
      }

      id = R.id.agesfilter_textview;
      TextView agesfilterTextview = ViewBindings.findChildViewById(rootView, id);
      if (agesfilterTextview == null) {
        break missingId;
      }

      id = R.id.childmode_button;
      Button childmodeButton = ViewBindings.findChildViewById(rootView, id);
      if (childmodeButton == null) {
        break missingId;
      }

      id = R.id.iltreader_logo_small;
      ImageView iltreaderLogoSmall = ViewBindings.findChildViewById(rootView, id);
      if (iltreaderLogoSmall == null) {
        break missingId;
      }

      id = R.id.languagesfilter_button;
      Button languagesfilterButton = ViewBindings.findChildViewById(rootView, id);
      if (languagesfilterButton == null) {
        break missingId;
      }

      id = R.id.languagesfilter_textview;
      TextView languagesfilterTextview = ViewBindings.findChildViewById(rootView, id);
      if (languagesfilterTextview == null) {
        break missingId;
      }

      id = R.id.menu_button;
      Button menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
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

      id = R.id.search_box;
      EditText searchBox = ViewBindings.findChildViewById(rootView, id);
      if (searchBox == null) {
        break missingId;
      }

      id = R.id.search_box_icon;
      ImageView searchBoxIcon = ViewBindings.findChildViewById(rootView, id);
      if (searchBoxIcon == null) {
        break missingId;
      }

      // Reached only when all eleven lookups found their view; the cast throws ClassCastException
      // if the root is not a ConstraintLayout.
      return new ActionbarBinding((ConstraintLayout) rootView, agesfilterButton,
          agesfilterTextview, childmodeButton, iltreaderLogoSmall, languagesfilterButton,
          languagesfilterTextview, menuButton, profileButton, profileImage, searchBox,
          searchBoxIcon);
    }
    // Converts the numeric id into its full resource name, so the message shows a name ending in,
    // for example, id/menu_button instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
