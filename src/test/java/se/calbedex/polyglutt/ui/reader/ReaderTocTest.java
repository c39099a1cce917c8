/*
 * Opens a book in the reader from its book info, taps the contents button and reads the entries
 * that the TOCFragment dialog lists in its RecyclerView. The first test picks an entry and then
 * checks which pages the reader shows, sending the reader to the background and back while the
 * dialog is still closing. The second test turns to the next spread in landscape before it opens
 * the contents. Each tap goes through ReaderScreens.tap, which waits out the app's double-tap
 * guard so that the taps are not dropped.
 */
package se.calbedex.polyglutt.ui.reader;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ReaderTocTest {

    @Test
    public void choosingAnEntryOfTheNavDocumentGoesToItsPage() throws Exception {
        // Book 102 is opened from the first profile (index 0) of the teacher's shelf.
        Activity reader = ReaderScreens.openFromBookInfo(TestApp.openBookShelf("teacher", 0), 102);
        ReaderScreens.tap(reader.findViewById(R.id.toc_button)::performClick);
        // The dialog is looked up by its tag straight after the tap, so it must already be added
        // when the tap's short idle ends.
        DialogFragment toc = (DialogFragment) ((FragmentActivity) reader).getSupportFragmentManager().findFragmentByTag(TOCFragment.TAG);
        RecyclerView list = toc.getDialog().findViewById(R.id.toc_recyclerview);
        // Waits until all four entries are bound; reading the rows any earlier could return fewer
        // texts.
        AppHost.waitFor(() -> list.getChildCount() == 4, 5000);
        List<String> entries = new ArrayList<>();
        for (String line : AppHost.visibleTexts(list)) {
            entries.add(line);
        }
        assertEquals("[The duck, The frog, Together, Good night]", entries.toString());

        // Child 2 is the third row, "Together".
        ReaderScreens.tap(list.getChildAt(2)::performClick);
        // going to the background before the contents close doesn't crash the reader
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pause and stop come before the dialog has closed; restart, start and resume then follow
        // in the order the system calls them when the screen comes back.
        system.callActivityOnPause(reader);
        system.callActivityOnStop(reader);
        AppHost.idle(500);
        system.callActivityOnRestart(reader);
        system.callActivityOnStart(reader);
        system.callActivityOnResume(reader);
        // The dialog is removed from the reader only after the reader has resumed.
        AppHost.waitFor(() -> !toc.isAdded(), 5000);
        AppHost.idle(500);
        // The spread shows pages 2n and 2n+1, so pages 2 and 3 mean index n = 1, and the chosen
        // chapter's text is on page 3.
        assertEquals("[page 2: A frog jumps in., page 3: They swim together.]", ReaderScreens.describe(reader).toString());
    }

    /** Contents on a spread whose left page is blank (book 101 in landscape) lists the chapters. */
    @Test
    @Config(qualifiers = "land")
    public void contentsOnASpreadWithABlankPageListsTheChapters() throws Exception {
        Activity reader = ReaderScreens.openFromBookInfo(TestApp.openBookShelf("teacher", 0), 101);
        // A key-up of D-pad right moves the reader on from its first spread.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The idle lets the page turn finish before contents is tapped.
        AppHost.idle(500);
        ReaderScreens.tap(reader.findViewById(R.id.toc_button)::performClick);
        DialogFragment toc = (DialogFragment) ((FragmentActivity) reader).getSupportFragmentManager().findFragmentByTag(TOCFragment.TAG);
        RecyclerView list = toc.getDialog().findViewById(R.id.toc_recyclerview);
        AppHost.waitFor(() -> list.getChildCount() == 4, 5000);
        assertEquals("[Räven om natten, Månen, Ugglan, Slut]", AppHost.visibleTexts(list).toString());
    }
}
