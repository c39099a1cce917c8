/*
 * Holds typed references to the twenty-four required child views of the fragment_book_result
 * layout and to its ConstraintLayout root, so callers reach each view through a field instead of
 * repeated ID lookups. Both inflate overloads inflate that layout and pass its root to bind, and
 * bind also accepts a view inflated by other means. bind looks up every view by ID in a fixed
 * order and builds the object only when all are present. Otherwise it throws a
 * NullPointerException naming the first absent view. After construction the references never
 * change, and getRoot returns the root view.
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
 * Implements ViewBinding, so code written against that interface can get the root view without
 * knowing this layout.
 */
public final class FragmentBookResultBinding implements ViewBinding {
  /**
   * The root is private and reached only through getRoot, while the child views are public final
   * fields.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every child field is final and non-null because bind checks each view before the constructor
   * runs, so callers may use any of them without a null check.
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
   * Private, so bind is the only way to build an instance and every instance has passed all its
   * lookups; the parameters follow the field order.
   */
  private FragmentBookResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button addToBookshelfButton, @NonNull ImageView addToBookshelfIcon,
      @NonNull RecyclerView bookresultRecyclerview, @NonNull Button cancelButton,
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
    this.bookresultRecyclerview = bookresultRecyclerview;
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

  /**
   * Narrows the ViewBinding return type to ConstraintLayout, the type bind cast the root to, so
   * callers need no cast of their own.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has nothing to build layout parameters from, so the root
   * element's layout attributes take effect only once a container later adds the view.
   */
  @NonNull
  public static FragmentBookResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can turn the root's layout attributes into matching
    // layout parameters. Attaching stays false because inflating with true would return parent
    // instead of the new root, and bind needs the layout's own root.
    View root = inflater.inflate(R.layout.fragment_book_result, parent, false);
    // Attaching by hand gives the same end state as inflating with attach set to true; parent must
    // be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run after any attach, so if a required view is missing the exception is thrown with
    // the root already added to parent.
    return bind(root);
  }

  /**
   * Requires the root to be a ConstraintLayout containing all twenty-four IDs; otherwise it throws
   * instead of returning.
   */
  @NonNull
  public static FragmentBookResultBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception.
    int id;
    // A break from this labelled block skips the return and falls through to the throw below, with
    // id still holding the ID that was not found; the block gives every lookup that single failure
    // exit.
    missingId: {
      // Lookups run in field order and stop at the first miss, so only the first missing view is
      // reported even when several are absent.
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

      // Last lookup; reaching the return below means all twenty-four lookups returned non-null.
      id = R.id.select_books_textview;
      TextView selectBooksTextview = ViewBindings.findChildViewById(rootView, id);
      if (selectBooksTextview == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a ConstraintLayout; a root of any other type
      // throws ClassCastException here instead of the missing-view error.
      return new FragmentBookResultBinding((ConstraintLayout) rootView, addToBookshelfButton,
          addToBookshelfIcon, bookresultRecyclerview, cancelButton, cancelIcon, chooseBooksButton,
          chooseIcon, downloadButton, downloadIcon, removeFromBookshelfButton,
          removeFromBookshelfIcon, resultActionbar, resultChildmodeButton, resultChildmodeIcon,
          resultIcon, resultShareshelfButton, resultShareshelfIcon, resultTextview,
          selectBooksActionBar, selectBooksChildmodeButton, selectBooksChildmodeIcon,
          selectBooksSharebooksButton, selectBooksSharebooksIcon, selectBooksTextview);
    }
    // getResourceName turns the numeric ID into its package:type/entry name. For example, if
    // result_icon were absent, the first fourteen lookups succeed, the fifteenth sets id to
    // R.id.result_icon and fails, and the message ends with id/result_icon.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing here catches the exception, so it reaches whoever called inflate or bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
