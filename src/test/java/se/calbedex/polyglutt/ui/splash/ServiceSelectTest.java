/*
 * Launches the app with a default locale that matches no service, so the service list is shown.
 * The test picks the first entry and checks that the choice is stored and drives the splash
 * started after it, including its UI language.
 */
package se.calbedex.polyglutt.ui.splash;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ServiceSelectTest {

    @Test
    public void theChosenServiceIsStoredAndTheSplashStartsAgainWithIt() throws Exception {
        TestApp.server();
        Locale.setDefault(Locale.JAPAN); // no service for the region or the language
        // next waits at most 1 s for the launched activity to start the service screen.
        Activity select = AppHost.next(AppHost.launch(), 1000);
        RecyclerView list = select.findViewById(R.id.service_recycler_view);
        assertEquals("Austria", ((TextView) list.getChildAt(0).findViewById(R.id.service_name)).getText().toString());

        list.getChildAt(0).performClick();
        Activity splash = AppHost.next(select, 1000);

        assertEquals(SplashScreenActivity.class, splash.getClass());
        assertEquals("PLAT", ILTApplication.getStoredSelectedServiceId());
        // The UI language follows the chosen service rather than the Japanese default locale.
        assertEquals("de", ILTApplication.getSelectedUILanguage(splash));
        // the language alone would pick PLDE: the new splash took the stored service
        assertEquals("PLAT", ILTApplication.selectedService.serviceId);
    }
}
