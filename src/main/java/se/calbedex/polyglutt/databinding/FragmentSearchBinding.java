/*
 * Bundles the twenty-one child views of the search screen into one object: its two recycler views,
 * three ConstraintLayout groups, buttons, icons and text views. inflate builds the view tree and
 * passes the root to bind, and bind can also be called on a root inflated elsewhere. bind looks up
 * every child in a fixed order and builds the binding only after the last one is found. If any
 * child is absent, no binding is built and an exception names that child's ID. Callers then work
 * through the public final fields, whose references stay fixed for the binding's lifetime.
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

public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button addToBookshelfButton;

  @NonNull
  public final ImageView addToBookshelfIcon;

  /**
   * Both RecyclerView fields are only located here; a caller gives each its adapter and layout
   * manager after binding.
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

  /**
   * liveSearchFrame, resultActionbar and selectBooksActionBar are ConstraintLayouts nested below
   * the root, and their own children are exposed through separate fields on this binding.
   */
  @NonNull
  public final ConstraintLayout liveSearchFrame;

  @NonNull
  public final RecyclerView liveSearchRecyclerview;

  @NonNull
  public final ConstraintLayout resultActionbar;

  @NonNull
  public final Button resultChildmodeButton;

  @NonNull
  public final ImageView resultChildmodeIcon;

  @NonNull
  public final ImageView resultIcon;

  @NonNull
  public final TextView resultTextview;

  @NonNull
  public final ConstraintLayout selectBooksActionBar;

  @NonNull
  public final Button selectBooksChildmodeButton;

  @NonNull
  public final ImageView selectBooksChildmodeIcon;

  @NonNull
  public final TextView selectBooksTextview;

  /**
   * Private, so instances exist only after bind's checks pass. The long runs of same-typed
   * parameters, such as Button, ImageView, Button, ImageView, mean that a misordered argument
   * compiles but binds a field to the wrong view.
   */
  private FragmentSearchBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button addToBookshelfButton, @NonNull ImageView addToBookshelfIcon,
      @NonNull RecyclerView bookresultRecyclerview, @NonNull Button cancelAreaButton,
      @NonNull Button cancelButton, @NonNull ImageView cancelIcon,
      @NonNull Button chooseBooksButton, @NonNull ImageView chooseIcon,
      @NonNull Button downloadButton, @NonNull ImageView downloadIcon,
      @NonNull ConstraintLayout liveSearchFrame, @NonNull RecyclerView liveSearchRecyclerview,
      @NonNull ConstraintLayout resultActionbar, @NonNull Button resultChildmodeButton,
      @NonNull ImageView resultChildmodeIcon, @NonNull ImageView resultIcon,
      @NonNull TextView resultTextview, @NonNull ConstraintLayout selectBooksActionBar,
      @NonNull Button selectBooksChildmodeButton, @NonNull ImageView selectBooksChildmodeIcon,
      @NonNull TextView selectBooksTextview) {
    this.rootView = rootView;
    this.addToBookshelfButton = addToBookshelfButton;
    this.addToBookshelfIcon = addToBookshelfIcon;
    this.bookresultRecyclerview = bookresultRecyclerview;
    this.cancelAreaButton = cancelAreaButton;
    this.cancelButton = cancelButton;
    this.cancelIcon = cancelIcon;
    this.chooseBooksButton = chooseBooksButton;
    this.chooseIcon = chooseIcon;
    this.downloadButton = downloadButton;
    this.downloadIcon = downloadIcon;
    this.liveSearchFrame = liveSearchFrame;
    this.liveSearchRecyclerview = liveSearchRecyclerview;
    this.resultActionbar = resultActionbar;
    this.resultChildmodeButton = resultChildmodeButton;
    this.resultChildmodeIcon = resultChildmodeIcon;
    this.resultIcon = resultIcon;
    this.resultTextview = resultTextview;
    this.selectBooksActionBar = selectBooksActionBar;
    this.selectBooksChildmodeButton = selectBooksChildmodeButton;
    this.selectBooksChildmodeIcon = selectBooksChildmodeIcon;
    this.selectBooksTextview = selectBooksTextview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller becomes responsible for placing
    // the returned root in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the root, not parent, is what gets searched. parent is still
    // passed so it can supply LayoutParams that match its own layout type.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    // addView runs only after inflation finishes. A true flag with a null parent fails on this
    // call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // Keeps the ID of the latest lookup attempt, so after a break it still names the one that came
    // back null.
    int id;
    // The labeled block is left either by the return at its end or by a break, and a break always
    // falls through to the throw.
    missingId: {
      // Lookups run in a fixed order. For example, if the first two succeed and
      // bookresult_recyclerview is absent, the exception names bookresult_recyclerview and nothing
      // later is checked.
      id = R.id.add_to_bookshelf_button;
      // The result is assigned to a declared type, so a view with this ID but another class throws
      // ClassCastException instead of reaching the null check.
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

      // A child found inside liveSearchFrame still counts, because the lookup is not limited to
      // direct children of the root.
      id = R.id.live_search_frame;
      ConstraintLayout liveSearchFrame = ViewBindings.findChildViewById(rootView, id);
      if (liveSearchFrame == null) {
        break missingId;
      }

      id = R.id.live_search_recyclerview;
      RecyclerView liveSearchRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (liveSearchRecyclerview == null) {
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

      id = R.id.select_books_textview;
      TextView selectBooksTextview = ViewBindings.findChildViewById(rootView, id);
      if (selectBooksTextview == null) {
        break missingId;
      }

      // All twenty-one references are non-null at this point, which keeps the @NonNull annotations
      // on the fields true.
      return new FragmentSearchBinding((ConstraintLayout) rootView, addToBookshelfButton,
          addToBookshelfIcon, bookresultRecyclerview, cancelAreaButton, cancelButton, cancelIcon,
          chooseBooksButton, chooseIcon, downloadButton, downloadIcon, liveSearchFrame,
          liveSearchRecyclerview, resultActionbar, resultChildmodeButton, resultChildmodeIcon,
          resultIcon, resultTextview, selectBooksActionBar, selectBooksChildmodeButton,
          selectBooksChildmodeIcon, selectBooksTextview);
    }
    // The NullPointerException carries the resolved resource name, such as the entry for
    // select_books_textview, rather than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
