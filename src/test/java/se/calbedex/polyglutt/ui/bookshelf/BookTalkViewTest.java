/*
 * Checks the book-talk web page opened from a book's info view. The test signs in as "teacher",
 * opens the info view for "fox-at-night" and taps its book-talk button. It then checks the page's
 * URL and the token and profile the page received. Clicks on elements inside the page then act as
 * the page's messages: one opens a second info view, one starts the reader, and one closes the
 * page. shownBookInfo tells the newly shown info fragment apart from the one that opened the page.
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
import java.util.List;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.ui.reader.ReaderActivity;
import standin.host.AppHost;
import standin.host.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BookTalkViewTest {

    /** The book talk page gets token and profile; its showbook and openbook messages open book info and the reader in the page's languages. */
    @Test
    public void bookTalkShowsAndOpensBooks() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("teacher", 0);
        BookInfoFragment info = ShareViewTest.openBookInfo(shelf, "fox-at-night");
        click(info.getView(), R.id.book_talk_button);
        WebView page = ShareViewTest.startedPage(shelf, BookTalkViewFragment.TAG, R.id.booktalkViewWebView);
        // The query carries the same book id string that was used to open the info view.
        assertTrue(ShadowWebView.url(page).endsWith("/web/booktalk?bookIdQuery=fox-at-night"));
        JsonObject received = ShareViewTest.received(page);
        // The page must receive the app's current access token and the selected profile's id as a
        // string, so both values are compared as strings.
        assertEquals(ILTOpenId.getInstance().getAccessToken(), received.get("token").getAsString());
        assertEquals(String.valueOf(ILTApplication.selectedUserProfile.profileId), received.get("profile").getAsString());

        // List equality compares order, so the page's languages must arrive as sv, en, de in that
        // order, both in the info arguments and in the child-mode list.
        List<String> languages = Arrays.asList("sv", "en", "de");
        assertTrue(ShadowWebView.click(page, "show-fox-at-night"));
        // The second info view appears asynchronously, so the test waits up to 3000 ms.
        // shownBookInfo skips `info`, so a non-null result can only be a newly added fragment.
        assertTrue(AppHost.waitFor(() -> shownBookInfo(shelf, info) != null, 3000));
        Fragment shown = shownBookInfo(shelf, info);
        // The same numeric id, 101, is expected both here in the info's BookMetaData argument and
        // later in the reader intent's "bookId" extra.
        assertEquals(101, ((BookMetaData) shown.getArguments().getSerializable("BOOK_META_DATA")).bookId);
        assertEquals(languages, shown.getArguments().getStringArrayList("PREFERRED_LANGUAGE_LIST"));

        assertTrue(ShadowWebView.click(page, "open-fox-at-night"));
        // Under Robolectric the reader is not launched; the started intent is captured and read
        // back here.
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(101, started.getIntExtra("bookId", 0));
        assertEquals(languages, ILTApplication.childModePreferredLanguageList);

        assertTrue(ShadowWebView.click(page, "done"));
        // "done" must remove the page's fragment; a lookup by its tag returns null once it is
        // gone.
        assertTrue(AppHost.waitFor(() -> fragment(shelf, BookTalkViewFragment.TAG) == null, 3000));
    }

    /**
     * Returns the first BookInfoFragment in the shelf's fragment manager that is not `other`, or
     * null if there is none. The comparison is by reference, so a second instance showing the same
     * book still counts as new.
     */
    static Fragment shownBookInfo(BookShelfActivity shelf, Fragment other) {
        for (Fragment fragment : shelf.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BookInfoFragment && fragment != other) {
                return fragment;
            }
        }
        return null;
    }
}
