/*
 * Checks which service the splash selects at app start. A stored service wins over the device
 * locale. Without a stored service, the locale's country is tried first, then its language, and if
 * neither gives a service, ServiceSelectActivity is shown. The splash field keeps the last
 * launched splash so that the test can ask which screen it started.
 */
package se.calbedex.polyglutt.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTService;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartServiceTest {

    private Activity splash;

    @Test
    public void theStoredServiceComesBeforeTheLocale() throws Exception {
        TestApp.server();
        // selectService stores the service, and clearing selectedService afterwards makes the
        // splash read it back from storage.
        ILTApplication.selectService(ILTService.getAvailableServiceWithId("PLSE"));
        ILTApplication.selectedService = null;

        splash = AppHost.launch(); // the locale is en-US: PLUS without the stored service

        assertEquals(SplashScreenActivity.class, splash.getClass());
        assertEquals("PLSE", ILTApplication.selectedService.serviceId);
    }

    @Test
    public void withoutAStoredServiceTheRegionThenTheLanguageElseTheServiceChoice() throws Exception {
        TestApp.server();
        // For en-SE the country SE picks PLSE, even though the language en alone would not.
        assertEquals("PLSE", serviceAtFirstStart(new Locale("en", "SE")));
        assertEquals("PLCA", serviceAtFirstStart(Locale.FRANCE)); // no service for FR; Canada speaks fr
        // Japan matches no service by country or by language, so nothing is selected.
        assertNull(serviceAtFirstStart(Locale.JAPAN));
        // splash is the Japan launch here, and it goes on to the service choice.
        assertEquals(ServiceSelectActivity.class, AppHost.next(splash, 1000).getClass());
    }

    /** Starts the app as after a fresh install with the device's locale set. */
    private String serviceAtFirstStart(Locale locale) throws Exception {
        // Clearing the preferences removes the stored service; commit() writes it synchronously
        // before the launch.
        ILTApplication.getSharedPreferences(ILTApplication.getApp()).edit().clear().commit();
        ILTApplication.selectedService = null;
        // The splash reads the default locale, so it is set before the launch.
        Locale.setDefault(locale);
        splash = AppHost.launch();
        return ILTApplication.selectedService == null ? null : ILTApplication.selectedService.serviceId;
    }
}
