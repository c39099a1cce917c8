/*
 * Checks the bookshelf menu. Three link buttons start browser VIEW intents whose URLs are the test
 * server's base URL plus a path. A book downloaded from its info view then appears in the
 * "Downloaded books" collection. The settings page deletes the downloads and clears the book
 * cache, each after a confirmation dialog. openMenu opens the menu afresh, because earlier steps
 * close it. viewedUrl taps a link and returns the URL that the captured intent views.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.Epub3Cache;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.ui.bookinfo.BookCollectionFragment;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.ui.shared.DialogBoxFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void linksOpenTheBrowserAndDownloadsAreShownAndDeletedAndTheCacheCleared() throws Exception {
        // Expected link URLs are built from the running test server's base URL, so they do not
        // depend on a fixed host.
        String base = TestApp.server().baseUrl();
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        BookShelfFragment shelves = Shelves.shown(activity);
        AppHost.waitFor(() -> Shelves.names(shelves).size() == 4, 20000);

        MenuFragment menu = openMenu(activity);
        // One menu instance serves all three links; the cancel area closes it afterwards.
        assertEquals(base + "/web/manage-users", viewedUrl(activity, menu, R.id.manage_users_button));
        assertEquals(base + "/web/competition", viewedUrl(activity, menu, R.id.reading_competition_button));
        assertEquals(base + "/web/feedback", viewedUrl(activity, menu, R.id.feedback_button));
        Shelves.tap(menu.getView().findViewById(R.id.cancel_area_button));

        // A downloaded book is on the downloaded-books shelf.
        Shelves.tapCover(shelves, "Favorites", 0);
        BookInfoFragment info = Shelves.dialog(activity, BookInfoFragment.class);
        Shelves.tap(info.getView().findViewById(R.id.download_button));
        Epub3DownloadManager downloads = Epub3DownloadManager.getInstance(activity);
        // Exactly one downloaded book must be registered before the menu is opened again.
        AppHost.waitFor(() -> downloads.getDownloadedBooks().size() == 1, 20000);
        Shelves.tap(info.getView().findViewById(R.id.back_button));
        menu = openMenu(activity);
        Shelves.tap(menu.getView().findViewById(R.id.show_downloaded_button));
        BookCollectionFragment downloaded = Shelves.dialog(activity, BookCollectionFragment.class);
        // The collection's title and its first book identify it as the downloads view.
        assertEquals("Downloaded books", ((TextView) downloaded.getView().findViewById(R.id.result_textview)).getText().toString());
        assertEquals("The Fox at Night", downloaded.bookList.get(0).title);
        Shelves.tap(downloaded.getView().findViewById(R.id.back_button));

        // Deleting the downloads and clearing the cache, each after confirming.
        menu = openMenu(activity);
        Shelves.tap(menu.getView().findViewById(R.id.setting_button));
        View delete = menu.getView().findViewById(R.id.delete_downloaded_books_button);
        // The delete button is enabled while there is one download, and it must be disabled once
        // the list is empty.
        assertTrue(delete.isEnabled());
        Shelves.tap(delete);
        Shelves.tap(Shelves.dialog(activity, DialogBoxFragment.class).getView().findViewById(R.id.ok_button));
        // This is checked right after the OK tap, with no wait, so the deletion must already be
        // done when the tap returns.
        assertEquals(0, downloads.getDownloadedBooks().size());
        assertFalse(delete.isEnabled());
        Shelves.tap(menu.getView().findViewById(R.id.clear_cache_button));
        Shelves.tap(Shelves.dialog(activity, DialogBoxFragment.class).getView().findViewById(R.id.ok_button));
        // The cache is checked the same way, right after confirming.
        assertFalse(Epub3Cache.getInstance(activity).hasCachedContent());
    }

    private static MenuFragment openMenu(BookShelfActivity activity) throws Exception {
        Shelves.tap(activity.findViewById(R.id.menu_button));
        return Shelves.dialog(activity, MenuFragment.class);
    }

    /** Taps a link of the menu and returns the URL that the started browser intent views. */
    private static String viewedUrl(BookShelfActivity activity, MenuFragment menu, int buttonId) throws Exception {
        Shelves.tap(menu.getView().findViewById(buttonId));
        // The browser is not launched; the intent is captured, and its action must be ACTION_VIEW
        // before its data string is returned.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
