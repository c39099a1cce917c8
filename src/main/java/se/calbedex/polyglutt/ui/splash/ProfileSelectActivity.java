/*
 * Shows the account's user profiles for the selected subscription in a horizontal list and, once
 * one is picked, waits until book data is current before opening the bookshelf. onCreate builds
 * the list and the buttons, and onPostResume fetches profiles through refreshProfileList. Its
 * callback replaces the adapter's list, then may reselect the stored profile, create a guest
 * profile, or auto-select a lone student profile. Two main-thread timers follow the lifecycle: an
 * authorization check every 900000 ms (15 minutes), started in onStart and stopped in onStop, and
 * a one-second poll that reposts waitForBookDataToBeUpToDate while bookDataPollPending is true.
 */
package se.calbedex.polyglutt.ui.splash;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Subscription;
import se.calbedex.polyglutt.models.UserProfile;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.utils.Theme;

public class ProfileSelectActivity extends AppCompatActivity {

    /**
     * Read from the intent extra in onCreate. When true, each profile refresh auto-selects the
     * only profile of a student account.
     */
    private boolean autoSelectSingleStudentProfile = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The superclass gets whatever ILTApplication.updateConfigurationContext returns for the
        // new base, so this activity's resources are resolved through that context.
        super.attachBaseContext(ILTApplication.updateConfigurationContext(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posts the authorization runnable immediately; from then on it reschedules itself.
        startAuthorizationRepeatingTask();
        // Resumes a book-data poll that onStop cancelled. Without this, the please-wait message
        // would stay on screen with no poll running behind it.
        if (bookDataPollPending && recyclerView != null) {
            recyclerView.postDelayed(bookDataPollRunnable, 1000);
        }
        runTests();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both timers are removed while the activity is stopped. bookDataPollPending is left
        // unchanged so that onStart can resume the poll.
        stopAuthorizationRepeatingTask();
        if (recyclerView != null) {
            recyclerView.removeCallbacks(bookDataPollRunnable);
        }
    }

    /**
     * Profile cap by account type: 10 by default, 1 for a student account and 5 for a guardian
     * account. The guardian check runs last, so an account that reports both types gets 5.
     */
    private int maxNumberOfProfilesAllowed() {
        int allowedProfiles = 10;

        if (ILTApplication.accountIsStudentAccount()) {
            allowedProfiles = 1;
        }
        if (ILTApplication.accountIsGuardianAccount()) {
            allowedProfiles = 5;
        }

        return allowedProfiles;
    }

    private final int authorizationRepeatingTaskDelayMillis = 900000;
    /**
     * Bound to the main looper, so the runnable, and any authorize call it makes, run on the UI
     * thread.
     */
    private final Handler authorizationHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself, also while offline and authorized for offline use. Only a missing
     * instance ends the chain until the next onStart.
     */
    private final Runnable authorizationRunnable = new Runnable() {
        @Override
        public void run() {
            debug_log("ProfileSelectActivity:authorize");
            ILTOpenId authInstance = ILTOpenId.getInstance();
            if (authInstance == null) {
                return;
            }
            if (!authInstance.hasInternetConnection() && authInstance.isAuthorizedForOfflineUse()) {
                // No internet connection but authorized for offline use, can read offline without authorization
                authorizationHandler.postDelayed(this, authorizationRepeatingTaskDelayMillis);
                return;
            }
            // authorize is called only when the instance reports that a refresh is due; otherwise
            // the runnable just reschedules.
            if (authInstance.shouldRefreshAuthentication())
                authInstance.authorize(ProfileSelectActivity.this);

            if (authorizationHandler == null) {
                return;
            }
            authorizationHandler.postDelayed(this, authorizationRepeatingTaskDelayMillis);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the layout inflated afterwards uses it.
        setTheme(Theme.getFullscreenTheme());
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            // Defaults to false when the extra is absent.
            autoSelectSingleStudentProfile = getIntent().getBooleanExtra("autoSelectSingleStudentProfile", false);
        }

        setContentView(se.calbedex.polyglutt.R.layout.activity_profile_select);
        Button logoutButton = findViewById(se.calbedex.polyglutt.R.id.logout_button);
        View selectSubscriptionButton = findViewById(R.id.select_subscription_button);
        TextView selectSubscriptionButtonText = findViewById(R.id.select_subscription_button_text);
        ImageView selectSubscriptionButtonImage = findViewById(R.id.select_subscription_button_image);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        selectSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same double-click guard is applied to profile taps below.
                if (ILTApplication.shouldPreventDoubleClick()) {
                    return;
                }
                onClickSelectSubscription();
            }
        });

        ILTApplication.connectButtonToLogoutToSplashScreenActivity(this, logoutButton);
        ILTApplication.connectButtonToAppHelpInWebViewActivity(this, findViewById(R.id.help_button));

        ILTAPI.getInstance().getProfilesWithCallback(ILTApplication.selectedSubscription, new ILTAPI.Callback() {});

        // The stored profile is kept in selectedProfile and then the application's selection is
        // cleared. checkPreviousSelectedUserProfile reselects it once it appears in a fetched
        // list.
        selectedProfile = ILTApplication.getStoredSelectedUserProfile(this);
        ILTApplication.clearSelectedProfile();

        recyclerView = findViewById(se.calbedex.polyglutt.R.id.profile_recycler_view);
        recyclerViewlayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(recyclerViewlayoutManager);

        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
        // userProfileList is still null here, so the adapter shows zero items until
        // refreshProfileList fills mProfileList.
        profileSelectAdapter = new ProfileSelectAdapter(this, recyclerView, userProfileList);

        // Guests get no create entry here, and refreshProfileList keeps it off for them.
        if (ILTApplication.accountIsGuestAccount()) {
            profileSelectAdapter.addCreateNewProfile = false;
        }
        recyclerView.setAdapter(profileSelectAdapter);

        profileSelectAdapter.setOnClickListener(new ProfileSelectAdapter.OnClickListener() {
            @Override
            public void onClick(UserProfile aUserProfile) {
                if (ILTApplication.shouldPreventDoubleClick()) {
                    return;
                }
                // profileId 0 marks the synthetic create entry that the adapter builds for its
                // extra last item.
                if (aUserProfile.profileId == 0) {
                    // Create new user profile
                    int allowedProfiles = maxNumberOfProfilesAllowed();
                    // For example, a student account with 1 profile gives 1 >= 1, so the too-many
                    // message is shown. While the list has not been fetched yet (null), the check
                    // is skipped.
                    if (userProfileList != null && userProfileList.size() >= allowedProfiles) {
                        presentMessageBox(getString(se.calbedex.polyglutt.R.string.message_too_many_profiles_title), getString(se.calbedex.polyglutt.R.string.message_too_many_profiles_message), null);
                        return;
                    }

                    // Creating a profile requires both a connection and a valid access token.
                    if (!hasInternetConnection() || !hasValidAccessToken()) {
                        // Not authorized to create new profile
                        presentMessageBox(getString(se.calbedex.polyglutt.R.string.message_no_internet_connection), getString(se.calbedex.polyglutt.R.string.message_must_be_connected_to_the_internet_create_new_profile), null);
                        return;
                    }

                    ProfileEditFragment fragment = new ProfileEditFragment();
                    fragment.setCallback(new ProfileEditFragment.Callback() {
                        @Override
                        public void savePressed(ProfileEditFragment fragment) {
                            // The refresh is posted on the recycler view 100 ms later rather than
                            // run inline.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshProfileList();
                                }
                            }, 100);
                        }
                    });
                    fragment.show(getSupportFragmentManager().beginTransaction(), ProfileEditFragment.TAG);

                } else {
                    // Select the tapped profile
                    waitForBookDataToBeUpToDate(aUserProfile);
                }


            }
        });

        Subscription selectedSubscription = ILTApplication.selectedSubscription;

        // With zero or one subscription, only logout is offered. With more, the switcher shows the
        // selected subscription's image and text, which requires selectedSubscription to be
        // non-null.
        if (ILTApplication.availableSubscriptions.size() <= 1) {
            logoutButton.setVisibility(View.VISIBLE);
            selectSubscriptionButton.setVisibility(View.GONE);
        } else {
            selectSubscriptionButton.setVisibility(View.VISIBLE);
            selectSubscriptionButtonImage.setImageResource(selectedSubscription.getImageResourceId());
            selectSubscriptionButtonText.setText(selectedSubscription.getTextResourceId());
            logoutButton.setVisibility(View.GONE);
        }

        // The screen starts with the heading and list visible and the please-wait text hidden.
        hidePleaseWaitMessage();
    }

    /**
     * Hides the heading, hides and disables the list, and shows the given string resource as the
     * wait message. hidePleaseWaitMessage undoes each of these steps.
     */
    private void showPleaseWaitMessageWithId(int titleId) {
        TextView whoIsReading = findViewById(se.calbedex.polyglutt.R.id.who_is_reading_textview);
        if (whoIsReading != null) {
            whoIsReading.setVisibility(View.INVISIBLE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.INVISIBLE);
            recyclerView.setEnabled(false);
        }
        TextView pleaseWaitLoading = findViewById(se.calbedex.polyglutt.R.id.please_wait_loading_textview);
        if (pleaseWaitLoading != null) {
            pleaseWaitLoading.setText(titleId);
            pleaseWaitLoading.setVisibility(View.VISIBLE);
        }
    }

    private void hidePleaseWaitMessage() {
        TextView whoIsReading = findViewById(se.calbedex.polyglutt.R.id.who_is_reading_textview);
        if (whoIsReading != null) {
            whoIsReading.setVisibility(View.VISIBLE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setEnabled(true);
        }
        TextView pleaseWaitLoading = findViewById(se.calbedex.polyglutt.R.id.please_wait_loading_textview);
        if (pleaseWaitLoading != null) {
            pleaseWaitLoading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Used both by profile taps and by the poll. With a profile it selects that profile; with null
     * (from the poll) it keeps the current selection. Each call reapplies the filters and
     * refreshes the book list. If offline or the token is invalid, or if data is current, it stops
     * both timers and opens the bookshelf. Otherwise it shows the wait message and polls again in
     * one second.
     */
    private void waitForBookDataToBeUpToDate(final UserProfile aUserProfile) {

        if (aUserProfile != null) {
            ILTApplication.selectProfile(aUserProfile);
        }
        ILTAPI.getInstance().updateAgeFiltersFromSettings();
        ILTAPI.getInstance().updateLanguageFiltersFromSettings();
        ILTAPI.getInstance().updateAvailableBooksList();
        if (!hasInternetConnection() || !hasValidAccessToken()) {
            // No internet connection, go offline
            bookDataPollPending = false;
            recyclerView.removeCallbacks(bookDataPollRunnable);
            stopAuthorizationRepeatingTask();
            ILTApplication.startBookShelfActivity(ProfileSelectActivity.this, true);
            return;
        }
        if (ILTAPI.getInstance().bookDataIsUpToDate()) {
            bookDataPollPending = false;
            recyclerView.removeCallbacks(bookDataPollRunnable);
            stopAuthorizationRepeatingTask();

            ILTApplication.startBookShelfActivity(ProfileSelectActivity.this, true);
        } else {
            showPleaseWaitMessageWithId(se.calbedex.polyglutt.R.string.message_please_wait_loading);
            bookDataPollPending = true;
            // Removing before posting keeps at most one poll queued, even when a tap and a refresh
            // both start a wait.
            recyclerView.removeCallbacks(bookDataPollRunnable);
            recyclerView.postDelayed(bookDataPollRunnable, 1000);
        }
    }

    private void onClickSelectSubscription() {
        ILTApplication.startSubscriptionSelectActivity(this);
        // Passing 0 and 0 switches off the transition animation.
        overridePendingTransition(0, 0);
    }

    private void runTests() {
    }
    ProfileSelectAdapter profileSelectAdapter;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager recyclerViewlayoutManager;
    List<UserProfile> userProfileList;
    private UserProfile selectedProfile;
    /**
     * True while a poll is waiting for book data; onStart reads it to resume the poll.
     */
    private boolean bookDataPollPending = false;
    private final Runnable bookDataPollRunnable = new Runnable() {
        @Override
        public void run() {
            waitForBookDataToBeUpToDate(null);
        }
    };

    protected void refreshProfileList() {
        if (recyclerView == null)
            return;

        if (profileSelectAdapter == null)
            return;

        // The cap is computed before the request, so it reflects the account type at the time of
        // the call.
        final int maxProfilesAllowed = maxNumberOfProfilesAllowed();

        ILTAPI.getInstance().getProfilesWithCallback(ILTApplication.selectedSubscription, new ILTAPI.Callback() {
            @Override
            public void listValue(List<?> aUserProfileList) {
                debug_log("ProfileSelectActivity: got profiles: " + aUserProfileList);
                // Each element is cast to UserProfile; an element of any other type throws
                // ClassCastException.
                List<UserProfile> newUserProfileList = new ArrayList<>();
                for (int i = 0, len = aUserProfileList.size(); i < len; i++) {
                    newUserProfileList.add((UserProfile) aUserProfileList.get(i));
                }
                // The activity and the adapter both end up referring to this same new list.
                userProfileList = newUserProfileList;
                if (profileSelectAdapter == null) {
                    return;
                }

                profileSelectAdapter.mProfileList = newUserProfileList;

                // For example, a guardian with 5 profiles gives 5 >= 5, so the create entry is
                // removed. With 4 profiles it is shown unless the account is a guest.
                if (newUserProfileList.size() >= maxProfilesAllowed) {
                    profileSelectAdapter.addCreateNewProfile = false;
                } else {
                    if (ILTApplication.accountIsGuestAccount()) {
                        profileSelectAdapter.addCreateNewProfile = false;
                    } else {
                        profileSelectAdapter.addCreateNewProfile = true;
                    }
                }

                // A full refresh, because both the list and the presence of the extra entry may
                // have changed.
                profileSelectAdapter.notifyDataSetChanged();

                // These run in order, and the first two can call waitForBookDataToBeUpToDate.
                checkPreviousSelectedUserProfile();

                checkAndCreateGuestProfileIfNeeded();

                if (autoSelectSingleStudentProfile) {
                    checkAndAutoSelectSingleProfileForStudentAccount();
                }
            }

        });

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs every time the activity resumes, so the list is refetched after returning from
        // other screens.
        refreshProfileList();
    }

    // need to put in a delay so the recyclerView knows in the next render
    // whether it needs to overscroll or not
    private void checkOverscroll() {
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recyclerView.computeHorizontalScrollRange() <= recyclerView.getWidth()) {
                    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                }
            }
        }, 100);
    }

    /**
     * Matches by profileId only. The first match found in the adapter's list starts the book-data
     * wait with that fetched profile object.
     */
    private void checkPreviousSelectedUserProfile() {
        if (selectedProfile == null) {
            return;
        }

        List<UserProfile> profileList = profileSelectAdapter.mProfileList;
        if (profileList == null) {
            return;
        }

        for (UserProfile profile : profileList) {
            if (selectedProfile.profileId == profile.profileId) {
                waitForBookDataToBeUpToDate(profile);
                return;
            }
        }

    }

    /**
     * Acts only for guest accounts whose list is null or empty. It requests the profiles again,
     * passing the doNotUseCache flag (false), and creates a guest profile only if that answer is
     * empty too.
     */
    private void checkAndCreateGuestProfileIfNeeded() {
        if (!ILTApplication.accountIsGuestAccount()) {
            return;
        }
        if (userProfileList != null && userProfileList.size() > 0) {
            return;
        }

        final boolean doNotUseCache = false;

        ILTAPI.getInstance().getProfilesWithCallback(ILTApplication.selectedSubscription, new ILTAPI.Callback() {
            @Override
            public void listValue(List<?> aUserProfileList) {
                debug_log("ProfileSelectActivity: got profiles: " + aUserProfileList);
                if (aUserProfileList.size() == 0) {
                    createGuestProfile();
                }
            }

        }, doNotUseCache);
    }

    /**
     * Auto-selects only when all three hold: the list exists, it has exactly one profile, and the
     * account is a student account.
     */
    private void checkAndAutoSelectSingleProfileForStudentAccount() {
        List<UserProfile> profileList = profileSelectAdapter.mProfileList;
        if (profileList == null) {
            return;
        }
        if (profileList.size() != 1) {
            return;
        }

        if (!ILTApplication.accountIsStudentAccount()) {
            return;
        }
        waitForBookDataToBeUpToDate(profileList.get(0));
    }

    private void createGuestProfile() {
        showPleaseWaitMessageWithId(se.calbedex.polyglutt.R.string.message_creating_guest_profile);
        Random rand = new Random();
        // nextInt(10) + 1 gives an avatar id from 1 to 10, sent as a string.
        String randomAvatarId = String.valueOf(rand.nextInt(10) + 1);

        String guestProfileName = getString(se.calbedex.polyglutt.R.string.label_guest_profile_name);

        ILTAPI.getInstance().createProfileWithNameAndAvatar(ILTApplication.selectedSubscription, guestProfileName, randomAvatarId, new ILTAPI.Callback() {
            @Override
            public void booleanValue(boolean success) {
                // On failure, the wait message is hidden and an error box is shown. On success,
                // the list is refreshed first and then the message is hidden.
                if (!success) {
                    String couldntCreateNewProfileTitle = getResources().getString(se.calbedex.polyglutt.R.string.message_error_occurred);
                    String couldntCreateNewProfileMessage = getResources().getString(se.calbedex.polyglutt.R.string.message_couldnt_create_new_profile);
                    hidePleaseWaitMessage();
                    presentMessageBox(couldntCreateNewProfileTitle, couldntCreateNewProfileMessage, null);
                    return;
                }
                refreshProfileList();
                hidePleaseWaitMessage();
            }
        });
    }


    /**
     * Posting the runnable again from onStart does not create a second chain, because onStop
     * removed the earlier one.
     */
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

    private void presentMessageBox(String title, String message, MessageBoxFragment.Callback callback) {
        MessageBoxFragment fragment = new MessageBoxFragment();
        fragment.title = title;
        fragment.message = message;
        fragment.setCallback(callback);
        fragment.show(getSupportFragmentManager().beginTransaction(), MessageBoxFragment.TAG);
    }

    /**
     * Both read the ILTOpenId singleton. Together they decide whether profile creation and
     * book-data waiting may go online.
     */
    public boolean hasInternetConnection() {
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    private void debug_log(String aString) {
        Log.d(getClass().getSimpleName(), aString);
    }

    // The browser's sign-in result (ILTOpenId.authorize from this screen) is handed on, as the splash does.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ILTOpenId.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
