/*
 * Runs the child-mode categories screen, which has a locked exit. The back key and the top bar's
 * off button both open UnlockBoxFragment. The activity finishes only when that dialog reports a
 * correct answer. On creation it applies the app theme, shows the selected user profile's picture
 * and adds a CategoriesFragment. While the screen is started, a main-thread handler runs an
 * authorization check every 15 minutes: onStart posts it, onStop removes it, and the sign-in
 * result comes back through onActivityResult.
 */
package se.calbedex.polyglutt.ui.childmode;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.UserProfile;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.bookshelf.CategoriesFragment;
import se.calbedex.polyglutt.utils.Theme;

public class ChildModeCategoriesActivity extends AppCompatActivity {

    //region properties
    private int profileId;
    /**
     * Set only on a fresh creation; after recreation from saved state the fragment manager
     * restores the fragment and this field stays null.
     */
    private CategoriesFragment categoriesFragment;
    //endregion

    //region overrides
    @Override
    protected void attachBaseContext(Context context) {
        // Every resource lookup of this activity goes through the context returned by the
        // application's configuration helper, applied before onCreate runs.
        super.attachBaseContext(ILTApplication.updateConfigurationContext(context));
    }

    @Override
    public void onBackPressed() {
        // Back asks for the unlock box instead of closing child mode directly.
        showUnlockBox();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop so the authorization check runs only while the screen is started;
        // post runs it once right away, then the runnable reschedules itself.
        startAuthorizationRepeatingTask();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the pending run so no check fires while stopped; the next onStart begins the
        // cycle again with an immediate run.
        stopAuthorizationRepeatingTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(Theme.getAppTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_childmode_categories);

        // Defaults to 0 when the intent carries no profileId extra.
        this.profileId = getIntent().getIntExtra("profileId", 0);

        Toolbar topBar = findViewById(R.id.topbar);
        this.setSupportActionBar(topBar);

        // The picture comes from the application-wide selected profile, not from profileId.
        this.setUserProfile(ILTApplication.selectedUserProfile);
        this.connectButtonsToListener();

        if (findViewById(R.id.fragment_container) != null) {
            // On recreation the fragment manager has already restored the categories fragment, so
            // adding it again would stack a second copy in the container.
            if (savedInstanceState != null) {
                return;
            }
            this.categoriesFragment = CategoriesFragment.newInstance(true);
            this.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, this.categoriesFragment).commit();
        }
    }
    //endregion

    //region events
    private void showUnlockBox() {
        // A new dialog is built on each request; its callback finishes the activity only when
        // unlocked, so a wrong answer or the close button keeps child mode open.
        UnlockBoxFragment unlockBoxFragment = new UnlockBoxFragment();
        unlockBoxFragment.setCallback(new UnlockBoxFragment.Callback(){
            @Override
            public void unlockPressed(UnlockBoxFragment dialog, boolean isUnlocked) {
                if (isUnlocked) {
                    finish();
                }
            }
        });
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        unlockBoxFragment.show(fragmentTransaction, UnlockBoxFragment.TAG);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the application reports a double click the tap is ignored, so one quick double
            // tap cannot open two unlock dialogs.
            if (ILTApplication.shouldPreventDoubleClick()) {
                return;
            }
            int button_id = v.getId();
            if (button_id == R.id.childmode_off_button) {
                showUnlockBox();
            } else {
                debug_log("onClick:unhandled button " + Integer.toString(button_id));
            }

        }
    };
    //endregion

    //region UI helpers
    private void connectButtonsToListenerForView(View view) {
        if (view == null) {
            return;
        }
        // getTouchables collects the touchable views of the top bar; only Buttons and ImageButtons
        // get the shared listener, other touchables keep their own behaviour.
        ArrayList<View> touchables = view.getTouchables();
        for (View v : touchables) {
            if (v instanceof Button) {
                Button b = (Button)v;
                b.setOnClickListener(onClickListener);
            } else if (v instanceof ImageButton) {
                ImageButton b = (ImageButton)v;
                b.setOnClickListener(onClickListener);
            }
        }
    }

    private void connectButtonsToListener() {
        // Only the top bar's buttons are wired to onClickListener here.
        View view = findViewById(R.id.topbar);
        if (view != null) {
            this.connectButtonsToListenerForView(view);
        }
    }

    public void setUserProfile(UserProfile up) {
        // A null profile leaves the profile image as it is.
        if (up == null) {
            return;
        }
        int resourceId = up.getResourceIdWithContext(this);
        // A resource id of 0 means the profile has no image resource, so nothing is loaded.
        if (resourceId != 0) {
            ImageView iv = (ImageView) findViewById(R.id.profile_image);
            if (iv != null) {
                // Picasso loads the drawable, scales it to 56 by 56 pixels and sets it on the
                // image view.
                Picasso.get().load(resourceId).resize(56,56).into(iv);
            }
        }
    }
    //endregion

    //region access token
    private final Handler authorizationHandler = new Handler(Looper.getMainLooper());
    /**
     * 15 * 60 * 1000 = 900000 ms between checks.
     */
    private final int authorizationRepeatingTaskDelayMillis = 15 * 60 * 1000;//15 minutes
    private final Runnable authorizationRunnable = new Runnable() {
        @Override
        public void run() {
            debug_log("ChildModeCategoriesActivity:authorize");
            ILTOpenId openId = ILTOpenId.getInstance();
            if (openId == null) {
                return;
            }
            // Offline but authorized for offline use only reschedules.
            if (!openId.hasInternetConnection()) {
                if (openId.isAuthorizedForOfflineUse()) {
                    authorizationHandler.postDelayed(this, authorizationRepeatingTaskDelayMillis);
                    return;
                }
            }
            // Reached when online, or when offline without offline authorization; authorize is
            // called only when the service says a refresh is due, and the cycle is rescheduled
            // either way.
            if (openId.shouldRefreshAuthentication()) {
                openId.authorize(ChildModeCategoriesActivity.this);
            }
            if (authorizationHandler == null) {
                return;
            }
            // A missing instance above ends the cycle until onStart posts again.
            authorizationHandler.postDelayed(this, authorizationRepeatingTaskDelayMillis);
        }
    };

    private void startAuthorizationRepeatingTask() {
        if (authorizationHandler == null) {
            return;
        }
        authorizationHandler.post(authorizationRunnable);
    }

    private void stopAuthorizationRepeatingTask() {
        if (authorizationHandler == null) {
            return;
        }
        authorizationHandler.removeCallbacks(authorizationRunnable);
    }
    //endregion

    private void debug_log(String message) {
        Log.d(this.getClass().getSimpleName(), message);
    }

    // The browser's sign-in result (ILTOpenId.authorize from this screen) is handed on, as the splash does.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ILTOpenId.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
