/*
 * Checks bookmarks on book 101 set through the reader's bookmark button. A tap toggles the mark
 * for the current spread, a set mark survives closing and reopening, and a long press clears it
 * after a confirm dialog. The reader is first moved to spread 1 with a right-arrow key. The stored
 * bookmark list from ILTApplication is counted at the end to prove that no set bookmark is left.
 */
package se.calbedex.polyglutt.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.shared.DialogBoxFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ReaderBookmarkTest {

    @Test
    public void bookmarksAreSetClearedKeptForTheBookAndRemovedAfterConfirming() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("teacher", 0);
        Activity reader = ReaderScreens.openFromBookInfo(shelf, 101);
        ILTSeekbar seekbar = reader.findViewById(R.id.seekbar);
        View bookmark = reader.findViewById(R.id.bookmark_button);
        // A visible button is taken as the sign that the reader is ready for the key event.
        AppHost.waitFor(() -> bookmark.getVisibility() == View.VISIBLE, 20000);
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHost.idle(500);

        ReaderScreens.tap(bookmark::performClick);
        assertTrue(seekbar.isBookMarkMarked());
        ReaderScreens.tap(bookmark::performClick);
        assertFalse(seekbar.isBookMarkMarked());
        // The third tap marks again, so one bookmark is set when the reader closes.
        ReaderScreens.tap(bookmark::performClick);
        ReaderScreens.tap(reader.findViewById(R.id.close_button)::performClick);
        ReaderScreens.finished(reader);

        // opened again, the book still has its bookmark on spread 1
        Activity again = ReaderScreens.openFromBookInfo(shelf, 101);
        ILTSeekbar seekbarAgain = again.findViewById(R.id.seekbar);
        View bookmarkAgain = again.findViewById(R.id.bookmark_button);
        AppHost.waitFor(() -> bookmarkAgain.getVisibility() == View.VISIBLE, 20000);
        // The reopened reader starts before spread 1, so no mark shows until the key moves it
        // there.
        assertFalse(seekbarAgain.isBookMarkMarked());
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHost.idle(500);
        assertTrue(seekbarAgain.isBookMarkMarked());

        // a long press asks first; after OK no bookmark is left
        ReaderScreens.tap(bookmarkAgain::performLongClick);
        DialogFragment box = (DialogFragment) ((FragmentActivity) again).getSupportFragmentManager()
                .findFragmentByTag(DialogBoxFragment.TAG);
        ReaderScreens.tap(box.getDialog().findViewById(R.id.ok_button)::performClick);
        assertFalse(seekbarAgain.isBookMarkMarked());
        assertEquals(0, countSet(again));
    }

    /**
     * Counts only entries whose isState is true, so stored entries with a cleared state do not
     * count.
     */
    private static int countSet(Activity reader) {
        int set = 0;
        for (se.calbedex.polyglutt.models.BookmarkData data : se.calbedex.polyglutt.ILTApplication.getStoredBookmarks(reader, 101)) {
            set += data.isState() ? 1 : 0;
        }
        return set;
    }
}
