/*
 * Checks that a book without additional content hides the assignment button, and that one with it
 * shows the button for a teacher profile. Tapping it opens a web page, and the test checks the
 * token, profile id and book id it receives. Clicking "done" in the page must remove the fragment.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static se.calbedex.polyglutt.ui.bookshelf.ShareViewTest.click;
import static se.calbedex.polyglutt.ui.bookshelf.ShareViewTest.fragment;

import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import standin.host.AppHost;
import standin.host.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdditionalBookContentTest {

    /** A school employee gets the additional content of a book that has it; the page gets token and book id. */
    @Test
    public void additionalContentForEmployee() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("teacher", 0);
        BookInfoFragment without = ShareViewTest.openBookInfo(shelf, "fox-at-night");
        assertNotEquals(View.VISIBLE, without.getView().findViewById(R.id.assignment_button).getVisibility());
        without.dismiss();

        BookInfoFragment info = ShareViewTest.openBookInfo(shelf, "duck-in-the-pond");
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.assignment_button).getVisibility());
        click(info.getView(), R.id.assignment_button);
        // Finds the page's WebView by fragment tag and view id.
        WebView page = ShareViewTest.startedPage(shelf, AdditionalBookContentFragment.TAG, R.id.additionalBookContentWebView);
        // Gives back the JSON the page was handed.
        JsonObject received = ShareViewTest.received(page);
        assertEquals(ILTOpenId.getInstance().getAccessToken(), received.get("token").getAsString());
        // The profile is sent as a string of the selected profile's numeric id.
        assertEquals(String.valueOf(ILTApplication.selectedUserProfile.profileId), received.get("profile").getAsString());
        // "102" is the id the page gets for "duck-in-the-pond".
        assertEquals("102", received.get("book").getAsString());

        // ShadowWebView.click returns true when the page has a "done" element to click. The page
        // closing must then remove the fragment within 3 s.
        assertTrue(ShadowWebView.click(page, "done"));
        assertTrue(AppHost.waitFor(() -> fragment(shelf, AdditionalBookContentFragment.TAG) == null, 3000));
    }
}
