/*
 * Binds the language-selection layout: two cancel-area buttons, a clear button, a search button, a
 * divider, a frame and a recycler view. inflate creates the tree and calls bind, and bind also
 * accepts a root inflated elsewhere. All seven children must be present before the object is
 * constructed; otherwise an exception names the first one missing in lookup order.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class FragmentSelectLanguagesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cancelAreaButton1;

  @NonNull
  public final Button cancelAreaButton2;

  @NonNull
  public final Button clearButton;

  /**
   * Typed as plain View, so any view class with the divider2 ID passes the lookup without a
   * ClassCastException.
   */
  @NonNull
  public final View divider2;

  @NonNull
  public final Button searchButton;

  @NonNull
  public final ConstraintLayout selectLanguagesFrame;

  @NonNull
  public final RecyclerView selectLanguagesRecyclerview;

  /**
   * Five of the seven child parameters are Buttons or adjacent same-typed views, so bind must pass
   * them in exactly this order.
   */
  private FragmentSelectLanguagesBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button cancelAreaButton1, @NonNull Button cancelAreaButton2,
      @NonNull Button clearButton, @NonNull View divider2, @NonNull Button searchButton,
      @NonNull ConstraintLayout selectLanguagesFrame,
      @NonNull RecyclerView selectLanguagesRecyclerview) {
    this.rootView = rootView;
    this.cancelAreaButton1 = cancelAreaButton1;
    this.cancelAreaButton2 = cancelAreaButton2;
    this.clearButton = clearButton;
    this.divider2 = divider2;
    this.searchButton = searchButton;
    this.selectLanguagesFrame = selectLanguagesFrame;
    this.selectLanguagesRecyclerview = selectLanguagesRecyclerview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectLanguagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectLanguagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the root so bind searches inside it. Attaching, when asked
    // for, happens on the next lines and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_select_languages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectLanguagesBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so the throw after the block can report which one
    // returned null.
    int id;
    missingId: {
      // For example, if cancel_area_button1 exists but cancel_area_button2 does not, the break
      // leaves id at cancel_area_button2 and that ID appears in the message.
      id = R.id.cancel_area_button1;
      Button cancelAreaButton1 = ViewBindings.findChildViewById(rootView, id);
      if (cancelAreaButton1 == null) {
        break missingId;
      }

      id = R.id.cancel_area_button2;
      Button cancelAreaButton2 = ViewBindings.findChildViewById(rootView, id);
      if (cancelAreaButton2 == null) {
        break missingId;
      }

      id = R.id.clear_button;
      Button clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.search_button;
      Button searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.select_languages_frame;
      ConstraintLayout selectLanguagesFrame = ViewBindings.findChildViewById(rootView, id);
      if (selectLanguagesFrame == null) {
        break missingId;
      }

      id = R.id.select_languages_recyclerview;
      RecyclerView selectLanguagesRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (selectLanguagesRecyclerview == null) {
        break missingId;
      }

      // Runs only after all seven lookups succeed. The cast also requires the root to be a
      // ConstraintLayout.
      return new FragmentSelectLanguagesBinding((ConstraintLayout) rootView, cancelAreaButton1,
          cancelAreaButton2, clearButton, divider2, searchButton, selectLanguagesFrame,
          selectLanguagesRecyclerview);
    }
    // Converts the failing integer ID to its resource name; an unresolvable ID throws
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
