/*
 * Decides whether to show a full-screen "unsupported version" notice and, when needed, shows it.
 * checkUnsupportedInfoWithActivity shows the dialog only when isDeprecated is true and either the
 * cutoff time has passed or the notice has not yet been shown today. Otherwise it reports 0 to the
 * callback at once. The date the notice was last shown is kept in shared preferences and written
 * whenever the dialog is requested. Past the cutoff, the OK button is disabled. Dismissing the
 * dialog with no callback, or past the cutoff, finishes the activity and exits the process;
 * otherwise the callback receives 1.
 */
package se.calbedex.polyglutt.ui.shared;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;

public class UnsupportedDialogFragment extends DialogFragment
{
    /**
     * This is used both as the fragment manager tag and as the log tag.
     */
    public static String TAG = "UnsupportedDialogFragment";
    private static final String ShowUnsupportedInfoDateKey = "ShowUnsupportedInfoDateKey";

    /**
     * The callback is a concrete class with a no-op default, so callers override only onCompleted.
     */
    public static class Callback
    {
        public void onCompleted(int result)
        {
            return;
        }
    }

    private Callback callback;
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rapid repeat taps are dropped before any button handling.
            if (ILTApplication.shouldPreventDoubleClick())
            {
                return;
            }
            if (v.getId() == R.id.ok_button)
            {
                // Dismissing leads to onDismiss, which decides between reporting to the callback
                // and exiting.
                dismiss();
            }
            else
            {
                debug_log("onClick:unhandled button " + Integer.toString(v.getId()));
            }
        }
    };

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    protected boolean callbackSet()
    {
        return callback != null;
    }

    // Storing & retrieving the date the unsupported info was shown

    public static String getShowUnsupportedInfoDate()
    {
        // This returns null when the date has never been stored or has been cleared.
        return ILTApplication.getSharedPreferences(ILTApplication.getApp()).getString(ShowUnsupportedInfoDateKey, null);
    }

    static void storeShowUnsupportedInfoDate()
    {
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(ILTApplication.getApp());
        editor.putString(ShowUnsupportedInfoDateKey, getCurrentDateString());
        // apply writes to disk in the background, while later reads in the same process see the
        // new value at once.
        editor.apply();
    }

    public static void clearShowUnsupportedInfoDate()
    {
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(ILTApplication.getApp());
        editor.remove(ShowUnsupportedInfoDateKey);
        editor.apply();
    }

    public static String getCurrentDateString()
    {
        // The day boundary follows the device's default time zone, which SimpleDateFormat uses.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(new Date());
    }

    static public boolean shouldShowUnsupportedInfo()
    {
        if (isUnsupported())
        {
            return true;
        }
        // A null stored date never equals today's string, so the first check after install or
        // clearing returns true.
        return !getCurrentDateString().equals(getShowUnsupportedInfoDate());
    }

    private static long getCurrentTime()
    {
        // The time is converted to seconds since the epoch so it can be compared with the cutoff
        // below.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * @return true if the current version of Polyglutt is no longer supported due to
     * 'isDeprecated' being true, and time being later than 2023-07-01 12:00:00 (UTC)
     */
    public static boolean isUnsupported()
    {
        if (!isDeprecated())
        {
            return false;
        }
        else
            // 1688212800 is the timestamp for '2023-07-01 12:00:00 (UTC)'.
            return getCurrentTime() > 1688212800;
    }


    public static void showUnsupportedInfoInActivity(AppCompatActivity activity, Callback callback)
    {
        // With no activity, nothing is shown, no date is stored, and the callback is never called.
        if (activity == null)
        {
            return;
        }
        UnsupportedDialogFragment unsupportedDialogFragment = new UnsupportedDialogFragment();
        unsupportedDialogFragment.setCallback(callback);
        unsupportedDialogFragment.show(activity.getSupportFragmentManager(), TAG);
        // The date is stored as soon as showing is requested, so a second check on the same day
        // stays quiet unless the cutoff has passed.
        storeShowUnsupportedInfoDate();
    }

    /**
     * The call will show an 'unsupported' message box IF there is something
     * to tell to the user.
     * @param activity
     * @param callback the call will be called whatever happened,
     *                 if you need to know if the user pressed the OK button
     *                 check the result passed to Callback.onCompleted, 1 if OK
     */
    public static void checkUnsupportedInfoWithActivity(AppCompatActivity activity, Callback callback)
    {
        // Because of the short-circuit, the date check is only consulted when isDeprecated is
        // true.
        if (!isDeprecated() || !shouldShowUnsupportedInfo())
        {
            if (callback != null)
            {
                callback.onCompleted(0);
            }
        }
        else
        {
            // Here the callback is not called directly; onDismiss reports the result later.
            showUnsupportedInfoInActivity(activity, callback);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The style must be set in onCreate, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_unsupported_info, container, false);
        Button button = view.findViewById(R.id.ok_button);
        button.setOnClickListener(onClickListener);
        // Past the cutoff, the message is replaced and the OK button is dimmed and disabled, so
        // the user cannot dismiss the dialog through it.
        if (isUnsupported())
        {
            TextView infoTextView = view.findViewById(R.id.message_label_unsupported);
            if (infoTextView != null)
            {
                infoTextView.setText(R.string.deprecated_version);
            }
            button.setEnabled(false);
            button.setAlpha(0.5f);
        }
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // getDialog is null when the fragment is hosted as a plain view rather than as a dialog.
        if (getDialog() != null)
        {
            final Window window = getDialog().getWindow();
            // The dialog window is stretched to fill the whole screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // adjust dim (semi transparent 'layer' over screen) to 35%
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0.35f;
            window.setAttributes(lp);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Without a callback, or past the cutoff, the process is ended instead of continuing: the
        // activity finishes and System.exit(0) follows.
        if (!callbackSet() || isUnsupported())
        {
            getActivity().finish();
            System.exit(0);
        }
        else
        {
            // A result of 1 tells the caller that the notice was acknowledged.
            callback.onCompleted(1);
        }
    }

    static private void debug_log(String message)
    {
        Log.d(TAG, message);
    }

    /**
     * As written, this returns false. As a result, isUnsupported is false and
     * checkUnsupportedInfoWithActivity reports 0 without showing anything.
     */
    static public boolean isDeprecated()
    {
        return false;
    }
}
