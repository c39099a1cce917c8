/*
 * Checks that removing a book from the "Last read" shelf lasts beyond a profile switch. The test
 * first reads a book from "Favorites" so that "Last read" appears. It then opens that shelf's
 * show-all grid, picks the one item and removes it. Finally it goes through menu, profile and
 * switch-profile to the profile list and back to a new shelf activity, where the shelves must
 * again number four, without "Last read".
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookinfo.BookCollectionFragment;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class HistoryRemovalTest {

    @Test
    public void aBookRemovedFromLastReadStaysRemovedAfterSwitchingProfile() throws Exception {
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        BookShelfFragment shelves = Shelves.shown(activity);
        // Four shelves before any book is read; "Last read" only appears after the reader has been
        // started.
        AppHost.waitFor(() -> Shelves.names(shelves).size() == 4, 20000);
        Shelves.tapCover(shelves, "Favorites", 0);
        Shelves.tap(Shelves.dialog(activity, BookInfoFragment.class).getView().findViewById(R.id.open_book_button));
        // The reader start is captured as an intent and taken off the queue here, before coming
        // back to the shelf.
        Shadows.shadowOf(activity).getNextStartedActivity();
        Shelves.comeBack(activity);
        AppHost.waitFor(() -> Shelves.names(shelves).contains("Last read"), 20000);

        Shelves.tap(Shelves.row(shelves, "Last read").showAllButton);
        BookCollectionFragment grid = Shelves.dialog(activity, BookCollectionFragment.class);
        Shelves.tap(grid.getView().findViewById(R.id.choose_books_button));
        RecyclerView items = grid.getView().findViewById(R.id.bookresult_recyclerview);
        // Exactly one item is expected: the single book read above. Only then is that item tapped,
        // followed by remove.
        AppHost.waitFor(() -> items.getChildCount() == 1, 20000);
        Shelves.tap(items.getChildAt(0));
        Shelves.tap(grid.getView().findViewById(R.id.remove_from_bookshelf_button));
        // An adapter count of 0 shows that the removal reached the grid's data, not just its
        // views.
        AppHost.waitFor(() -> items.getAdapter().getItemCount() == 0, 20000);
        Shelves.tap(grid.getView().findViewById(R.id.back_button));

        // Back through the profile list, which loads the history from storage.
        Shelves.tap(activity.findViewById(R.id.menu_button));
        MenuFragment menu = Shelves.dialog(activity, MenuFragment.class);
        Shelves.tap(menu.getView().findViewById(R.id.profile_button));
        Shelves.tap(menu.getView().findViewById(R.id.switch_profile_button));
        // The profile list is a separate activity; the new shelf activity is in turn reached from
        // it.
        Activity profiles = AppHost.next(activity, 20000);
        RecyclerView list = profiles.findViewById(R.id.profile_recycler_view);
        AppHost.waitFor(() -> list.getChildCount() > 0, 20000);
        Shelves.tap(list.getChildAt(0));
        BookShelfActivity again = (BookShelfActivity) AppHost.next(profiles, 20000);
        BookShelfFragment againShelves = Shelves.shown(again);
        // The wait stops at four or more shelves, so a fifth "Last read" shelf would also end it.
        // The exact count and the absence of "Last read" are then asserted.
        AppHost.waitFor(() -> Shelves.names(againShelves).size() >= 4, 20000);
        assertEquals(4, Shelves.names(againShelves).size());
        assertFalse(Shelves.names(againShelves).contains("Last read"));
    }
}
