/*
 * Asks the download manager for a uid the server does not know and waits for failedWithError. It
 * then checks that the book is not left marked as downloading and that no resources URL was kept
 * for it.
 */
package se.calbedex.polyglutt.ui.bookinfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.services.ILTResourcesUrlManager;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DownloadFailureTest {

    /** A download that cannot start leaves the book neither downloading nor with a failed lookup kept for later. */
    @Test
    public void failedDownloadIsNotLeftDownloading() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("teacher", 0);
        Epub3DownloadManager downloads = Epub3DownloadManager.getInstance(shelf);
        // AtomicBoolean, because the lambda passed to waitFor can only capture an effectively
        // final local, and the failure callback sets the value after the request has been made.
        AtomicBoolean failed = new AtomicBoolean();
        // Only failedWithError is overridden; the test relies on the Callback's other methods
        // doing nothing.
        downloads.downloadBookEpubForBookWithUid("no-such-book", new Epub3DownloadManager.Callback() {
            @Override
            public void failedWithError(Epub3DownloadManager sender, String bookUid, String errorMessage) {
                failed.set(true);
            }
        });
        assertTrue(AppHost.waitFor(failed::get, 10000));
        assertFalse(downloads.bookIsDownloading("no-such-book"));
        assertFalse(ILTResourcesUrlManager.getInstance(shelf).hasResourcesUrlForBookWithUid("no-such-book", 900));
    }
}
