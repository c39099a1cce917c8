/*
 * Checks where "Last read" goes when the shelves begin with a "News" shelf. The test signs in with
 * the "multi" account, picks the third of three subscriptions and then the first profile. After
 * the first book from "News" is read, the first two shelves must be "News" then "Last read". After
 * the second read, "Last read" must hold two books in the asserted order. The read helper does
 * each reading round trip.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LastReadAfterNewsTest {

    @Test
    public void eachBookJustReadJoinsLastReadBelowTheNews() throws Exception {
        // "Language class" of the lite subscription has a news shelf; the history goes right after it.
        Activity select = TestApp.signIn("multi");
        RecyclerView subscriptions = select.findViewById(R.id.subscription_recycler_view);
        // The account must offer exactly three subscriptions before the third one is picked.
        AppHost.waitFor(() -> subscriptions.getAdapter().getItemCount() == 3, 20000);
        // Scrolling alone does not lay the row out; after idling, findViewByPosition can return
        // the view for position 2 instead of null.
        subscriptions.scrollToPosition(2);
        AppHost.idle(100);
        Shelves.tap(subscriptions.getLayoutManager().findViewByPosition(2));
        Activity profiles = AppHost.next(select, 20000);
        RecyclerView profileList = profiles.findViewById(R.id.profile_recycler_view);
        AppHost.waitFor(() -> profileList.getChildCount() > 0, 20000);
        Shelves.tap(profileList.getChildAt(0));
        BookShelfActivity activity = (BookShelfActivity) AppHost.next(profiles, 20000);
        BookShelfFragment shelves = Shelves.shown(activity);
        AppHost.waitFor(() -> Shelves.names(shelves).contains("News"), 20000);

        read(activity, shelves, 0);
        AppHost.waitFor(() -> Shelves.names(shelves).contains("Last read"), 20000);
        // Only the first two shelves are compared; any shelves after them are not checked.
        assertEquals(List.of("News", "Last read"), Shelves.names(shelves).subList(0, 2));
        read(activity, shelves, 1);
        // The wait is for the second book to join the shelf, raising its size from one to two.
        AppHost.waitFor(() -> Shelves.shelf(shelves, "Last read").books.size() == 2, 20000);
        List<Book> lastRead = Shelves.shelf(shelves, "Last read").books;
        assertEquals("The Fox and the Owl", lastRead.get(0).title);
        assertEquals("The Fox at Night", lastRead.get(1).title);
    }

    /** Opens the news shelf's book at this index in the reader and comes back. */
    private static void read(BookShelfActivity activity, BookShelfFragment shelves, int index) throws Exception {
        Shelves.tapCover(shelves, "News", index);
        Shelves.tap(Shelves.dialog(activity, BookInfoFragment.class).getView().findViewById(R.id.open_book_button));
        // The reader start is taken off the queue as an intent, and the test then returns to the
        // shelf without running the reader.
        Shadows.shadowOf(activity).getNextStartedActivity();
        Shelves.comeBack(activity);
    }
}
