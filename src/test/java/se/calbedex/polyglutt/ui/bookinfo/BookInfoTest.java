/*
 * Signs in as the teacher and opens the info for the first Favorites book. It checks that the info
 * lists "Same series" and "Same author" shelves with one book each. It then taps "show all" on the
 * series shelf and checks the collection screen it opens. The row helper makes the RecyclerView
 * bind a row before reading its holder.
 */
package se.calbedex.polyglutt.ui.bookinfo;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfFragment;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfViewHolder;
import se.calbedex.polyglutt.ui.bookshelf.Shelves;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class BookInfoTest {

    @Test
    public void aTappedBookShowsItsInfoRelatedShelvesAndTheirWholeList() throws Exception {
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        BookShelfFragment shelves = Shelves.shown(activity);
        // The shelves first come from the cache and are then refreshed from the server, so the
        // test waits until all four are listed.
        AppHost.waitFor(() -> Shelves.names(shelves).size() == 4, 20000);

        Shelves.tapCover(shelves, "Favorites", 0);
        BookInfoFragment info = (BookInfoFragment) activity.getSupportFragmentManager().findFragmentByTag(BookInfoFragment.TAG);
        assertEquals("The Fox at Night", ((TextView) info.getView().findViewById(R.id.title_label)).getText().toString());
        RecyclerView list = info.bookInfoRecyclerView;
        // In this book's info list, positions 1 and 2 are the related shelves, as the label
        // assertions below require.
        BookShelfViewHolder series = row(list, 1);
        BookShelfViewHolder author = row(list, 2);
        assertEquals("Same series", series.shelfTextView.getText().toString());
        assertEquals("Same author", author.shelfTextView.getText().toString());
        assertEquals(1, series.shelfItemsRecyclerView.getAdapter().getItemCount());
        assertEquals(1, author.shelfItemsRecyclerView.getAdapter().getItemCount());

        Shelves.tap(series.showAllButton);
        // The collection screen is looked up by its TAG and must carry the shelf's name as its
        // heading, and only the one series book.
        BookCollectionFragment all = (BookCollectionFragment) activity.getSupportFragmentManager().findFragmentByTag(BookCollectionFragment.TAG);
        assertEquals("Same series", ((TextView) all.getView().findViewById(R.id.result_textview)).getText().toString());
        assertEquals("The Fox and the Owl", all.bookList.get(0).title);
        assertEquals(1, all.bookResultRecyclerView.getAdapter().getItemCount());
    }

    /**
     * Scrolls to the row so the RecyclerView lays it out. findViewHolderForAdapterPosition returns
     * null until then, so the helper polls for up to 20 s before casting the holder.
     */
    private static BookShelfViewHolder row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 20000);
        return (BookShelfViewHolder) list.findViewHolderForAdapterPosition(position);
    }
}
