/*
 * Checks logout from the menu's settings page. The access token, the stored profile and
 * subscription, the account roles and the available subscriptions must all be cleared, and the
 * splash screen must start. The splash then asks for a new sign-in, which succeeds with other
 * credentials.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.splash.SplashScreenActivity;
import standin.host.AppHost;
import standin.host.Browser;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutFromTheMenuClearsTheStoredStateAndReturnsToTheSplash() throws Exception {
        Activity shelf = TestApp.openBookShelf("teacher", 0);
        // A profile is stored before logout, so a null afterwards can only come from the logout.
        assertNotNull(ILTApplication.getStoredSelectedUserProfile(shelf));
        TestApp.tap(shelf.findViewById(R.id.menu_button));
        View menu = AppHost.dialog(shelf, MenuFragment.TAG);
        // The settings button changes the same menu view, and the logout button is found inside
        // it.
        TestApp.tap(menu.findViewById(R.id.setting_button));

        TestApp.tap(menu.findViewById(R.id.logout_user_button));
        // Waits up to 1000 ms for the activity started from the shelf.
        Activity splash = AppHost.next(shelf, 1000);

        assertEquals(SplashScreenActivity.class, splash.getClass());
        assertFalse(ILTOpenId.getInstance().hasValidAccessToken());
        assertNull(ILTApplication.getStoredSelectedUserProfile(splash));
        assertNull(ILTApplication.getStoredSelectedSubscription(splash));
        assertTrue(ILTApplication.getAccountRoles().isEmpty());
        assertTrue(ILTApplication.availableSubscriptions.isEmpty());
        // the splash asks for a new sign-in
        assertTrue(AppHost.waitFor(() -> {
            try {
                return Browser.completeSignIn(splash, "student", "student-pw");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 5000));
    }
}
