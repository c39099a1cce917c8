/*
 * Holds typed references to the nineteen required child views of the fragment_categories layout
 * and to its ConstraintLayout root. Many field names and IDs match those of the book-result
 * binding, but each lookup searches only the root given to bind, so a shared ID resolves to the
 * view inside this layout. Both inflate overloads inflate fragment_categories and pass its root to
 * bind. bind looks up every view in a fixed order and builds the object only when all are present,
 * naming the first absent view in a NullPointerException.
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

/**
 * Unlike the book-result binding, this one adds carousel views and a category text view and has no
 * remove-from-bookshelf or share views.
 */
public final class FragmentCategoriesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * All fields are assigned once in the private constructor from views that bind has already
   * checked, so none is null after construction.
   */
  @NonNull
  public final Button addToBookshelfButton;

  @NonNull
  public final ImageView addToBookshelfIcon;

  @NonNull
  public final RecyclerView bookresultRecyclerview;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final ImageView cancelIcon;

  /**
   * carouselActionbar and selectBooksActionBar are looked up as ConstraintLayout; the typed
   * assignment in bind throws ClassCastException if the layout gives either ID another view type.
   */
  @NonNull
  public final ConstraintLayout carouselActionbar;

  @NonNull
  public final RecyclerView carouselRecyclerview;

  @NonNull
  public final TextView categoryResultTextview;

  @NonNull
  public final Button chooseBooksButton;

  @NonNull
  public final ImageView chooseIcon;

  @NonNull
  public final Button downloadButton;

  @NonNull
  public final ImageView downloadIcon;

  @NonNull
  public final Button resultChildmodeButton;

  @NonNull
  public final ImageView resultChildmodeIcon;

  @NonNull
  public final ImageView resultIcon;

  @NonNull
  public final ConstraintLayout selectBooksActionBar;

  @NonNull
  public final Button selectBooksChildmodeButton;

  @NonNull
  public final ImageView selectBooksChildmodeIcon;

  @NonNull
  public final TextView selectBooksTextview;

  /**
   * Parameters follow the field order, which is also the lookup order in bind; adding a view means
   * updating the field, this signature, the lookup and the constructor call together.
   */
  private FragmentCategoriesBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button addToBookshelfButton, @NonNull ImageView addToBookshelfIcon,
      @NonNull RecyclerView bookresultRecyclerview, @NonNull Button cancelButton,
      @NonNull ImageView cancelIcon, @NonNull ConstraintLayout carouselActionbar,
      @NonNull RecyclerView carouselRecyclerview, @NonNull TextView categoryResultTextview,
      @NonNull Button chooseBooksButton, @NonNull ImageView chooseIcon,
      @NonNull Button downloadButton, @NonNull ImageView downloadIcon,
      @NonNull Button resultChildmodeButton, @NonNull ImageView resultChildmodeIcon,
      @NonNull ImageView resultIcon, @NonNull ConstraintLayout selectBooksActionBar,
      @NonNull Button selectBooksChildmodeButton, @NonNull ImageView selectBooksChildmodeIcon,
      @NonNull TextView selectBooksTextview) {
    this.rootView = rootView;
    this.addToBookshelfButton = addToBookshelfButton;
    this.addToBookshelfIcon = addToBookshelfIcon;
    this.bookresultRecyclerview = bookresultRecyclerview;
    this.cancelButton = cancelButton;
    this.cancelIcon = cancelIcon;
    this.carouselActionbar = carouselActionbar;
    this.carouselRecyclerview = carouselRecyclerview;
    this.categoryResultTextview = categoryResultTextview;
    this.chooseBooksButton = chooseBooksButton;
    this.chooseIcon = chooseIcon;
    this.downloadButton = downloadButton;
    this.downloadIcon = downloadIcon;
    this.resultChildmodeButton = resultChildmodeButton;
    this.resultChildmodeIcon = resultChildmodeIcon;
    this.resultIcon = resultIcon;
    this.selectBooksActionBar = selectBooksActionBar;
    this.selectBooksChildmodeButton = selectBooksChildmodeButton;
    this.selectBooksChildmodeIcon = selectBooksChildmodeIcon;
    this.selectBooksTextview = selectBooksTextview;
  }

  /**
   * Returns the same root that was passed to bind, typed as ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes become layout parameters only once a
   * container adds the view.
   */
  @NonNull
  public static FragmentCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCategoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the inflated root rather than parent; the attach
    // case is handled by addView below.
    View root = inflater.inflate(R.layout.fragment_categories, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view inflated from fragment_categories; both inflate overloads also end here.
   */
  @NonNull
  public static FragmentCategoriesBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception.
    int id;
    // Each failed check leaves this block early and skips the return, so control reaches the throw
    // with id naming the failed lookup.
    missingId: {
      id = R.id.add_to_bookshelf_button;
      Button addToBookshelfButton = ViewBindings.findChildViewById(rootView, id);
      if (addToBookshelfButton == null) {
        break missingId;
      }

      id = R.id.add_to_bookshelf_icon;
      ImageView addToBookshelfIcon = ViewBindings.findChildViewById(rootView, id);
      if (addToBookshelfIcon == null) {
        break missingId;
      }

      id = R.id.bookresult_recyclerview;
      RecyclerView bookresultRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (bookresultRecyclerview == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.cancel_icon;
      ImageView cancelIcon = ViewBindings.findChildViewById(rootView, id);
      if (cancelIcon == null) {
        break missingId;
      }

      // If carousel_actionbar were absent, the five lookups above succeed, this sixth one returns
      // null, and the error names id/carousel_actionbar.
      id = R.id.carousel_actionbar;
      ConstraintLayout carouselActionbar = ViewBindings.findChildViewById(rootView, id);
      if (carouselActionbar == null) {
        break missingId;
      }

      id = R.id.carousel_recyclerview;
      RecyclerView carouselRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (carouselRecyclerview == null) {
        break missingId;
      }

      id = R.id.category_result_textview;
      TextView categoryResultTextview = ViewBindings.findChildViewById(rootView, id);
      if (categoryResultTextview == null) {
        break missingId;
      }

      id = R.id.choose_books_button;
      Button chooseBooksButton = ViewBindings.findChildViewById(rootView, id);
      if (chooseBooksButton == null) {
        break missingId;
      }

      id = R.id.choose_icon;
      ImageView chooseIcon = ViewBindings.findChildViewById(rootView, id);
      if (chooseIcon == null) {
        break missingId;
      }

      id = R.id.download_button;
      Button downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.download_icon;
      ImageView downloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (downloadIcon == null) {
        break missingId;
      }

      id = R.id.result_childmode_button;
      Button resultChildmodeButton = ViewBindings.findChildViewById(rootView, id);
      if (resultChildmodeButton == null) {
        break missingId;
      }

      id = R.id.result_childmode_icon;
      ImageView resultChildmodeIcon = ViewBindings.findChildViewById(rootView, id);
      if (resultChildmodeIcon == null) {
        break missingId;
      }

      id = R.id.result_icon;
      ImageView resultIcon = ViewBindings.findChildViewById(rootView, id);
      if (resultIcon == null) {
        break missingId;
      }

      id = R.id.select_books_action_bar;
      ConstraintLayout selectBooksActionBar = ViewBindings.findChildViewById(rootView, id);
      if (selectBooksActionBar == null) {
        break missingId;
      }

      id = R.id.select_books_childmode_button;
      Button selectBooksChildmodeButton = ViewBindings.findChildViewById(rootView, id);
      if (selectBooksChildmodeButton == null) {
        break missingId;
      }

      id = R.id.select_books_childmode_icon;
      ImageView selectBooksChildmodeIcon = ViewBindings.findChildViewById(rootView, id);
      if (selectBooksChildmodeIcon == null) {
        break missingId;
      }

      // Last of nineteen lookups; reaching the return means none of them was null.
      id = R.id.select_books_textview;
      TextView selectBooksTextview = ViewBindings.findChildViewById(rootView, id);
      if (selectBooksTextview == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout; a root of another type throws
      // ClassCastException here rather than the missing-view error.
      return new FragmentCategoriesBinding((ConstraintLayout) rootView, addToBookshelfButton,
          addToBookshelfIcon, bookresultRecyclerview, cancelButton, cancelIcon, carouselActionbar,
          carouselRecyclerview, categoryResultTextview, chooseBooksButton, chooseIcon,
          downloadButton, downloadIcon, resultChildmodeButton, resultChildmodeIcon, resultIcon,
          selectBooksActionBar, selectBooksChildmodeButton, selectBooksChildmodeIcon,
          selectBooksTextview);
    }
    // getResourceName gives the ID's full resource name, so the message identifies the view by
    // name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
