package se.calbedex.polyglutt.ui.childmode;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookinfo.BookCollectionFragment;
import standin.host.AppHost;

/** Steps shared by the child-mode tests. */
final class ChildModeSteps {

    private ChildModeSteps() {
    }

    /** Taps the view once the app's double-tap guard (600 ms of wall-clock time) has passed. */
    static void tap(View view) throws InterruptedException {
        TestApp.tap(view);
    }

    /** Waits for the fragment with the tag to show its view, and returns that view. */
    static View shown(FragmentActivity activity, String tag) throws InterruptedException {
        assertTrue(tag, AppHost.waitFor(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.getView() != null;
        }, 10000));
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Waits for the shelf with the name on the bookshelf and returns its row. */
    static View shelfRow(FragmentActivity shelf, String name) throws InterruptedException {
        RecyclerView shelves = shelf.findViewById(R.id.bookshelves_recyclerview);
        View[] row = new View[1];
        assertTrue(name, AppHost.waitFor(() -> {
            for (int i = 0; i < shelves.getChildCount(); i++) {
                TextView title = shelves.getChildAt(i).findViewById(R.id.shelf_category_textview);
                if (title != null && name.contentEquals(title.getText())) {
                    row[0] = shelves.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 10000));
        return row[0];
    }

    /** Opens the child-mode settings of a shelf's books with the shelf's "show all" and child-mode buttons. */
    static View openSettingsForShelf(FragmentActivity shelf, String name) throws InterruptedException {
        tap(shelfRow(shelf, name).findViewById(R.id.show_all_button));
        tap(shown(shelf, BookCollectionFragment.TAG).findViewById(R.id.result_childmode_button));
        return shown(shelf, ChildModeSettingsFragment.TAG);
    }
}
