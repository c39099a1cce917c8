/*
 * Picks a service, shows a full-screen splash and drives sign-in until the user can be sent to the
 * next screen. The service comes from a stored id, else from the single available service, else
 * from the locale region and then the language. If none is found, the service selection screen
 * opens instead. Sign-in runs through a main-looper Handler that repeats authorize a second later
 * while login is requested. Once no authorization is needed, user information is fetched and
 * stored, and the user is routed to profile or subscription selection, or shown a
 * missing-subscription message. Boolean flags keep screens and message boxes from being started
 * twice; logout resets them.
 */
package se.calbedex.polyglutt.ui.splash;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Subscription;
import se.calbedex.polyglutt.services.Epub3Cache;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.services.ILTService;
import se.calbedex.polyglutt.services.ILTUsageLogger;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.ui.shared.UnsupportedDialogFragment;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Set once authorization has been passed, so later scheduled attempts return at once. logout
     * clears it.
     */
    private boolean passAuthorization = false;
    /**
     * Keeps the profile screen from being started more than once. logout clears it so a new
     * sign-in can start it again.
     */
    private boolean profileSelectActivityStarted = false;
    private boolean subscriptionSelectActivityStarted = false;
    private ILTOpenId iltOpenId;
    /**
     * Allows only one message box at a time. It is cleared when the box's OK handling resets the
     * screen.
     */
    private boolean messageBoxShowing = false;
    /**
     * authorize does nothing until this is set. The login button, onNewIntent and the end of the
     * unsupported-version check set it. Logout and a failed sign-in result clear it.
     */
    private boolean loginRequested = false;
    private boolean userInformationReceived = false;

    /**
     * Runs on the main looper, so authorize and anything it starts run on the UI thread.
     */
    private final Handler authorizationHandler = new Handler(Looper.getMainLooper());
    private final int authorizationRepeatingTaskDelayMillis = 1000;
    /**
     * A single Runnable instance, so removeCallbacks in cancelAuthorizationTask can find and drop
     * a pending attempt.
     */
    private final Runnable authorizationRunnable = new Runnable() {
        @Override
        public void run() {
            SplashScreenActivity.this.authorize();
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // Resources of this activity resolve through the context that
        // ILTApplication.updateConfigurationContext returns.
        super.attachBaseContext(ILTApplication.updateConfigurationContext(base));
    }

    /**
     * Only links that show or open a book are stored. A null intent, a missing URI or any other
     * link is ignored.
     */
    private void checkIntentForDeeplink(Intent intent) {
        // store a deeplink that shows or opens a book
        if (intent == null)
            return;
        Uri uri = intent.getData();
        if (uri == null)
            return;
        if (ILTApplication.uriIsShowOrOpenBook(uri))
            ILTApplication.storeDeeplinkingUri(uri);
    }

    public static Intent createNewIntent() {
        Intent intent = new Intent(ILTApplication.getApp(), SplashScreenActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing splash instance is brought forward and gets
        // onNewIntent, and activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        debug_log("onNewIntent");
        checkIntentForDeeplink(intent);
        // A re-delivered intent counts as a login request and schedules an attempt one second
        // later.
        loginRequested = true;
        delayedAuthorize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The deeplink is stored before any early return, so it survives a detour through service
        // selection.
        checkIntentForDeeplink(getIntent());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Order of choice: a stored id, then the only available service, then a locale match. For
        // example, with no stored id and two services, the locale decides.
        String storedSelectedServiceId = ILTApplication.getStoredSelectedServiceId();
        if (storedSelectedServiceId != null)
            ILTApplication.selectedService = ILTService.getAvailableServiceWithId(storedSelectedServiceId);
        else if (numberOfAvailableServices() == 1)
            ILTApplication.selectedService = (ILTService) ILTService.getAvailableServices().get(0);
        else
            setServiceBasedOnLocaleRegionAndLanguage();

        // Any branch can leave selectedService null, for instance when the locale matches nothing.
        // The return skips all setup below, so iltOpenId stays null and authorize would return
        // early.
        if (ILTApplication.selectedService == null) {
            startServiceSelectActivityAndFinish();
            return;
        }

        ILTUsageLogger.clearSharedInstance();

        ILTApplication.checkAndSetDefaultUILanguage();

        setContentView(R.layout.activity_splash_screen);

        View splashScreenView = findViewById(R.id.logo_polyglutt);
        // Immersive sticky mode keeps the status and navigation bars hidden on the splash and lets
        // them reappear only temporarily after a swipe.
        splashScreenView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        iltOpenId = ILTOpenId.getInstance();

        // Requested here, before any authorize attempt can run.
        iltOpenId.getIssuerCertificatesFromServer();

        Epub3Cache.getInstance(ILTApplication.getApp()).setupAndCleanupEpubCacheFolder();
        Epub3DownloadManager.getInstance(ILTApplication.getApp()).setupDownloadManagerFolder();

        removeViewWithId(R.id.image_mascots);

        Button loginButton = (Button) findViewById(R.id.login_button);
        if (loginButton != null) {
            // Hiding the buttons prevents a second tap while the attempt scheduled one second
            // later is pending.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginRequested = true;
                    hideButtons();
                    delayedAuthorize();
                }
            });
        }

        Button changeServiceButton = (Button) findViewById(R.id.change_service_button);
        if (changeServiceButton != null) {
            changeServiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the stored id makes the next launch go through selection again
                    // instead of reusing this service.
                    if (ILTApplication.shouldPreventDoubleClick())
                        return;

                    ILTApplication.clearStoredSelectedServiceId();
                    startServiceSelectActivityAndFinish();
                }
            });
        }

        // The buttons stay hidden until a failure path such as a cancelled sign-in or logout shows
        // them.
        hideButtons();

        // Sign-in is requested only after the unsupported-version check reports completion. Its
        // result value is not used here.
        UnsupportedDialogFragment.checkUnsupportedInfoWithActivity(this, new UnsupportedDialogFragment.Callback() {
            @Override
            public void onCompleted(int buildAvailableDialogResult) {
                loginRequested = true;
                delayedAuthorize();
            }
        });
    }

    private void setServiceBasedOnLocaleRegionAndLanguage() {
        String localeRegionCode = ILTApplication.getLocaleRegionCode();
        // A region match wins, and the language is consulted only when the region gave no service.
        // If both codes are null or empty, selectedService keeps its previous value.
        if (localeRegionCode != null && localeRegionCode.length() > 0)
            ILTApplication.selectedService = ILTService.getAvailableServiceSupportingLocaleRegionCode(localeRegionCode);
        if (ILTApplication.selectedService != null)
            return;

        String localeLanguageCode = ILTApplication.getLocaleLanguageCode();
        if (localeLanguageCode != null && localeLanguageCode.length() > 0)
            ILTApplication.selectedService = ILTService.getAvailableServiceSupportingLocaleLanguageCode(localeLanguageCode);
    }

    private void removeViewWithId(int viewId) {
        View view = findViewById(viewId);
        if (view != null) {
            // GONE rather than INVISIBLE, so the view also gives up its layout space.
            view.setVisibility(View.GONE);
        }
    }

    private int numberOfAvailableServices() {
        return ILTService.getAvailableServices().size();
    }

    private void setButtonsVisibility(int visibility) {
        Button loginButton = (Button) findViewById(R.id.login_button);
        if (loginButton != null) {
            loginButton.setVisibility(visibility);
        }

        Button changeServiceButton = (Button) findViewById(R.id.change_service_button);
        if (changeServiceButton != null) {
            // The change-service button follows the requested visibility only when more than one
            // service exists. Otherwise it is always GONE, so with one service showButtons shows
            // just the login button.
            if (numberOfAvailableServices() > 1)
                changeServiceButton.setVisibility(visibility);
            else
                changeServiceButton.setVisibility(View.GONE);
        }
    }

    private void hideButtons() {
        setButtonsVisibility(View.INVISIBLE);
    }

    private void showButtons() {
        setButtonsVisibility(View.VISIBLE);
    }

    private void delayedAuthorize() {
        // Cancelling first keeps at most one attempt pending. Repeated calls push the attempt to
        // one second after the latest call.
        cancelAuthorizationTask();
        authorizationHandler.postDelayed(authorizationRunnable, authorizationRepeatingTaskDelayMillis);
    }

    private void cancelAuthorizationTask() {
        authorizationHandler.removeCallbacks(authorizationRunnable);
    }

    private void authorize() {
        // Each guard makes the attempt a no-op: destroyed or not set up, no service, no login
        // requested, or authorization already passed.
        if (iltOpenId == null)
            return;
        if (ILTApplication.selectedService == null)
            return;

        if (!loginRequested)
            return;

        if (passAuthorization)
            return;

        boolean authorizeNeeded;
        // When online, authorization is needed only if a refresh is due. When offline, it is
        // needed only if offline use is not authorized. Offline with offline authorization
        // therefore proceeds without any network sign-in.
        if (iltOpenId.hasInternetConnection()) {
            boolean refreshhNeeded = iltOpenId.shouldRefreshAuthentication();
            authorizeNeeded = refreshhNeeded;
        } else {
            boolean authorizedForOfflineUse = iltOpenId.isAuthorizedForOfflineUse();
            if (authorizedForOfflineUse) {
                authorizeNeeded = false;
            } else {
                authorizeNeeded = true;
            }
        }

        if (authorizeNeeded) {
            iltOpenId.authorize(this);
            // Rescheduling checks again one second later. The loop ends once no authorization is
            // needed, or it turns into no-ops when loginRequested is cleared.
            delayedAuthorize();
        } else {
            cancelAuthorizationTask();

            if (!passAuthorization) {
                // Set before the user information request, so attempts still pending cannot
                // trigger a second fetch.
                passAuthorization = true;
                checkPreviouslySelectedSubscriptionTypeAndStartNextActivity();
            }
        }
    }

    private void checkPreviouslySelectedSubscriptionTypeAndStartNextActivity() {
        ILTAPI.getInstance().getUserInformationWithCallback(new ILTAPI.Callback() {
            @Override
            public void stringMapValue(Map<String, ?> userInformation) {
                // Only String entries become roles. A missing key gives an empty role list.
                @SuppressWarnings("unchecked")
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
                // first element counts: [12, 15] gives 12.
                ILTApplication.ageFilterMax = 0;
                @SuppressWarnings("unchecked")
                List<Object> ageFilterMaxList = (List<Object>)userInformation.get("age_filter_max");
                if (ageFilterMaxList != null && ageFilterMaxList.size() >= 1) {
                    Object ageFilterMaxValue = ageFilterMaxList.get(0);
                    if (ageFilterMaxValue instanceof Integer)
                        ILTApplication.ageFilterMax = (Integer)ageFilterMaxValue;
                }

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

                ILTApplication.setAvailableSubscriptions(subscriptions);
                // The stored selection is checked against the new list before it is read below.
                ILTApplication.validateSelectedSubscription();

                if (ILTApplication.selectedSubscription != null)
                    ILTAPI.getInstance().refreshBooksIfNeeded();

                // No subscriptions shows the message and logs out. One subscription, or several
                // with a valid selection, goes to profile selection. Several without a selection
                // go to subscription selection. The profile path proceeds only if
                // selectedSubscription is non-null at this point.
                if (subscriptions.size() == 0) {
                    showNoSubscriptionAndLogout();
                } else if (subscriptions.size() == 1) {
                    updateCategoriesAndStartProfileSelectActivityAndFinish();
                } else if (ILTApplication.selectedSubscription == null) {
                    startSubscriptionSelectActivityAndFinish();
                } else {
                    updateCategoriesAndStartProfileSelectActivityAndFinish();
                }
            }
        });
    }

    private void showNoSubscriptionAndLogout() {
        if (messageBoxShowing)
            return;

        messageBoxShowing = true;

        int subscriptionMissingMessageId;
        // The service's own missing-subscription text is used when a service is selected,
        // otherwise the generic string.
        if (ILTApplication.selectedService != null)
            subscriptionMissingMessageId = ILTApplication.selectedService.subscriptionMissingMessageId;
        else
            subscriptionMissingMessageId = R.string.message_subscription_missing_message;

        presentMessageBox(getString(R.string.message_subscription_missing_title), getString(subscriptionMissingMessageId), new MessageBoxFragment.Callback() {
            @Override
            public void okPressed(MessageBoxFragment fragment) {
                logout();
            }
        });
    }

    /**
     * OK signs out and shows the buttons again. Unlike logout, it schedules no new attempt, so the
     * user must tap login.
     */
    public void showNoWebBrowserMessage() {
        if (messageBoxShowing)
            return;

        messageBoxShowing = true;

        presentMessageBox("Error", "No Web Browser available. This is required for login and authentication.", new MessageBoxFragment.Callback() {
            @Override
            public void okPressed(MessageBoxFragment fragment) {
                iltOpenId.logout();
                loginRequested = false;
                messageBoxShowing = false;
                showButtons();
            }
        });
    }

    private void startSubscriptionSelectActivityAndFinish() {
        if (subscriptionSelectActivityStarted)
            return;

        // Set before starting, so a second call returns at once.
        subscriptionSelectActivityStarted = true;

        ILTApplication.startSubscriptionSelectActivity(this);
    }

    private void updateCategoriesAndStartProfileSelectActivityAndFinish() {
        // Categories must be fetched for a subscription. They are localized in the callback before
        // the profile screen starts.
        if (ILTApplication.selectedSubscription == null)
            return;

        ILTAPI.getInstance().getCategoriesWithCallback(ILTApplication.selectedSubscription, new ILTAPI.Callback() {
            @Override
            public void listValue(List<?> value) {
                ILTAPI.getInstance().localizeCategories();

                startProfileSelectActivityAndFinish();
            }
        });
    }

    private void startProfileSelectActivityAndFinish() {
        if (profileSelectActivityStarted)
            return;

        profileSelectActivityStarted = true;
        ILTApplication.startProfileSelectActivity(this, true);
    }

    private void startServiceSelectActivityAndFinish() {
        // The default UI language is applied before service selection opens.
        ILTApplication.setDefaultUILanguage(this);

        ILTApplication.startServiceSelectActivity(this);
    }

    private void logout() {
        // Clearing these flags lets the next sign-in pass authorize and open the profile screen
        // again. The attempt scheduled below returns early because loginRequested is false, until
        // the user taps login.
        passAuthorization = false;
        messageBoxShowing = false;
        profileSelectActivityStarted = false;
        loginRequested = false;

        ILTOpenId.getInstance().logout();

        showButtons();

        delayedAuthorize();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        debug_log("SplashScreenActivity:onPostResume");
        super.onPostResume();

        // Every resume, such as a return from the browser, schedules a fresh attempt one second
        // later.
        delayedAuthorize();
    }

    @Override
    public void onBackPressed() {
        // back navigation is ignored on this screen
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result without data or a URI counts as a failed sign-in: sign out and show the
        // buttons. cancel=1 in the URI drops the stored service and opens service selection. Any
        // other URI goes to ILTOpenId.
        Uri successUri = (data != null) ? data.getData() : null;
        if (successUri == null) {
            iltOpenId.logout();
            loginRequested = false;

            showButtons();
        } else {
            String cancelStringValue = successUri.getQueryParameter("cancel");
            if (cancelStringValue != null && cancelStringValue.equals("1")) {
                ILTApplication.clearStoredSelectedServiceId();
                startServiceSelectActivityAndFinish();
            } else if (iltOpenId != null) {
                iltOpenId.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public boolean hasInternetConnection() {
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    @Override
    protected void onDestroy() {
        // Nulling this makes any attempt still pending in the handler return at its first guard.
        iltOpenId = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The home button is routed to onBackPressed, which does nothing here. Returning true
            // marks the item as handled.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void debug_log(String text) {
        Log.d(getClass().getSimpleName(), text);
    }

    private void presentMessageBox(String title, String message, MessageBoxFragment.Callback callback) {
        MessageBoxFragment fragment = new MessageBoxFragment();
        fragment.title = title;
        fragment.message = message;
        fragment.setCallback(callback);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The title, message and callback are set on the fragment before it is shown through a new
        // transaction under MessageBoxFragment.TAG.
        fragment.show(fragmentTransaction, MessageBoxFragment.TAG);
    }
}
