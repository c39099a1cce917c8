/*
 * Lists the available services, sorted by display name, and makes the tapped one the current
 * service. Selecting a service sets it on ILTApplication, logs out the OpenID session and switches
 * the UI language to the service default. It then updates the configuration context and the
 * language code map, and starts the splash screen.
 */
package se.calbedex.polyglutt.ui.splash;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.services.ILTService;
import se.calbedex.polyglutt.utils.Theme;

public class ServiceSelectActivity extends AppCompatActivity {

    public static String TAG = "ServiceSelectActivity";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ILTApplication.updateConfigurationContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Theme.getFullscreenTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_select);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        RecyclerView recyclerView = findViewById(se.calbedex.polyglutt.R.id.service_recycler_view);
        List<ILTService> availableServices = ILTService.getAvailableServices();
        // The list from getAvailableServices is sorted in place before the adapter receives it, so
        // the displayed order follows the names.
        sortServicesListBasedOnPrettyName(availableServices);

        ServiceSelectAdapter serviceSelectAdapter = new ServiceSelectAdapter(this,
                recyclerView, availableServices);

        recyclerView.setAdapter(serviceSelectAdapter);

        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);

        serviceSelectAdapter.setOnClickListener(new ServiceSelectAdapter.OnClickListener() {
            @Override
            public void onClick(ILTService aService) {
                onClickSelectService(aService);
            }
        });
    }

    private void sortServicesListBasedOnPrettyName(List<ILTService> services) {
        if (services == null) {
            return;
        }

        if (services.size() == 0) {
            return;
        }

        Collections.sort(services, new Comparator<ILTService>() {
            @Override
            public int compare(ILTService service1, ILTService service2) {
                // String.compareTo orders by character code, so for example "Zeta" sorts before
                // "alpha".
                return service1.getPrettyName().compareTo(service2.getPrettyName());
            }
        });
    }

    private void selectService(ILTService service) {
        ILTApplication.selectService(service);

        // The OpenID session is logged out on every service switch, before the language and
        // configuration change.
        ILTOpenId.getInstance().logout();

        ILTApplication.setUILanguage(this, service.defaultUILanguage);
        ILTApplication.updateConfigurationContext(getBaseContext());
        ILTAPI.getInstance().updateLanguagesCodeMap();

        ILTApplication.startSplashScreenActivity(this);
    }

    private void onClickSelectService(ILTService service) {
        selectService(service);
    }

    private void debug_log(String aString) {
        Log.d(getClass().getSimpleName(), aString);
    }

}
