/*
 * Checks that a book downloaded while online still opens after the server stops and the network is
 * marked inactive. The test downloads book 102 and waits until the download manager reports it
 * downloaded and no longer downloading. It then clears the unpacked cache for that uid, so the
 * reader has to work from the downloaded .epub alone.
 */
package se.calbedex.polyglutt.ui.reader;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.Epub3Cache;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ReaderOfflineTest {

    @Test
    public void downloadedBookOpensOfflineFromItsUnzippedCopy() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("teacher", 0);
        Dialog info = ReaderScreens.bookInfo(shelf, 102);
        ReaderScreens.tap(info.findViewById(R.id.download_button)::performClick);
        Epub3DownloadManager downloads = Epub3DownloadManager.getInstance(shelf);
        AppHost.waitFor(() -> downloads.bookEpubIsDownloaded("duck-in-the-pond") && !downloads.bookIsDownloading("duck-in-the-pond"), 20000);
        ReaderScreens.tap(info.findViewById(R.id.back_button)::performClick);

        // offline, with only the downloaded .epub left
        TestApp.server().stop();
        ConnectivityManager network = (ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(network).setDefaultNetworkActive(false);
        // Clearing makes the reader unpack the .epub again instead of reusing an earlier unpacked
        // copy.
        Epub3Cache.getInstance(shelf).clearEpubCacheForBookUid("duck-in-the-pond");

        Activity reader = ReaderScreens.openFromBookInfo(shelf, 102);
        assertEquals("[page 1: A little duck swims. The water is cold.]", ReaderScreens.describe(reader).toString());
    }
}
