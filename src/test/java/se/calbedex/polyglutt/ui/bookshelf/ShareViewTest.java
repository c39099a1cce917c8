/*
 * Checks the share page for a single book and for a whole shelf. A book's share button and a shelf
 * list's share button each open a dialog whose web view gets a JSON object with token, user,
 * profile, and either a books array or a shelf id. Reading window.received through ShadowWebView
 * shows what the app handed the page, and clicking the page's done or cancel element must close
 * the dialog. The static helpers are also used by SubmissionsViewTest for waiting on web dialogs,
 * reading what they received and clicking past the app's 600 ms guard.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.bookinfo.BookCollectionFragment;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import standin.host.AppHost;
import standin.host.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShareViewTest {

    /** Sharing a book from its info and a shelf from its list: the page gets who shares what; done and cancel close it. */
    @Test
    public void shareBookAndShelf() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("teacher", 0);
        BookInfoFragment info = openBookInfo(shelf, "fox-at-night");
        click(info.getView(), R.id.share_book_button);
        WebView page = startedPage(shelf, ShareViewFragment.TAG, R.id.shareViewWebView);
        JsonObject received = received(page);
        assertEquals(ILTOpenId.getInstance().getAccessToken(), received.get("token").getAsString());
        assertEquals("u-1001-teacher", received.get("user").getAsString());
        assertEquals(String.valueOf(ILTApplication.selectedUserProfile.profileId), received.get("profile").getAsString());
        // Sharing one book gives a books array holding that book's id as a string, and the shelf
        // entry is JSON null; the shelf share further down is the reverse.
        assertEquals("[\"101\"]", received.get("books").toString());
        assertTrue(received.get("shelf").isJsonNull());
        assertTrue(ShadowWebView.click(page, "done"));
        // The wait ends once fragment() returns null, which covers a dialog fragment still in the
        // manager but with no Dialog, as well as one being removed.
        assertTrue(AppHost.waitFor(() -> fragment(shelf, ShareViewFragment.TAG) == null, 3000));

        // The book info is closed before the shelves are used again; the user-defined filter
        // button is looked up inside the shelves list, since that is where click() searches for
        // it.
        info.dismiss();
        click(shelf.findViewById(R.id.bookshelves_recyclerview), R.id.filterheader_userdefined_button);
        click(shelfRow(shelf, "Reading this week"), R.id.show_all_button);
        BookCollectionFragment list = (BookCollectionFragment) fragment(shelf, BookCollectionFragment.TAG);
        click(list.getView(), R.id.result_shareshelf_button);
        page = startedPage(shelf, ShareViewFragment.TAG, R.id.shareViewWebView);
        received = received(page);
        assertTrue(received.get("books").isJsonNull());
        // For a shelf share, the page receives the shelf's collectionId as a string, and books is
        // null.
        assertEquals(String.valueOf(list.bookShelf.collectionId), received.get("shelf").getAsString());
        assertTrue(ShadowWebView.click(page, "cancel"));
        assertTrue(AppHost.waitFor(() -> fragment(shelf, ShareViewFragment.TAG) == null, 3000));
    }

    /** Clicks the book's cover on the shelves and returns the book info that opens. */
    public static BookInfoFragment openBookInfo(BookShelfActivity shelf, String uid) throws Exception {
        // Id 0 makes click() press the found cover view itself instead of searching in it.
        click(scrollToBook(shelf, uid), 0);
        assertTrue(AppHost.waitFor(() -> fragment(shelf, BookInfoFragment.TAG) != null, 3000));
        return (BookInfoFragment) fragment(shelf, BookInfoFragment.TAG);
    }

    /** Scrolls the shelves down until the book's cover is shown. */
    public static View scrollToBook(BookShelfActivity shelf, String uid) throws Exception {
        View root = shelf.findViewById(android.R.id.content);
        RecyclerView shelves = shelf.findViewById(R.id.bookshelves_recyclerview);
        // Each poll first looks for the cover among the bound rows and scrolls 200 px only when it
        // is absent, so scrolling stops as soon as the cover shows; after 10 s the assertion
        // fails.
        assertTrue(AppHost.waitFor(() -> {
            if (bookItem(root, uid) != null) {
                return true;
            }
            shelves.scrollBy(0, 200);
            return false;
        }, 10000));
        // The cover is looked up again because the lambda cannot pass its find out.
        return bookItem(root, uid);
    }

    /** Waits for the dialog with the web view to be shown and its page to be set up by the app. */
    public static WebView startedPage(BookShelfActivity shelf, String tag, int webViewId) throws Exception {
        assertTrue(AppHost.waitFor(() -> fragment(shelf, tag) != null, 3000));
        WebView page = fragment(shelf, tag).getView().findViewById(webViewId);
        // The page counts as set up only when its script has filled window.received; until then
        // run() returns the text null, and the wait allows 5 s.
        assertTrue(AppHost.waitFor(() -> !"null".equals(ShadowWebView.run(page, "window.received")), 5000));
        return page;
    }

    public static JsonObject received(WebView page) {
        // Throws if window.received does not hold a JSON object, so a malformed hand-over fails
        // the test here.
        return JsonParser.parseString(ShadowWebView.run(page, "window.received")).getAsJsonObject();
    }

    public static Fragment fragment(BookShelfActivity shelf, String tag) {
        Fragment fragment = shelf.getSupportFragmentManager().findFragmentByTag(tag);
        // && binds tighter than ||, so the Dialog check applies only to dialog fragments and a
        // null fragment never reaches isRemoving(). A missing fragment, a dialog fragment without
        // its Dialog, or one being removed all give null, letting callers wait for opening and
        // closing with the same helper.
        return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() == null
                || fragment == null || fragment.isRemoving() ? null : fragment;
    }

    /** Clicks the view (or the view with that id in it), once the app's 600 ms double-click guard has passed. */
    public static void click(View root, int id) throws Exception {
        assertNotNull(root);
        // The sleep uses the real clock, so each click costs 600 ms; a shorter pause risks the app
        // ignoring the click as a repeat.
        Thread.sleep(600);
        // performClick returns false when the view has no click listener, so a wrong id or an
        // inert view fails here.
        assertTrue((id == 0 ? root : root.findViewById(id)).performClick());
        // Gives the app 200 ms to handle the click before the caller inspects the result.
        AppHost.idle(200);
    }

    public static View bookItem(View view, String uid) {
        // In a list, only the view holders bound right now are checked, matched by the book uid
        // they carry; covers scrolled out of view are not found, which is why scrollToBook
        // scrolls.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                if (holder instanceof BookShelfItemViewHolder && uid.equals(((BookShelfItemViewHolder) holder).bookUid)) {
                    return holder.itemView;
                }
            }
        }
        // A RecyclerView is also a ViewGroup, so a list without a match falls through to this
        // depth-first search, which reaches the covers in each shelf's inner list.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = bookItem(((ViewGroup) view).getChildAt(i), uid);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Matches a shelf row by its title text among the laid-out rows; a shelf scrolled out of view
     * gives null.
     */
    private static View shelfRow(BookShelfActivity shelf, String name) {
        RecyclerView shelves = shelf.findViewById(R.id.bookshelves_recyclerview);
        for (int i = 0; i < shelves.getChildCount(); i++) {
            TextView title = shelves.getChildAt(i).findViewById(R.id.shelf_category_textview);
            if (title != null && name.contentEquals(title.getText())) {
                return shelves.getChildAt(i);
            }
        }
        return null;
    }
}
