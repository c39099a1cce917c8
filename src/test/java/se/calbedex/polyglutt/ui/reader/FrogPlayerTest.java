/*
 * Drives the frog player for book 104 from the bookshelf: it opens the book through the book info
 * dialog, turns pages with the next and previous buttons, and toggles the sound. A page is
 * identified by the web view's loaded URL cut down to its path after /OEBPS/. The static helpers
 * open and shown do this work and are shared with the authorization test. Each step polls the
 * simulated host until the expected page or state appears.
 */
package se.calbedex.polyglutt.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import standin.host.AppHost;
import standin.host.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FrogPlayerTest {

    @Test
    public void turnsThePubCoderPagesOfAFrogBook() throws Exception {
        Activity player = open(TestApp.openBookShelf("teacher", 0), 104);
        assertTrue(player instanceof FrogPlayerActivity);
        FrogWebView page = player.findViewById(R.id.activity_frog_player_bookview);
        assertTrue(AppHost.waitFor(() -> page.getVisibility() == View.VISIBLE, 20000));
        assertEquals("1/page.xhtml", shown(page));

        View next = player.findViewById(R.id.activity_frog_player_next_button);
        ReaderScreens.tap(next::performClick);
        assertTrue(AppHost.waitFor(() -> "2/page.xhtml".equals(shown(page)), 5000));
        ReaderScreens.tap(next::performClick);
        assertTrue(AppHost.waitFor(() -> "3/page.xhtml".equals(shown(page)), 5000));
        // Load count at page 3, so the next tap can be checked to load no further page.
        int loads = ShadowWebView.finishedLoads(page);
        ReaderScreens.tap(next::performClick);
        AppHost.idle(500);
        assertEquals(loads, ShadowWebView.finishedLoads(page));
        ReaderScreens.tap(player.findViewById(R.id.activity_frog_player_prev_button)::performClick);
        assertTrue(AppHost.waitFor(() -> "2/page.xhtml".equals(shown(page)), 5000));

        // The sound button is checked through the system music stream: the first tap mutes it and
        // the second unmutes it.
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        View sound = player.findViewById(R.id.activity_frog_player_audio_button);
        ReaderScreens.tap(sound::performClick);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        ReaderScreens.tap(sound::performClick);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    /** Taps the book on the shelf and the open button of its book info; returns the started screen. */
    static Activity open(BookShelfActivity shelf, int bookId) throws Exception {
        // onClickBookItem is called directly with the book ILTAPI holds for the id, in place of a
        // touch on the shelf item.
        ReaderScreens.tap(() -> shelf.onClickBookItem(ILTAPI.getInstance().getBookWithId(bookId)));
        // One-element array so the lambda can hand the button out; if the dialog never appears
        // within 10 s, open[0] stays null and the method reference at the tap throws
        // NullPointerException.
        View[] open = new View[1];
        AppHost.waitFor(() -> {
            Fragment info = shelf.getSupportFragmentManager().findFragmentByTag(BookInfoFragment.TAG);
            // The fragment can exist before its dialog does, so each poll checks both the type and
            // a non-null dialog.
            if (info instanceof BookInfoFragment && ((BookInfoFragment) info).getDialog() != null) {
                open[0] = ((BookInfoFragment) info).getDialog().findViewById(R.id.open_book_button);
            }
            return open[0] != null;
        }, 10000);
        ReaderScreens.tap(open[0]::performClick);
        return AppHost.next(shelf, 10000);
    }

    /** The shown page's path within the book's OEBPS folder. */
    static String shown(FrogWebView page) {
        String url = ShadowWebView.url(page);
        // Keeps what follows the marker, e.g. .../OEBPS/1/page.xhtml gives 1/page.xhtml; without
        // the marker indexOf gives -1 and the cut starts at index 6.
        return url == null ? null : url.substring(url.indexOf("/OEBPS/") + "/OEBPS/".length());
    }
}
