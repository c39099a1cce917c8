/*
 * Checks both ends of browser sign-in. A completed sign-in as teacher ends on
 * ProfileSelectActivity with a valid access token, the id token subject, the account roles, one
 * subscription and a non-empty category list. A cancelled sign-in returns to ServiceSelectActivity
 * with no stored service and no token.
 */
package se.calbedex.polyglutt.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import standin.host.AppHost;
import standin.host.Browser;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInGetsTheTokensThenUserInfoSubscriptionsAndCategories() throws Exception {
        Activity next = TestApp.signIn("teacher");

        assertEquals(ProfileSelectActivity.class, next.getClass());
        ILTOpenId openId = ILTOpenId.getInstance();
        assertTrue(openId.hasValidAccessToken());
        assertEquals("u-1001-teacher", openId.idToken_sub);
        assertEquals(List.of("employee"), ILTApplication.getAccountRoles());
        assertEquals("polyglutt-school", ILTApplication.selectedSubscription.subscriptionType);
        assertEquals(1, ILTApplication.availableSubscriptions.size());
        assertTrue(ILTAPI.getInstance().categoriesArray.size() > 0);
    }

    @Test
    public void cancelInTheBrowserReturnsToTheServiceChoice() throws Exception {
        TestApp.server();
        TestApp.signOut();
        Activity splash = AppHost.launch();
        // completeSignIn returns false until the splash has started the AppAuth request, so
        // waitFor keeps polling; once it is found, the form is posted with cancel set because user
        // is null.
        assertTrue(AppHost.waitFor(() -> cancel(splash), 10000));

        assertEquals(ServiceSelectActivity.class, AppHost.next(splash, 1000).getClass());
        assertNull(ILTApplication.getStoredSelectedServiceId());
        assertFalse(ILTOpenId.getInstance().hasValidAccessToken());
    }

    /**
     * Wraps the checked exception so the call fits BooleanSupplier, whose getAsBoolean cannot
     * throw it.
     */
    private static boolean cancel(Activity splash) {
        try {
            return Browser.completeSignIn(splash, null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
