/*
 * Opens the assignments page from the bookshelf and checks what the submissions web view receives
 * and how its messages are handled. Clicking the page's show and open elements for a book must
 * open that book's info and start the reader with its id and the preferred languages. The test
 * then loads the same page under another host and checks that window.token stays null there.
 * Finally it reloads the original page and closes it with cancel, using ShareViewTest's helpers
 * for waiting and reading.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.calbedex.polyglutt.ui.bookshelf.ShareViewTest.click;
import static se.calbedex.polyglutt.ui.bookshelf.ShareViewTest.fragment;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.reader.ReaderActivity;
import standin.host.AppHost;
import standin.host.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SubmissionsViewTest {

    /** The assignments button opens submissions; the page gets token and profile, and its messages open book info and the reader. */
    @Test
    public void submissionsShowAndOpenBooks() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("teacher", 0);
        click(shelf.findViewById(android.R.id.content), R.id.assignments_button);
        WebView page = ShareViewTest.startedPage(shelf, SubmissionsViewFragment.TAG, R.id.submissionsViewWebView);
        JsonObject received = ShareViewTest.received(page);
        assertEquals(ILTOpenId.getInstance().getAccessToken(), received.get("token").getAsString());
        assertEquals(String.valueOf(ILTApplication.selectedUserProfile.profileId), received.get("profile").getAsString());

        // The element names end in the book's uid; showing the duck book must open book info whose
        // arguments carry its metadata, with id 102, and the language list.
        assertTrue(ShadowWebView.click(page, "show-duck-in-the-pond"));
        assertTrue(AppHost.waitFor(() -> BookTalkViewTest.shownBookInfo(shelf, null) != null, 3000));
        Fragment shown = BookTalkViewTest.shownBookInfo(shelf, null);
        assertEquals(102, ((BookMetaData) shown.getArguments().getSerializable("BOOK_META_DATA")).bookId);
        assertEquals(Arrays.asList("en", "sv"), shown.getArguments().getStringArrayList("PREFERRED_LANGUAGE_LIST"));

        assertTrue(ShadowWebView.click(page, "open-duck-in-the-pond"));
        // The reader launch is read from Robolectric's record of started intents rather than by
        // waiting for a new activity.
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(102, started.getIntExtra("bookId", 0));
        // Opening a book also sets the child-mode preferred languages to the same list the book
        // info received.
        assertEquals(Arrays.asList("en", "sv"), ILTApplication.childModePreferredLanguageList);

        // a page of another site that the view goes on to is not handed the access token
        String submissions = ShadowWebView.url(page);
        int loads = ShadowWebView.finishedLoads(page);
        page.loadUrl(submissions.replace("//localhost:", "//127.0.0.1:"));
        // The load count is taken before loading, so the wait ends only after this new page has
        // finished; the extra second lets anything the app does after a load happen before
        // window.token is read.
        assertTrue(AppHost.waitFor(() -> ShadowWebView.finishedLoads(page) > loads, 5000));
        AppHost.idle(1000);
        assertEquals("null", ShadowWebView.run(page, "window.token"));
        // Going back to the original address must make the page receive its data again before
        // cancel is clicked.
        page.loadUrl(submissions);
        assertTrue(AppHost.waitFor(() -> !"null".equals(ShadowWebView.run(page, "window.received")), 5000));

        assertTrue(ShadowWebView.click(page, "cancel"));
        assertTrue(AppHost.waitFor(() -> fragment(shelf, SubmissionsViewFragment.TAG) == null, 3000));
    }
}
