/*
 * Checks that the frog player holds back its first page while the ILTOpenId singleton reports a
 * running authorization, and loads it once that flag is cleared. The flag is set before book 104
 * is opened, the host idles for a second with nothing shown, then the flag is cleared and the test
 * waits up to 20 s for the page view to become visible.
 */
package se.calbedex.polyglutt.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class FrogPlayerAuthorizationTest {

    @Test
    public void waitsForARunningAuthorizationThenOpensTheBook() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("teacher", 0);
        ILTOpenId.getInstance().isAuthorizing = true;
        Activity player = FrogPlayerTest.open(shelf, 104);
        FrogWebView page = player.findViewById(R.id.activity_frog_player_bookview);
        AppHost.idle(1000);
        // shown gives null here because the web view has no URL yet, so no page was loaded during
        // the authorization.
        assertNull(FrogPlayerTest.shown(page));

        ILTOpenId.getInstance().isAuthorizing = false;
        assertTrue(AppHost.waitFor(() -> page.getVisibility() == View.VISIBLE, 20000));
        assertEquals("1/page.xhtml", FrogPlayerTest.shown(page));
    }
}
