/*
 * Signs in through an openbook link with DeepLinkShowBookTest.signInWithLink and checks what the
 * shelf does with it. Book 102 is fully available and starts ReaderActivity with its bookId. For
 * the preschool user, book 103 has only restricted access, so a MessageBoxFragment appears and no
 * activity is started.
 */
package se.calbedex.polyglutt.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.reader.ReaderActivity;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkOpenBookTest {

    /** An openbook link opens a fully available book in the reader. */
    @Test
    public void openbookLinkOpensAvailableBook() throws Exception {
        String link = TestApp.server().baseUrl() + "/api/openbook?id=102";
        BookShelfActivity shelf = DeepLinkShowBookTest.signInWithLink("teacher", link);
        // Robolectric records the started intent instead of launching the reader, so its class and
        // extras can be read.
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(102, started.getIntExtra("bookId", 0));
    }

    /** A book the subscription has only restricted access to is not opened: a message says so. */
    @Test
    public void openbookLinkDoesNotOpenRestrictedBook() throws Exception {
        String link = TestApp.server().baseUrl() + "/api/openbook?id=103";
        // The preschool subscription has restricted access to book 103.
        BookShelfActivity shelf = DeepLinkShowBookTest.signInWithLink("preschool", link);
        assertTrue(AppHost.waitFor(() -> shelf.getSupportFragmentManager().findFragmentByTag(MessageBoxFragment.TAG) != null, 3000));
        // Null proves that the link started no activity, in addition to the message being shown.
        assertNull(shadowOf(shelf).getNextStartedActivity());
    }
}
