/*
 * Uses the heart on a book's info screen to add "Jump, Frog!" to the server-backed Favorites shelf
 * and remove it again, waiting each time for the shelf to refresh. It then taps the heart and
 * closes the info at once, and checks that the activity window does not stay flagged
 * FLAG_NOT_TOUCHABLE.
 */
package se.calbedex.polyglutt.ui.bookinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfFragment;
import se.calbedex.polyglutt.ui.bookshelf.Shelves;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void theHeartAddsAndRemovesTheBookOnTheServersFavouritesShelf() throws Exception {
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        BookShelfFragment shelves = Shelves.shown(activity);
        AppHost.waitFor(() -> Shelves.names(shelves).size() == 4, 20000);
        // Favorites starts with one book, "The Fox at Night", so the added book is expected at
        // index 1.
        assertEquals(1, Shelves.shelf(shelves, "Favorites").books.size());

        // "Jump, Frog!" from the new books.
        Shelves.tapCover(shelves, "New books", 0);
        BookInfoFragment info = (BookInfoFragment) activity.getSupportFragmentManager().findFragmentByTag(BookInfoFragment.TAG);
        Shelves.tap(info.getView().findViewById(R.id.add_to_favorites_button));
        AppHost.waitFor(() -> Shelves.shelf(shelves, "Favorites").books.size() == 2, 20000);
        assertEquals("Jump, Frog!", Shelves.shelf(shelves, "Favorites").books.get(1).title);

        Shelves.tap(info.getView().findViewById(R.id.add_to_favorites_button));
        AppHost.waitFor(() -> Shelves.shelf(shelves, "Favorites").books.size() == 1, 20000);
        assertEquals("The Fox at Night", Shelves.shelf(shelves, "Favorites").books.get(0).title);

        // closing the box before the server replies leaves the bookshelf touchable
        long start = System.currentTimeMillis();
        AppHost.waitFor(() -> System.currentTimeMillis() - start > 650, 60000);
        info.getView().findViewById(R.id.add_to_favorites_button).performClick();
        info.dismiss();
        // Runs the dismissal now instead of leaving it queued, so the window check below sees the
        // closed box.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(AppHost.waitFor(() -> (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0, 10000));
    }
}
