/*
 * Signs in the "nosub" account and waits up to 5 s for the splash to show a message box whose
 * title is the missing-subscription text, while the access token is still valid. Pressing the
 * box's OK button drops the token and shows the login button again. AppHost.idle runs the main
 * looper between steps so the app's background work can post its results.
 */
package se.calbedex.polyglutt.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class NoSubscriptionTest {

    @Test
    public void noSubscriptionShowsTheMessageThenLogsOut() throws Exception {
        Activity splash = TestApp.signIn("nosub");
        FragmentActivity activity = (FragmentActivity) splash;
        // waitFor polls every 100 ms and returns false on timeout, so a message that never comes
        // fails here rather than at the cast below.
        assertTrue(AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(MessageBoxFragment.TAG) != null, 5000));
        View box = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MessageBoxFragment.TAG)).getDialog().getWindow().getDecorView();
        assertEquals(splash.getString(R.string.message_subscription_missing_title), ((TextView) box.findViewById(R.id.titleLabel)).getText().toString());
        assertTrue(ILTOpenId.getInstance().hasValidAccessToken());

        box.findViewById(R.id.ok_button).performClick();
        AppHost.idle(100);

        assertFalse(ILTOpenId.getInstance().hasValidAccessToken());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_button).getVisibility());
        // the sign-in waits for the login button and doesn't start again by itself
        AppHost.idle(2000);
        assertFalse(ILTOpenId.getInstance().isAuthorizing);
    }
}
