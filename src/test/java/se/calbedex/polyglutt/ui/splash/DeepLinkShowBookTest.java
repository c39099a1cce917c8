/*
 * Hands showbook links to the app as the system would, then signs in and checks that
 * BookInfoFragment opens for the linked book. signInWithLink signs out and launches the splash,
 * then resolves the link through the package manager to this app's single handler and delivers it
 * to the running splash as a new intent. It then completes sign-in, picks the first profile and
 * returns the shelf that opens. The link has to be delivered before sign-in, so that the shelf
 * acts on it once it appears. DeepLinkOpenBookTest reuses signInWithLink.
 */
package se.calbedex.polyglutt.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import standin.host.AppHost;
import standin.host.Browser;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkShowBookTest {

    /** A showbook link handed to the splash opens the book's info once the user has signed in. */
    @Test
    public void showbookLinkOpensBookInfoAfterSignIn() throws Exception {
        // pl=en should reach the book info as the preferred language list ["en"].
        String link = TestApp.server().baseUrl() + "/api/showbook?id=103&pl=en";
        BookShelfActivity shelf = signInWithLink("teacher", link);
        assertTrue(AppHost.waitFor(() -> bookInfo(shelf) != null, 5000));
        BookInfoFragment info = bookInfo(shelf);
        assertEquals(103, ((BookMetaData) info.getArguments().getSerializable("BOOK_META_DATA")).bookId);
        assertEquals(Arrays.asList("en"), info.getArguments().getStringArrayList("PREFERRED_LANGUAGE_LIST"));
    }

    /** An app-scheme showbook link, as the system delivers it from the manifest, opens the book's info. */
    @Test
    public void appSchemeShowbookLinkOpensBookInfo() throws Exception {
        TestApp.server();
        // The custom scheme has to resolve from the manifest just as the http link does.
        BookShelfActivity shelf = signInWithLink("teacher", "se.calbedex.polyglutt://showbook?id=103&pl=en");
        assertTrue(AppHost.waitFor(() -> bookInfo(shelf) != null, 5000));
        assertEquals(103, ((BookMetaData) bookInfo(shelf).getArguments().getSerializable("BOOK_META_DATA")).bookId);
    }

    /**
     * Starts the app, hands the link to the app's activity that the manifest resolves it to, as the
     * system does while the splash is on top (singleTop), signs the user in and takes the first profile.
     */
    static BookShelfActivity signInWithLink(String user, String link) throws Exception {
        // Signing out first makes the splash go through sign-in.
        TestApp.signOut();
        Activity splash = AppHost.launch();
        // The BROWSABLE category matches how links arrive from a browser; filters without it would
        // not resolve.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = splash.getPackageManager().queryIntentActivities(view, 0);
        // Only this app's handlers are kept, so other packages that match the intent do not count.
        handlers.removeIf(handler -> !handler.activityInfo.packageName.equals(splash.getPackageName()));
        // The link is the assertion message, so a failure shows which link resolved wrongly.
        assertEquals(link, 1, handlers.size());
        assertEquals(SplashScreenActivity.class.getName(), handlers.get(0).activityInfo.name);
        // The intent is made explicit for the resolved class and delivered to the splash that is
        // already running, as singleTop does, instead of starting a new splash.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(splash, view.setClassName(splash, handlers.get(0).activityInfo.name));
        // completeSignIn is retried until it succeeds; a checked exception is rethrown unchecked,
        // which fails the wait.
        assertTrue(AppHost.waitFor(() -> {
            try {
                return Browser.completeSignIn(splash, user, user + "-pw");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000));
        // The screen the splash starts after sign-in is expected to be the profile list.
        Activity profiles = AppHost.next(splash, 10000);
        RecyclerView list = profiles.findViewById(R.id.profile_recycler_view);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() > 0, 10000));
        // Tapping row 0 selects the first profile, which opens the shelf.
        list.getChildAt(0).performClick();
        BookShelfActivity shelf = (BookShelfActivity) AppHost.next(profiles, 10000);
        assertNotNull(shelf);
        return shelf;
    }

    /**
     * Returns the first BookInfoFragment on the shelf, or null while none is added, so it can
     * serve as a wait condition.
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
