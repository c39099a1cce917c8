/*
 * Opens the guide book from the shelf menu, waits for its WebView to load the subscription's
 * guidelines URL, and clicks its links through ShadowWebView. A show link must bring up
 * BookInfoFragment for book 101 while the web page stays as loaded. An open link must start
 * ReaderActivity for book 102. Recreating the shelf must then bring the guide back on the new
 * shelf instance. The private bookInfo helper scans the shelf's fragments and is used as a wait
 * condition.
 */
package se.calbedex.polyglutt.ui.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.ShareViewTest;
import se.calbedex.polyglutt.ui.reader.ReaderActivity;
import standin.host.AppHost;
import standin.host.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GuideBookTest {

    /** The guide book from the menu: its showbook link opens book info, its openbook link the reader. */
    @Test
    public void guideLinksShowAndOpenBooks() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("teacher", 0);
        // The menu is opened with HelpPagesTest.openMenu, and its guide button is clicked with
        // ShareViewTest.click.
        ShareViewTest.click(HelpPagesTest.openMenu(shelf), R.id.guidebook_button);
        Fragment guide = shelf.getSupportFragmentManager().findFragmentByTag(BookGuideFragment.TAG);
        WebView webView = guide.getView().findViewById(R.id.webview);
        assertTrue(AppHost.waitFor(() -> ShadowWebView.finishedLoads(webView) > 0, 5000));
        // The app adds the subscription to the guidelines URL as a query parameter.
        assertTrue(ShadowWebView.url(webView).endsWith("/api/v2/help/guidelines?subscription=polyglutt-school"));

        assertTrue(ShadowWebView.click(webView, "show-101"));
        assertTrue(AppHost.waitFor(() -> bookInfo(shelf) != null, 5000));
        assertEquals(101, ((BookMetaData) bookInfo(shelf).getArguments().getSerializable("BOOK_META_DATA")).bookId);
        // One finished load means the show link was handled by the app and did not navigate the
        // WebView.
        assertEquals(1, ShadowWebView.finishedLoads(webView));

        assertTrue(ShadowWebView.click(webView, "open-102"));
        // Robolectric records the started intent instead of launching the reader, so only the
        // intent's class and extras are checked.
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        // A missing extra would read as the default 0, so 102 proves the extra was set.
        assertEquals(102, started.getIntExtra("bookId", 0));

        // turning the device while the guide shows brings the guide back on the new shelf screen
        shelf.recreate();
        AppHost.idle(500);
        boolean guideBack = false;
        for (Activity turned : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            // The OR keeps the flag true once any new shelf holds a BookGuideFragment.
            guideBack |= turned instanceof BookShelfActivity && turned != shelf && ((BookShelfActivity) turned)
                    .getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BookGuideFragment);
        }
        assertTrue(guideBack);
    }

    /**
     * Returns the first BookInfoFragment on the shelf, or null while none is added.
     */
    private static BookInfoFragment bookInfo(BookShelfActivity shelf) {
        for (Fragment fragment : shelf.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BookInfoFragment) {
                return (BookInfoFragment) fragment;
            }
        }
        return null;
    }
}
