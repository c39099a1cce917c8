/*
 * Checks under Robolectric that launching the app through the host opens SplashScreenActivity,
 * with its logo and login button present in the inflated layout. No sign-in happens first.
 */
package se.calbedex.polyglutt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.ui.splash.SplashScreenActivity;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentOpensSplashScreenWithItsLayout() throws Exception {
        Activity activity = AppHost.launch();

        assertEquals(SplashScreenActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.logo_polyglutt));
        assertNotNull(activity.findViewById(R.id.login_button));
    }
}
