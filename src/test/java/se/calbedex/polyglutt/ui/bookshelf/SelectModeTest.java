/*
 * Drives the bookshelf's select mode from start to finish. The test waits for four shelves, picks
 * covers from two different shelves and saves them onto one shelf through the add-to-shelf dialog.
 * It then removes one of them in that shelf's grid and checks the shelf list after the screen is
 * resumed. Every tap goes through Shelves, which waits out the double-tap guard before pressing.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookinfo.BookCollectionFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SelectModeTest {

    @Test
    public void chosenBooksGoOntoAShelfAndComeOffItInTheGrid() throws Exception {
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        BookShelfFragment shelves = Shelves.shown(activity);
        // The shelf names stay empty until the adapter is set, so the test polls for up to 20 s
        // until all four are loaded before touching any cover.
        AppHost.waitFor(() -> Shelves.names(shelves).size() == 4, 20000);

        // Two books chosen on the shelves go onto "Reading this week".
        Shelves.tap(activity.findViewById(R.id.choose_books_button));
        // The choose button switches the shelves into select mode, and the action bar turning
        // visible is the sign of that.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_books_action_bar).getVisibility());
        Shelves.tapCover(shelves, "New books", 0);
        Shelves.tapCover(shelves, "Read aloud", 1);
        assertEquals("Choose books: - 2 books selected",
                ((TextView) activity.findViewById(R.id.select_books_textview)).getText().toString());
        Shelves.tap(activity.findViewById(R.id.add_to_bookshelf_button));
        AddToShelfFragment add = Shelves.dialog(activity, AddToShelfFragment.class);
        Shelves.tap(Shelves.rowWithText(add.getView().findViewById(R.id.shelves_recyclerview), "Reading this week"));
        Shelves.tap(add.getView().findViewById(R.id.save_button));
        // Four is the size the shelf is expected to reach once both chosen books are on it; the
        // wait reads the adapter's shelf list, not the laid-out views.
        AppHost.waitFor(() -> Shelves.shelf(shelves, "Reading this week").books.size() == 4, 20000);
        // Saving ends select mode, so the action bar is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.select_books_action_bar).getVisibility());

        // The first of them comes off again in the shelf's grid, and stays off.
        Shelves.tap(Shelves.row(shelves, "Reading this week").showAllButton);
        BookCollectionFragment grid = Shelves.dialog(activity, BookCollectionFragment.class);
        Shelves.tap(grid.getView().findViewById(R.id.choose_books_button));
        RecyclerView items = grid.getView().findViewById(R.id.bookresult_recyclerview);
        // The grid's rows are bound after the dialog shows; waiting for four children keeps
        // getChildAt(0) below from returning null.
        AppHost.waitFor(() -> items.getChildCount() == 4, 20000);
        Shelves.tap(items.getChildAt(0));
        Shelves.tap(grid.getView().findViewById(R.id.remove_from_bookshelf_button));
        // The adapter's count is polled rather than the children, since a RecyclerView can keep a
        // removed row's view on screen while it animates out.
        AppHost.waitFor(() -> items.getAdapter().getItemCount() == 3, 20000);
        // Pausing and resuming the activity mimics the user coming back to the screen, after which
        // the shelf list itself is expected to drop to three books.
        Shelves.comeBack(activity);
        AppHost.waitFor(() -> Shelves.shelf(shelves, "Reading this week").books.size() == 3, 20000);
        // Checking the new first title shows which book left the shelf, not only that one did.
        assertEquals("The Fox and the Owl", Shelves.shelf(shelves, "Reading this week").books.get(0).title);
    }
}
