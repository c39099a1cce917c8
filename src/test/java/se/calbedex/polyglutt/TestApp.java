package se.calbedex.polyglutt;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import standin.host.AppHost;
import standin.host.Browser;
import standin.server.StandInServer;

/**
 * Test helper: the stand-in server (one per test JVM), and the way in through the app's own screens:
 * splash, sign-in in the host's browser, profile selection.
 */
public final class TestApp {

    private static StandInServer server;

    private TestApp() {
    }

    /** Starts the stand-in server once, points the app at it and installs the host's browser. */
    public static StandInServer server() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
            System.setProperty("polyglutt.server", server.baseUrl());
        }
        Browser.install();
        return server;
    }

    /**
     * Starts the app and signs in the user (password "<user>-pw") in the browser. Returns the screen
     * that the splash opens after sign-in (ProfileSelectActivity, SubscriptionSelectActivity...), or
     * the splash itself when it opens none.
     */
    public static Activity signIn(String user) throws Exception {
        server();
        Activity splash = AppHost.launch();
        AppHost.waitFor(() -> {
            try {
                return Browser.completeSignIn(splash, user, user + "-pw");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
        Activity next = AppHost.next(splash, 10000);
        return next != null ? next : splash;
    }

    /** Signs in and chooses the profile at the given position of the profile list. */
    public static BookShelfActivity openBookShelf(String user, int profilePosition) throws Exception {
        Activity profiles = signIn(user);
        RecyclerView list = profiles.findViewById(R.id.profile_recycler_view);
        AppHost.waitFor(() -> list.getChildCount() > profilePosition, 10000);
        list.getChildAt(profilePosition).performClick();
        BookShelfActivity shelf = (BookShelfActivity) AppHost.next(profiles, 10000);
        assertNotNull(shelf);
        return shelf;
    }
}
