/*
 * Binds the fragment_book_shelf layout, whose root is a FrameLayout, to a holder with one required
 * RecyclerView, which bind looks up and both inflate overloads reach through bind.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class FragmentBookShelfBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView bookshelvesRecyclerview;

  private FragmentBookShelfBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView bookshelvesRecyclerview) {
    this.rootView = rootView;
    this.bookshelvesRecyclerview = bookshelvesRecyclerview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBookShelfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout root, not parent; any attach
    // happens on the next line.
    View root = inflater.inflate(R.layout.fragment_book_shelf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBookShelfBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception.
    int id;
    missingId: {
      // The only required view; if it is missing, id still holds this ID for the error message
      // below.
      id = R.id.bookshelves_recyclerview;
      RecyclerView bookshelvesRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (bookshelvesRecyclerview == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException before any binding
      // is returned.
      return new FragmentBookShelfBinding((FrameLayout) rootView, bookshelvesRecyclerview);
    }
    // For example, a root without bookshelves_recyclerview gives a message ending in
    // id/bookshelves_recyclerview.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
