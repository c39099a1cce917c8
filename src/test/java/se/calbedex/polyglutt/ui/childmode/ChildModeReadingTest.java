/*
 * Starts child mode for the Favorites shelf with text highlighting switched on and opens book 101
 * from the grid. It then checks that the reader gets that id, runs in child mode, shows pages and
 * reports highlighting on its seekbar.
 */
package se.calbedex.polyglutt.ui.childmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.calbedex.polyglutt.ui.childmode.ChildModeSteps.openSettingsForShelf;
import static se.calbedex.polyglutt.ui.childmode.ChildModeSteps.tap;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.reader.ILTSeekbar;
import se.calbedex.polyglutt.ui.reader.ReaderActivity;
import se.calbedex.polyglutt.ui.reader.ReaderScreens;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ChildModeReadingTest {

    @Test
    public void bookFromTheGridOpensInTheReaderWithTheChildModeSettings() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("preschool", 0);
        View settings = openSettingsForShelf(shelf, "Favorites");
        // The highlight icon is tapped once before start, and the last assertion expects the
        // reader's seekbar to have highlighting on.
        tap(settings.findViewById(R.id.child_mode_hightlight_text_icon));
        tap(settings.findViewById(R.id.start_childmode_button));
        ChildModeActivity grid = (ChildModeActivity) AppHost.next(shelf, 10000);

        RecyclerView books = grid.findViewById(R.id.bookresult_recyclerview);
        AppHost.waitFor(() -> books.getChildCount() == 2, 10000);
        // The test does not fix the grid's order, so the adapter's first book is checked and the
        // other row is tapped when it isn't 101; this takes the two child views to be in adapter
        // order.
        int position = ((ChildModeActivity.BookResultAdapter) books.getAdapter()).bookList.get(0).bookId == 101 ? 0 : 1;
        tap(books.getChildAt(position));
        ReaderActivity reader = (ReaderActivity) ReaderScreens.reader(grid);

        assertEquals(101, reader.getIntent().getIntExtra("bookId", 0));
        assertTrue(reader.childModeEnabled);
        assertFalse(ReaderScreens.shownPages(reader).isEmpty());
        assertTrue(((ILTSeekbar) reader.findViewById(R.id.seekbar)).textHighlightingEnabled());
    }
}
