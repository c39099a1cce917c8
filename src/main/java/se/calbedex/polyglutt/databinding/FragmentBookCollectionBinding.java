/*
 * Binds the book collection layout, a FrameLayout root holding 26 child views: 11 buttons, 10
 * image views, two ConstraintLayout bars, two text views and one RecyclerView. Callers reach an
 * instance only through inflate or bind. Both inflate methods inflate the layout and pass the
 * result to bind. bind resolves every child by id in a fixed order and either returns a fully
 * populated binding or throws naming the first id it could not find. Nothing here sets listeners,
 * adapters or visibility, so the caller owns all behaviour of these views.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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
 * Adding a view here takes five matching edits: a field, a constructor parameter, its assignment,
 * a lookup block in bind, and an argument in the same position in bind's return.
 */
public final class FragmentBookCollectionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button addToBookshelfButton;

  @NonNull
  public final ImageView addToBookshelfIcon;

  @NonNull
  public final Button backButton;

  /**
   * The only RecyclerView in this binding. This class sets neither an adapter nor a layout manager
   * on it, so the caller must supply both.
   */
  @NonNull
  public final RecyclerView bookresultRecyclerview;

  @NonNull
  public final Button cancelAreaButton;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final ImageView cancelIcon;

  @NonNull
  public final Button chooseBooksButton;

  @NonNull
  public final ImageView chooseIcon;

  @NonNull
  public final Button downloadButton;

  @NonNull
  public final ImageView downloadIcon;

  @NonNull
  public final Button removeFromBookshelfButton;

  @NonNull
  public final ImageView removeFromBookshelfIcon;

  /**
   * findChildViewById returns whatever type the assignment asks for, so a view of another class
   * under result_actionbar would fail with ClassCastException at the assignment in bind, not with
   * the missing-view error.
   */
  @NonNull
  public final ConstraintLayout resultActionbar;

  @NonNull
  public final Button resultChildmodeButton;

  @NonNull
  public final ImageView resultChildmodeIcon;

  @NonNull
  public final ImageView resultIcon;

  @NonNull
  public final Button resultShareshelfButton;

  @NonNull
  public final ImageView resultShareshelfIcon;

  @NonNull
  public final TextView resultTextview;

  @NonNull
  public final ConstraintLayout selectBooksActionBar;

  @NonNull
  public final Button selectBooksChildmodeButton;

  @NonNull
  public final ImageView selectBooksChildmodeIcon;

  @NonNull
  public final Button selectBooksSharebooksButton;

  @NonNull
  public final ImageView selectBooksSharebooksIcon;

  @NonNull
  public final TextView selectBooksTextview;

  /**
   * Eleven parameters are Buttons and ten are ImageViews. Swapping two of the same type in bind's
   * return would still compile but wire the wrong view to a field, so argument order must track
   * this list exactly.
   */
  private FragmentBookCollectionBinding(@NonNull FrameLayout rootView,
      @NonNull Button addToBookshelfButton, @NonNull ImageView addToBookshelfIcon,
      @NonNull Button backButton, @NonNull RecyclerView bookresultRecyclerview,
      @NonNull Button cancelAreaButton, @NonNull Button cancelButton,
      @NonNull ImageView cancelIcon, @NonNull Button chooseBooksButton,
      @NonNull ImageView chooseIcon, @NonNull Button downloadButton,
      @NonNull ImageView downloadIcon, @NonNull Button removeFromBookshelfButton,
      @NonNull ImageView removeFromBookshelfIcon, @NonNull ConstraintLayout resultActionbar,
      @NonNull Button resultChildmodeButton, @NonNull ImageView resultChildmodeIcon,
      @NonNull ImageView resultIcon, @NonNull Button resultShareshelfButton,
      @NonNull ImageView resultShareshelfIcon, @NonNull TextView resultTextview,
      @NonNull ConstraintLayout selectBooksActionBar, @NonNull Button selectBooksChildmodeButton,
      @NonNull ImageView selectBooksChildmodeIcon, @NonNull Button selectBooksSharebooksButton,
      @NonNull ImageView selectBooksSharebooksIcon, @NonNull TextView selectBooksTextview) {
    this.rootView = rootView;
    this.addToBookshelfButton = addToBookshelfButton;
    this.addToBookshelfIcon = addToBookshelfIcon;
    this.backButton = backButton;
    this.bookresultRecyclerview = bookresultRecyclerview;
    this.cancelAreaButton = cancelAreaButton;
    this.cancelButton = cancelButton;
    this.cancelIcon = cancelIcon;
    this.chooseBooksButton = chooseBooksButton;
    this.chooseIcon = chooseIcon;
    this.downloadButton = downloadButton;
    this.downloadIcon = downloadIcon;
    this.removeFromBookshelfButton = removeFromBookshelfButton;
    this.removeFromBookshelfIcon = removeFromBookshelfIcon;
    this.resultActionbar = resultActionbar;
    this.resultChildmodeButton = resultChildmodeButton;
    this.resultChildmodeIcon = resultChildmodeIcon;
    this.resultIcon = resultIcon;
    this.resultShareshelfButton = resultShareshelfButton;
    this.resultShareshelfIcon = resultShareshelfIcon;
    this.resultTextview = resultTextview;
    this.selectBooksActionBar = selectBooksActionBar;
    this.selectBooksChildmodeButton = selectBooksChildmodeButton;
    this.selectBooksChildmodeIcon = selectBooksChildmodeIcon;
    this.selectBooksSharebooksButton = selectBooksSharebooksButton;
    this.selectBooksSharebooksIcon = selectBooksSharebooksIcon;
    this.selectBooksTextview = selectBooksTextview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout cast in bind; this is the view a fragment hands back as its content.
    return rootView;
  }

  @NonNull
  public static FragmentBookCollectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root's layout params from the layout are not resolved against a
    // container and the view is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookCollectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here. parent, when given, only supplies layout params, and
    // attaching is done explicitly below.
    View root = inflater.inflate(R.layout.fragment_book_collection, parent, false);
    if (attachToParent) {
      // Reached with a null parent only if the caller passes attachToParent true, and then it
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBookCollectionBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named in the error below.
    int id;
    // Breaking out of this block skips the return and falls through to the throw below, with id
    // still holding the failed lookup.
    missingId: {
      // Lookups run in the alphabetical order of the id names, matching the field and parameter
      // order. The first one not found stops the scan, so later missing views stay unreported
      // until it is present.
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

      id = R.id.back_button;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bookresult_recyclerview;
      RecyclerView bookresultRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (bookresultRecyclerview == null) {
        break missingId;
      }

      id = R.id.cancel_area_button;
      Button cancelAreaButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelAreaButton == null) {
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

      id = R.id.remove_from_bookshelf_button;
      Button removeFromBookshelfButton = ViewBindings.findChildViewById(rootView, id);
      if (removeFromBookshelfButton == null) {
        break missingId;
      }

      id = R.id.remove_from_bookshelf_icon;
      ImageView removeFromBookshelfIcon = ViewBindings.findChildViewById(rootView, id);
      if (removeFromBookshelfIcon == null) {
        break missingId;
      }

      id = R.id.result_actionbar;
      ConstraintLayout resultActionbar = ViewBindings.findChildViewById(rootView, id);
      if (resultActionbar == null) {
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

      id = R.id.result_shareshelf_button;
      Button resultShareshelfButton = ViewBindings.findChildViewById(rootView, id);
      if (resultShareshelfButton == null) {
        break missingId;
      }

      id = R.id.result_shareshelf_icon;
      ImageView resultShareshelfIcon = ViewBindings.findChildViewById(rootView, id);
      if (resultShareshelfIcon == null) {
        break missingId;
      }

      id = R.id.result_textview;
      TextView resultTextview = ViewBindings.findChildViewById(rootView, id);
      if (resultTextview == null) {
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

      id = R.id.select_books_sharebooks_button;
      Button selectBooksSharebooksButton = ViewBindings.findChildViewById(rootView, id);
      if (selectBooksSharebooksButton == null) {
        break missingId;
      }

      id = R.id.select_books_sharebooks_icon;
      ImageView selectBooksSharebooksIcon = ViewBindings.findChildViewById(rootView, id);
      if (selectBooksSharebooksIcon == null) {
        break missingId;
      }

      id = R.id.select_books_textview;
      TextView selectBooksTextview = ViewBindings.findChildViewById(rootView, id);
      if (selectBooksTextview == null) {
        break missingId;
      }

      // Reached only when all 26 lookups returned non-null. The FrameLayout cast still throws
      // ClassCastException if the view passed in has another type, and it does so after all the
      // lookups have succeeded.
      return new FragmentBookCollectionBinding((FrameLayout) rootView, addToBookshelfButton,
          addToBookshelfIcon, backButton, bookresultRecyclerview, cancelAreaButton, cancelButton,
          cancelIcon, chooseBooksButton, chooseIcon, downloadButton, downloadIcon,
          removeFromBookshelfButton, removeFromBookshelfIcon, resultActionbar,
          resultChildmodeButton, resultChildmodeIcon, resultIcon, resultShareshelfButton,
          resultShareshelfIcon, resultTextview, selectBooksActionBar, selectBooksChildmodeButton,
          selectBooksChildmodeIcon, selectBooksSharebooksButton, selectBooksSharebooksIcon,
          selectBooksTextview);
    }
    // getResourceName returns the full package:type/entry form, for example
    // "se.calbedex.polyglutt:id/back_button" when the back button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so a missing view propagates out of inflate as well as bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
