/*
 * Downloads "fox-at-night" from its info screen and checks that it is unzipped into epubCache and
 * that the downloaded icons show in the info and on the shelf. A second tap on the same button
 * removes it. It then downloads "duck-in-the-pond" in select mode and removes all downloads
 * through the menu's confirmation dialog. The downloadIcon helper reads the icon of a book's item
 * on the shelf screen.
 */
package se.calbedex.polyglutt.ui.bookinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.calbedex.polyglutt.ui.bookshelf.ShareViewTest.bookItem;
import static se.calbedex.polyglutt.ui.bookshelf.ShareViewTest.click;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.ShareViewTest;
import se.calbedex.polyglutt.ui.shared.DialogBoxFragment;
import se.calbedex.polyglutt.ui.shared.HelpPagesTest;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DownloadBookTest {

    /** Download from book info and in select mode, unzipped, with the icons following; removal from book info and the menu. */
    @Test
    public void downloadAndRemoveBooks() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("teacher", 0);
        View screen = shelf.findViewById(android.R.id.content);
        Epub3DownloadManager downloads = Epub3DownloadManager.getInstance(shelf);
        BookInfoFragment info = ShareViewTest.openBookInfo(shelf, "fox-at-night");
        click(info.getView(), R.id.download_button);
        // Done means stored and no longer marked as downloading; a stored flag alone could come
        // before the download has finished.
        assertTrue(AppHost.waitFor(() -> downloads.bookEpubIsDownloaded("fox-at-night") && !downloads.bookIsDownloading("fox-at-night"), 10000));
        // content.opf under OEBPS shows that the epub was unpacked, not just saved.
        assertTrue(new File(shelf.getCacheDir(), "epubCache/fox-at-night/OEBPS/content.opf").exists());
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.book_downloaded_imageview).getVisibility());
        assertTrue(AppHost.waitFor(() -> downloadIcon(screen, "fox-at-night") == View.VISIBLE, 3000));

        // With the book downloaded, the same button removes it; the checks right after the tap
        // expect the removal to have already happened, with no wait.
        click(info.getView(), R.id.download_button);
        assertFalse(downloads.bookEpubIsDownloaded("fox-at-night"));
        assertTrue(downloadIcon(screen, "fox-at-night") != View.VISIBLE);
        // Closes the info so that the shelf screen's own buttons are clicked next.
        info.dismiss();

        click(screen, R.id.choose_books_button);
        click(ShareViewTest.scrollToBook(shelf, "duck-in-the-pond"), 0);
        click(screen, R.id.download_button);
        assertTrue(AppHost.waitFor(() -> downloads.bookEpubIsDownloaded("duck-in-the-pond") && downloadIcon(screen, "duck-in-the-pond") == View.VISIBLE, 10000));

        View menu = HelpPagesTest.openMenu(shelf);
        click(menu, R.id.delete_downloaded_books_button);
        // The confirmation is a DialogBoxFragment found by its TAG; its OK button triggers the
        // deletion checked below.
        DialogBoxFragment confirm = (DialogBoxFragment) shelf.getSupportFragmentManager().findFragmentByTag(DialogBoxFragment.TAG);
        click(confirm.getView(), R.id.ok_button);
        assertFalse(downloads.bookEpubIsDownloaded("duck-in-the-pond"));
        assertTrue(AppHost.waitFor(() -> downloadIcon(screen, "duck-in-the-pond") != View.VISIBLE, 3000));
    }

    /**
     * Returns -1 when the book's item is not on screen. That matches no visibility constant, so a
     * check for "not VISIBLE" also passes for an absent item.
     */
    private static int downloadIcon(View screen, String uid) {
        View item = bookItem(screen, uid);
        return item == null ? -1 : item.findViewById(R.id.icon_downloaded).getVisibility();
    }
}
