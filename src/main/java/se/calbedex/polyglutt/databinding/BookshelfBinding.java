/*
 * Wraps the views of the bookshelf layout: a category label, a shelf RecyclerView, a board image,
 * two buttons with their icons and a nested ConstraintLayout, all under a ConstraintLayout root.
 * The inflate overloads inflate the layout without attaching it, optionally add it to a parent,
 * then delegate to bind. bind resolves the nine children by id in declaration order and either
 * builds the object or throws for the first id it cannot find. The fields are final and point into
 * the bound tree, so one instance corresponds to exactly one inflated shelf.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class BookshelfBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A child found by its own id, separate from the private rootView even though both are
   * ConstraintLayouts.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final Button manageShelfButton;

  @NonNull
  public final ImageView manageShelfIcon;

  @NonNull
  public final TextView shelfCategoryTextview;

  @NonNull
  public final ImageView shelfIcon;

  @NonNull
  public final RecyclerView shelfRecyclerview;

  @NonNull
  public final ImageView shelfWoodenboard;

  @NonNull
  public final Button showAllButton;

  @NonNull
  public final ImageView showAllIcon;

  private BookshelfBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constraintLayout, @NonNull Button manageShelfButton,
      @NonNull ImageView manageShelfIcon, @NonNull TextView shelfCategoryTextview,
      @NonNull ImageView shelfIcon, @NonNull RecyclerView shelfRecyclerview,
      @NonNull ImageView shelfWoodenboard, @NonNull Button showAllButton,
      @NonNull ImageView showAllIcon) {
    this.rootView = rootView;
    this.constraintLayout = constraintLayout;
    this.manageShelfButton = manageShelfButton;
    this.manageShelfIcon = manageShelfIcon;
    this.shelfCategoryTextview = shelfCategoryTextview;
    this.shelfIcon = shelfIcon;
    this.shelfRecyclerview = shelfRecyclerview;
    this.shelfWoodenboard = shelfWoodenboard;
    this.showAllButton = showAllButton;
    this.showAllIcon = showAllIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookshelfBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookshelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so that the inflated root, not the parent, is what gets bound.
    // Attaching, if requested, happens in the next step instead.
    View root = inflater.inflate(R.layout.bookshelf, parent, false);
    // A true flag with a null parent fails at the addView call below.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookshelfBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    // The lookups run in field order, so the error names the earliest missing view in this
    // sequence. For example, if both shelf_icon and show_all_icon are absent, the message names
    // only shelf_icon.
    missingId: {
      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.manage_shelf_button;
      Button manageShelfButton = ViewBindings.findChildViewById(rootView, id);
      if (manageShelfButton == null) {
        break missingId;
      }

      id = R.id.manage_shelf_icon;
      ImageView manageShelfIcon = ViewBindings.findChildViewById(rootView, id);
      if (manageShelfIcon == null) {
        break missingId;
      }

      id = R.id.shelf_category_textview;
      TextView shelfCategoryTextview = ViewBindings.findChildViewById(rootView, id);
      if (shelfCategoryTextview == null) {
        break missingId;
      }

      id = R.id.shelf_icon;
      ImageView shelfIcon = ViewBindings.findChildViewById(rootView, id);
      if (shelfIcon == null) {
        break missingId;
      }

      id = R.id.shelf_recyclerview;
      // The generic lookup result is cast on assignment. A view with this id that is not a
      // RecyclerView causes a ClassCastException here rather than a null.
      RecyclerView shelfRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (shelfRecyclerview == null) {
        break missingId;
      }

      id = R.id.shelf_woodenboard;
      ImageView shelfWoodenboard = ViewBindings.findChildViewById(rootView, id);
      if (shelfWoodenboard == null) {
        break missingId;
      }

      id = R.id.show_all_button;
      Button showAllButton = ViewBindings.findChildViewById(rootView, id);
      if (showAllButton == null) {
        break missingId;
      }

      id = R.id.show_all_icon;
      ImageView showAllIcon = ViewBindings.findChildViewById(rootView, id);
      if (showAllIcon == null) {
        break missingId;
      }

      // The root cast succeeds only if the layout's top element is a ConstraintLayout.
      return new BookshelfBinding((ConstraintLayout) rootView, constraintLayout, manageShelfButton,
          manageShelfIcon, shelfCategoryTextview, shelfIcon, shelfRecyclerview, shelfWoodenboard,
          showAllButton, showAllIcon);
    }
    // Reached only through a break, so id holds the resource id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
