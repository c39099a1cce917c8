/*
 * Lists the account's subscriptions for the user to choose one. The adapter starts with an empty
 * list, which is replaced when user information arrives; that callback also stores roles and the
 * age filter as the splash screen does. Choosing a subscription stores it, clears and refreshes
 * book data, then fetches and localizes its categories before opening profile selection. Between
 * onStart and onStop, a self-reposting main-looper task checks authentication every 15 minutes. It
 * skips the check offline when offline use is allowed, and starts ILTOpenId.authorize when a
 * refresh is due.
 */
package se.calbedex.polyglutt.ui.splash;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Subscription;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;

public class SubscriptionSelectActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private SubscriptionSelectAdapter subscriptionSelectAdapter;
    /**
     * Starts empty so the adapter has a list before the fetch. The fetch callback replaces it, and
     * selecting a subscription passes it on as the available subscriptions.
     */
    private List<Subscription> subscriptionsList = new ArrayList<>();
    private final Handler authorizationHandler = new Handler(Looper.getMainLooper());
    /**
     * 15 * 60 * 1000 = 900000 ms between checks.
     */
    private final int authorizationRepeatingTaskDelayMillis = 15 * 60 * 1000; // 15 minutes
    private final Runnable authorizationRunnable = new Runnable() {
        @Override
        public void run() {
            debug_log("SubscriptionSelectActivity:authorize");

            ILTOpenId iltOpenId = ILTOpenId.getInstance();
            if (iltOpenId == null)
                return;

            if (!iltOpenId.hasInternetConnection() && iltOpenId.isAuthorizedForOfflineUse()) {
                // Offline with offline authorization: no check is made, and the next run is still
                // scheduled.
                authorizationHandler.postDelayed(this, authorizationRepeatingTaskDelayMillis);
                return;
            }

            // When a refresh is due, authorize starts sign-in from this screen. The task
            // reschedules itself either way, so checks continue while the screen is started.
            if (iltOpenId.shouldRefreshAuthentication()) {
                iltOpenId.authorize(SubscriptionSelectActivity.this);
            }

            if (authorizationHandler == null)
                return;
            authorizationHandler.postDelayed(this, authorizationRepeatingTaskDelayMillis);
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ILTApplication.updateConfigurationContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_select);

        ILTApplication.connectButtonToLogoutToSplashScreenActivity(this, findViewById(R.id.subscription_logout_button));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        recyclerView = (RecyclerView) findViewById(R.id.subscription_recycler_view);
        // The adapter receives the initial empty list and is given the fetched one through
        // setSubscriptionList.
        subscriptionSelectAdapter = new SubscriptionSelectAdapter(this, recyclerView, subscriptionsList);
        recyclerView.setAdapter(subscriptionSelectAdapter);

        subscriptionSelectAdapter.setOnClickListener(new SubscriptionSelectAdapter.OnClickListener() {
            @Override
            public void onClick(Subscription subscription) {
                onClickSelectSubscription(subscription);
            }
        });

        ILTAPI.getInstance().getUserInformationWithCallback(new ILTAPI.Callback() {
            @Override
            public void stringMapValue(Map<String, ?> userInformation) {
                @SuppressWarnings("unchecked")
                List<?> subscriptionsList = (List<?>)userInformation.get("subscriptions");
                if (subscriptionsList == null)
                    subscriptionsList = Collections.emptyList();
                List<Subscription> subscriptions = new ArrayList<>();
                for (Object subscriptionObject : subscriptionsList) {
                    if (subscriptionObject instanceof Subscription) { // simply ignore any malformed entries
                        Subscription subscription = (Subscription)subscriptionObject;
                        subscriptions.add(subscription);
                    }
                }

                // The field and the adapter end up with the same list, which
                // onClickSelectSubscription later stores as the available subscriptions.
                SubscriptionSelectActivity.this.subscriptionsList = subscriptions;

                subscriptionSelectAdapter.setSubscriptionList(SubscriptionSelectActivity.this.subscriptionsList);

                List<?> rolesList = (List<?>)userInformation.get("roles");
                if (rolesList == null)
                    rolesList = Collections.emptyList();
                List<String> roles = new ArrayList<>();
                for (Object role : rolesList) {
                    if (role instanceof String) {
                        roles.add((String)role);
                    }
                }
                ILTApplication.setAccountRoles(roles);

                // Reset to 0 first, so a missing, empty or non-Integer value leaves 0. Only the
                // first element is used.
                ILTApplication.ageFilterMax = 0;
                @SuppressWarnings("unchecked")
                List<Object> ageFilterMaxList = (List<Object>)userInformation.get("age_filter_max");
                if (ageFilterMaxList != null && ageFilterMaxList.size() >= 1) {
                    Object ageFilterMaxValue = ageFilterMaxList.get(0);
                    if (ageFilterMaxValue instanceof Integer)
                        ILTApplication.ageFilterMax = (Integer)ageFilterMaxValue;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Posted with no delay, so the first check runs right after start and later ones every 15
        // minutes.
        startAuthorizationRepeatingTask();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removing the callback stops the repeating checks while the screen is not visible.
        // onStart restarts them.
        stopAuthorizationRepeatingTask();
    }

    private void onClickSelectSubscription(Subscription subscription) {
        // The chosen subscription is stored together with the list it came from. Book data is then
        // cleared before a refresh is requested.
        ILTApplication.selectSubscription(subscription);
        ILTApplication.setAvailableSubscriptions(subscriptionsList);

        ILTAPI.getInstance().clearBookData();
        ILTAPI.getInstance().refreshBooksIfNeeded();

        // Categories are fetched for the chosen subscription and localized before the profile
        // screen opens.
        ILTAPI.getInstance().getCategoriesWithCallback(subscription, new ILTAPI.Callback() {
            @Override
            public void listValue(List<?> value) {
                ILTAPI.getInstance().localizeCategories();

                startProfileSelectActivity();
            }
        });
    }

    private void startProfileSelectActivity() {
        ILTApplication.startProfileSelectActivity(this, true);
        // Zero resource ids turn off the transition animation for this switch.
        overridePendingTransition(0, 0);
    }

    private void startAuthorizationRepeatingTask() {
        if (authorizationHandler == null)
            return;

        authorizationHandler.post(authorizationRunnable);
    }

    private void stopAuthorizationRepeatingTask() {
        if (authorizationHandler == null)
            return;

        authorizationHandler.removeCallbacks(authorizationRunnable);
    }

    private void debug_log(String text) {
        Log.d(getClass().getSimpleName(), text);
    }

    // The browser's sign-in result (ILTOpenId.authorize from this screen) is handed on, as the splash does.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ILTOpenId.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
