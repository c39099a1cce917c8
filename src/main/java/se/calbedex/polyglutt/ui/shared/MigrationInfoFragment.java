/*
 * Decides whether to show a full-screen dialog, which is shown at most once per calendar day and
 * only when the running package name equals one fixed value.
 * checkPolylinoNOMigrationInfoWithActivity is the entry point. If both tests pass, it shows the
 * dialog and records today's date in shared preferences; otherwise it calls the callback at once
 * with type 0. The dialog's close button sends the same completion and dismisses the dialog. Its
 * update button opens the store page of a second package, trying the market scheme first and the
 * web page second.
 */
package se.calbedex.polyglutt.ui.shared;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;

/**
 * MigrationInfoFragment is an activity window for displaying the Polylino per-language app to
 * Polylino universal app migration info to users.
 * <p>
 * The view layouts are defined in
 * <ul>
 * <li>res/layout/fragment_migration_info.xml
 * </ul>
 */

public class MigrationInfoFragment extends DialogFragment {
    /**
     * Tag under which the dialog is added to the activity's fragment manager.
     */
    public static String TAG = "MigrationInfoFragment";

    private Callback callback;

    /**
     * Lets the caller learn when the flow ends; the base onCompleted does nothing, so callers
     * override it. Every call in this class passes 0 as completeType.
     */
    public static class Callback {
        public void onCompleted(int completeType) {}
    }

    public void setCallback(Callback setCallback) {
        callback = setCallback;
    }

    protected boolean callbackSet() {
        return callback != null;
    }

    /**
     * Preferences key holding the yyyy-MM-dd string of the last day the dialog was shown; an
     * absent key means it was never shown or was cleared.
     */
    private static String ShowPolylinoNOMigrationInfoDateKey = "ShowPolylinoNOMigrationInfoDate";

    public static String getShowPolylinoNOMigrationInfoDate() {
        SharedPreferences prefs = ILTApplication.getSharedPreferences(ILTApplication.getApp());
        return prefs.getString(ShowPolylinoNOMigrationInfoDateKey, null);
    }

    // date

    static void storeShowPolylinoNOMigrationInfoDate() {
        SharedPreferences.Editor ed = ILTApplication.getSharedPreferencesEditor(ILTApplication.getApp());
        String dateString = getCurrentDateString();
        ed.putString(ShowPolylinoNOMigrationInfoDateKey, dateString);
        // apply writes to disk asynchronously, but the in-memory preferences hold the new value at
        // once, so a check made right after returns false.
        ed.apply();
    }

    public static void clearShowPolylinoNOMigrationInfoDate() {
        SharedPreferences.Editor ed = ILTApplication.getSharedPreferencesEditor(ILTApplication.getApp());
        // Removing the key makes the next check show the dialog again, because a null stored value
        // never equals today's string.
        ed.remove(ShowPolylinoNOMigrationInfoDateKey);
        ed.apply();
    }
    // date end

    // returns a date string in the format yyyy-MM-dd
    public static String getCurrentDateString() {
        // Day precision is what limits the dialog to once per day; the string uses the default
        // locale and time zone, so the day boundary is local to the device.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        String dateString = simpleDateFormat.format(new Date());
        return dateString;
    }

    // Whether the Polylino per-language app to universal app migration info should be shown.
    public static boolean shouldShowPolylinoNOMigrationInfo() {
        // show if not stored today
        String currentDateString = getCurrentDateString();
        String storedDateString = getShowPolylinoNOMigrationInfoDate();
        // A null stored value (never shown) makes equals false, so the dialog is due; an equal
        // string means it was already shown today.
        if (!currentDateString.equals(storedDateString)) {
            return true;
        }
        return false;
    }

    static public boolean isPolylinoNO() {
        String appPackageName = "";
        // If reading the package name throws, the empty default stays and the method returns
        // false.
        try {
            appPackageName = ILTApplication.getApp().getPackageName();
        } catch (Exception e) {}

        if (appPackageName.equals("se.calbedex.polyglutt_no")) {
            return true;
        }
        return false;
    }

    static public void showPolylinoNOMigrationInfoInActivity(AppCompatActivity activity, Callback callback) {
        // With no activity nothing is shown, no date is stored and the callback is not called.
        if (activity == null) {
            return;
        }

        MigrationInfoFragment dialog = new MigrationInfoFragment();
        dialog.setCallback(callback);
        dialog.show(activity.getSupportFragmentManager(), MigrationInfoFragment.TAG);
        // The date is stored when show is requested, not when the user closes the dialog, so a
        // dialog dismissed another way still counts as shown today.
        MigrationInfoFragment.storeShowPolylinoNOMigrationInfoDate();
    }

    static public void checkPolylinoNOMigrationInfoWithActivity(AppCompatActivity activity, Callback callback) {
        if (MigrationInfoFragment.isPolylinoNO()
                && MigrationInfoFragment.shouldShowPolylinoNOMigrationInfo()) {
            MigrationInfoFragment.showPolylinoNOMigrationInfoInActivity(activity, callback);
        } else {
            // When nothing is shown, the caller is told at once so its flow goes on; when the
            // dialog is shown, this notice comes from the close button instead.
            if (callback != null) {
                callback.onCompleted(0);
            }
        }
    }

    // The Polylino universal app's URL scheme
    final private static String polylinoUniversalURLScheme = "no.ilteducation.polyglutt";

    // Tries to redirect to the Polylino universal app, if it is installed.
    // Returns false if no app handles the URL scheme.
    static private boolean redirectToPolylinoUniversalIfInstalled() {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(polylinoUniversalURLScheme + "://"));
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ILTApplication.getApp().startActivity(launchIntent);
            return true;
        } catch (ActivityNotFoundException anf) {
        }
        return false;
    }

    static private void openPolylinoUniversalPlayStorePage() {
        try {
            // The market scheme is handled by the store app; if no activity handles it, the catch
            // retries with the store's web page, which a browser can open.
            Intent updateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + polylinoUniversalPackageName));
            // The activity is started from the application context rather than an activity, which
            // Android allows only with FLAG_ACTIVITY_NEW_TASK.
            updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ILTApplication.getApp().startActivity(updateIntent);
        } catch (android.content.ActivityNotFoundException anf) {
            Intent updateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" +
                            polylinoUniversalPackageName));
            updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ILTApplication.getApp().startActivity(updateIntent);
        }
}

    static final String polylinoUniversalPackageName = "se.calbedex.polyglutt_de";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built, for the full-screen theme
        // to take effect.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_migration_info, container, false);

        Button update_button = (Button) rootView.findViewById(R.id.update_button);
        update_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores rapid repeated taps so the store is not launched twice.
                if (ILTApplication.shouldPreventDoubleClick())
                    return;
                openPolylinoUniversalPlayStorePage();
                callbackSet();
            }
        });

        ImageButton close_button = (ImageButton) rootView.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ILTApplication.shouldPreventDoubleClick())
                    return;
                // The callback is optional; it is notified before dismiss, while the fragment is
                // still attached.
                if (callbackSet()) {
                    callback.onCompleted(0);
                }
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The dialog's window is available here after super.onStart. Setting MATCH_PARENT replaces
        // the default wrap-content size, and a dimAmount of 0.35 dims the screen behind the
        // dialog.
        if (getDialog() != null) {
            final int width = ViewGroup.LayoutParams.MATCH_PARENT;
            final int height = ViewGroup.LayoutParams.MATCH_PARENT;
            Window window = getDialog().getWindow();
            window.setLayout(width, height);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.35f;
            window.setAttributes(params);
        }
    }

    private static void debug_log(String message) {
        Log.d("MigrationInfoFragment", message);
    }

}
