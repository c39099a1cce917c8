package se.calbedex.polyglutt;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import se.calbedex.polyglutt.services.ILTOpenId;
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
     * the splash itself when it opens none. A sign-in left by an earlier test method of the same
     * JVM (the app's static state) is signed out first.
     */
    public static Activity signIn(String user) throws Exception {
        server();
        signOut();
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

    /** Signs out and forgets the chosen service, as the app's static state is kept between test methods. */
    public static void signOut() {
        if (ILTApplication.selectedService != null) {
            ILTOpenId.getInstance().logout();
        }
        ILTApplication.selectedService = null;
    }

    /**
     * Taps the view once the app's guard against double taps (600 ms of wall-clock time) has passed,
     * and runs what the tap posts.
     */
    public static void tap(android.view.View view) throws InterruptedException {
        long start = System.currentTimeMillis();
        AppHost.waitFor(() -> System.currentTimeMillis() - start > 650, 60000);
        view.performClick();
        AppHost.idle(300);
    }

    /** Signs in and chooses the profile at the given position of the profile list. */
    public static BookShelfActivity openBookShelf(String user, int profilePosition) throws Exception {
        Activity profiles = signIn(user);
        RecyclerView list = profiles.findViewById(R.id.profile_recycler_view);
        AppHost.waitFor(() -> list.getChildCount() > profilePosition, 10000);
        list.getChildAt(profilePosition).performClick();
        BookShelfActivity shelf = (BookShelfActivity) AppHost.next(profiles, 10000);
        assertNotNull(shelf);
        // The shelves come from the cache first and again from the server: wait until its answers are in.
        AppHost.waitFor(() -> System.currentTimeMillis() - server.lastAnswered > 500, 10000);
        return shelf;
    }
}
