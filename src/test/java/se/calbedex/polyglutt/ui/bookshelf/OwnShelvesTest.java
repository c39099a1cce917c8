/*
 * Checks adding a book to shelves from its info view. First the book goes onto an existing own
 * shelf: it is appended at the end, and the list scrolls that shelf into view. Then a new shelf is
 * created through the shelf editor with a name and an icon, holding the same book. The same info
 * view serves both additions.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.models.BookCollection;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class OwnShelvesTest {

    @Test
    public void aBookGoesOntoAnOwnShelfOrANewOneAndTheShelvesScrollToIt() throws Exception {
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        BookShelfFragment shelves = Shelves.shown(activity);
        AppHost.waitFor(() -> Shelves.names(shelves).size() == 4, 20000);

        // "Jump, Frog!" onto "Reading this week", the last shelf, below the screen.
        Shelves.tapCover(shelves, "New books", 0);
        BookInfoFragment info = Shelves.dialog(activity, BookInfoFragment.class);
        Shelves.tap(info.getView().findViewById(R.id.add_to_bookshelf_button));
        AddToShelfFragment add = Shelves.dialog(activity, AddToShelfFragment.class);
        RecyclerView choices = add.getView().findViewById(R.id.shelves_recyclerview);
        Shelves.tap(Shelves.rowWithText(choices, "Reading this week"));
        Shelves.tap(add.getView().findViewById(R.id.save_button));
        // "Reading this week" had two books; the added one goes last, at index 2.
        AppHost.waitFor(() -> Shelves.shelf(shelves, "Reading this week").books.size() == 3, 20000);
        assertEquals("Jump, Frog!", Shelves.shelf(shelves, "Reading this week").books.get(2).title);
        // The shelf scrolled to is on the screen (the filter header is the list's first row).
        RecyclerView list = shelves.bookShelvesRecyclerView;
        // With the header at adapter position 0, the four shelves take positions 1 to 4, so the
        // last shelf is at 4. A non-null holder means that row is laid out after the scroll.
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(4) != null, 20000);
        assertNotNull(list.findViewHolderForAdapterPosition(4));

        // A new shelf, named and with an icon, holding the book.
        Shelves.tap(info.getView().findViewById(R.id.add_to_bookshelf_button));
        add = Shelves.dialog(activity, AddToShelfFragment.class);
        Shelves.tap(Shelves.rowWithText(add.getView().findViewById(R.id.shelves_recyclerview), "New bookshelf"));
        ShelfEditFragment edit = Shelves.dialog(activity, ShelfEditFragment.class);
        edit.shelfNameEditText.setText("Frogs");
        // The icon button tagged "2" is picked, and the saved shelf is expected to carry the image
        // "body2".
        Shelves.tap(edit.getView().findViewWithTag("2"));
        Shelves.tap(edit.saveButton);
        AppHost.waitFor(() -> Shelves.names(shelves).contains("Frogs"), 20000);
        BookCollection frogs = Shelves.shelf(shelves, "Frogs");
        assertEquals("body2", frogs.image);
        assertEquals("Jump, Frog!", frogs.books.get(0).title);
    }
}
