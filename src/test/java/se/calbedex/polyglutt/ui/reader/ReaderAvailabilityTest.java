/*
 * Checks two access rules on the preschool profile's shelf. A restricted book opens as a preview,
 * and its unpacked files are deleted from the cache when the reader closes. A book whose
 * availability is set to none is refused with a fault-in-book message box in the newly started
 * activity. The box's OK button finishes that activity, and the book is left unpacked nowhere in
 * the cache.
 */
package se.calbedex.polyglutt.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ReaderAvailabilityTest {

    @Test
    public void restrictedBookIsRemovedOnCloseAndUnavailableOneRefused() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("preschool", 0);

        // 103 is restricted for the preschool subscription: it opens as a preview
        Activity reader = ReaderScreens.openFromBookInfo(shelf, 103);
        // The unpacked copy sits under the cache directory by book uid; content.opf being a file
        // proves it was there before closing.
        File book = new File(reader.getCacheDir(), "epubCache/fox-and-owl");
        assertEquals("[page 1: Ugglan flyger högt.]", ReaderScreens.describe(reader).toString());
        assertTrue(new File(book, "OEBPS/content.opf").isFile());
        ReaderScreens.tap(reader.findViewById(R.id.close_button)::performClick);
        ReaderScreens.finished(reader);
        assertFalse(book.exists());

        // a book no longer available to the user is refused with a message that closes the reader
        ILTAPI.getInstance().getBookWithId(101).availability = "none";
        ReaderScreens.tap(ReaderScreens.bookInfo(shelf, 101).findViewById(R.id.open_book_button)::performClick);
        FragmentActivity refused = (FragmentActivity) AppHost.next(shelf, 10000);
        // The box can be added after the activity has started, so the test polls for it before the
        // cast.
        AppHost.waitFor(() -> refused.getSupportFragmentManager().findFragmentByTag(MessageBoxFragment.TAG) != null, 5000);
        DialogFragment box = (DialogFragment) refused.getSupportFragmentManager().findFragmentByTag(MessageBoxFragment.TAG);
        assertEquals(refused.getString(R.string.error_fault_in_book_title),
                ((TextView) box.getDialog().findViewById(R.id.titleLabel)).getText().toString());
        ReaderScreens.tap(box.getDialog().findViewById(R.id.ok_button)::performClick);
        assertTrue(refused.isFinishing());
        assertFalse(new File(refused.getCacheDir(), "epubCache/fox-at-night/OEBPS").exists());
    }
}
