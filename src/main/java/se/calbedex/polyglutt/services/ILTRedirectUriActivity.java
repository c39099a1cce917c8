/*
 * Receives the OpenID redirect and routes it. When the redirect carries reauthenticate=auto, it
 * selects the service matching the URI scheme, logs out, rebuilds a login from the URI's code and
 * opens the splash screen. Any other redirect goes to AppAuth's response handling, and the
 * activity finishes right away in every case.
 */
package se.calbedex.polyglutt.services;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.openid.appauth.AuthorizationManagementActivity;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.ui.splash.SplashScreenActivity;

// Receives the OpenID redirect URI and hands it on for handling.
public class ILTRedirectUriActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        Uri intentData = intent.getData();
        if (intentData != null) {
            String reauthenticate = intentData.getQueryParameter("reauthenticate");
            // Compared case-insensitively, so Auto or AUTO also take this branch.
            if ((reauthenticate != null) && reauthenticate.equalsIgnoreCase("auto")) {
                // reauthorize with the 'code' of the intentData's query part
                String scheme = intentData.getScheme();

                // The scheme alone picks the service; if none matches, nothing is started and the
                // activity just finishes.
                ILTService foundService = ILTService.getAvailableServiceWithRedirectUrlString(scheme);

                if (foundService != null) {
                    ILTApplication.selectService(foundService);
                    // Logout has to come first: it clears the saved state and isAuthorizing before
                    // the new flow sets them.
                    ILTOpenId.getInstance().logout(); // delete any prior state
                    ILTOpenId.getInstance().reauthorizeWithRedirectUri(intentData);

                    Intent nextIntent = SplashScreenActivity.createNewIntent();
                    this.startActivity(nextIntent);
                }
            }
            else {
                // Pass the redirect URI to AppAuth for handling:

                Intent responseHandlingIntent = AuthorizationManagementActivity.createResponseHandlingIntent(this, intentData);
                this.startActivity(responseHandlingIntent);
            }
        }

        this.finish();
    }

}
