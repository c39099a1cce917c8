/*
 * Checks that the teacher's first profile shows four named shelves, with the filter header as the
 * first row. Opening a book from its info starts ReaderActivity. When the shelves come back, a
 * "Last read" shelf holds that book.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.ui.reader.ReaderActivity;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class BookShelvesTest {

    @Test
    public void showsTheProfilesShelvesTheFilterHeaderAndTheBookJustRead() throws Exception {
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        BookShelfFragment fragment = Shelves.shown(activity);
        AppHost.waitFor(() -> Shelves.names(fragment).size() == 4, 20000);
        assertEquals(Arrays.asList("Favorites", "New books", "Read aloud", "Reading this week"), Shelves.names(fragment));
        // The first child of the shelves list must be the header carrying the user-defined filter
        // button.
        assertNotNull(fragment.bookShelvesRecyclerView.getChildAt(0).findViewById(R.id.filterheader_userdefined_button));

        // A book opened from its info becomes the reading history, shown when the shelves come back.
        Shelves.tapCover(fragment, "Favorites", 0);
        BookInfoFragment info = (BookInfoFragment) activity.getSupportFragmentManager().findFragmentByTag(BookInfoFragment.TAG);
        View open = info.getView().findViewById(R.id.open_book_button);
        Shelves.tap(open);
        // Robolectric records the started intent instead of running the reader, so only the target
        // class name is checked.
        assertEquals(ReaderActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Returning to the shelf activity reloads the shelves, which now include the reading
        // history.
        Shelves.comeBack(activity);
        AppHost.waitFor(() -> Shelves.names(fragment).contains("Last read"), 20000);
        assertEquals("The Fox at Night", Shelves.shelf(fragment, "Last read").books.get(0).title);
    }
}
