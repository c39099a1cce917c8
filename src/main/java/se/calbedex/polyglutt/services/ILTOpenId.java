/*
 * A single shared instance drives an OpenID Connect authorization-code login through AppAuth,
 * saves the resulting AuthState in SharedPreferences and answers questions about token lifetime. A
 * login starts in authorize, or in reauthorizeWithRedirectUri for a redirect that arrives from
 * outside. authorize continues in onActivityResult and then exchangeTokens, whose callback saves
 * the state and copies claims from the ID and access tokens in validateTokenResponse. When a
 * refresh token is stored, authorize calls refreshTokens instead. getInstance must follow a
 * service selection, because each call copies that service's issuer, client and redirect settings
 * into static fields. isAuthorizing is set when a flow starts and cleared by the token callbacks
 * and several failure paths; separately, the issuer's key set can be fetched in the background
 * into certificatesMap.
 */
package se.calbedex.polyglutt.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretPost;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.ui.splash.SplashScreenActivity;
import se.calbedex.polyglutt.utils.JWebToken;

public class ILTOpenId {

    /**
     * Created when the class loads, and its constructor reads the saved AuthState, so
     * ILTApplication.getApp() must already be usable at that point.
     */
    private static final ILTOpenId instance = new ILTOpenId();

    /**
     * One client with 60-second connect, read and write timeouts, used for the key-set download.
     */
    private OkHttpClient httpClient =
            new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

    /**
     * Created lazily by the flow step that needs it and disposed after token handling, so it is
     * null between flows.
     */
    private AuthorizationService authorizationService;

    /**
     * Null when no login exists; a new flow replaces it with a fresh AuthState, and writeAuthState
     * saves it as JSON.
     */
    private AuthState authState;                // TokenResponse and AuthorizationResponse

    /**
     * While this is true authorize does nothing, so every finishing path of a flow has to set it
     * back to false.
     */
    public boolean isAuthorizing;               // to avoid a race

    /**
     * Passed to startActivityForResult and matched in onActivityResult to recognise the
     * authorization result.
     */
    private static final int REQUESTCODE = 1177; // just whatever number…

    /**
     * Key id to encoded key, replaced by getIssuerCertificatesFromServer after a successful
     * download; null before that.
     */
    private Map<String, String> certificatesMap;
    private static final String kKeysEndpointPath = "/v2/keys"; // endpoint to get certificates, used as issuer+kKeysEndpointPath

    /**
     * Claims copied from the ID token by validateTokenResponse and cleared by logout; the
     * authorization checks below need both sub and exp.
     */
    public String idToken_preferred_username;
    public String idToken_name;
    public String idToken_sub;
    /**
     * Zero means no claim was read, and every check below treats zero as not logged in.
     */
    public long idToken_exp; // seconds since 1970

    /**
     * Subject of the access token, set in validateTokenResponse; logout does not reset it.
     */
    public String accessToken_sub;

    /**
     * These are overwritten on every getInstance call, so they hold the settings of the service
     * that was selected at the most recent call.
     */
    protected static String kEndpoint;
    private static String kIssuer;
    private static String kClientId;
    private static String kClientSecret;
    private static String kRedirectUrl;


    /**
     * Restores any saved login before the instance is used; validateTokenResponse, run from here,
     * also sets isAuthorizing to false.
     */
    private ILTOpenId() {
        this.readAuthState();
        this.isAuthorizing = false;
    }

    /**
     * Throws if no service has been selected. Otherwise it refreshes the static configuration from
     * that service and returns the one instance.
     */
    public static ILTOpenId getInstance() {
        if (ILTApplication.selectedService == null) {
            throw new RuntimeException("ILTOpenId called without service selected");
        }

        kEndpoint = ILTApplication.selectedService.endpoint;
        kIssuer = ILTApplication.selectedService.openIdIssuer;
        kClientId = ILTApplication.selectedService.clientId;
        kClientSecret = ILTApplication.selectedService.clientSecret;
        kRedirectUrl = ILTApplication.selectedService.openIdRedirectUrl;

        return instance;
    }

    protected ILTOpenId readResolve() {
        if (ILTOpenId.instance != null) {
            throw new RuntimeException("ILTOpenId: cannot be created through serialization");
        }

        return ILTOpenId.instance;
    }

    /**
     * Returns null without an AuthState. A non-null refresh token sends authorize down the refresh
     * path.
     */
    protected String getRefreshToken() {
        if (authState == null) {
            return null;
        }
        return authState.getRefreshToken();
    }

    public String getAccessToken() {
        if (authState == null) {
            return null;
        }
        return authState.getAccessToken();
    }

    // milliseconds since 1970
    protected long getAccessTokenExpirationTime() {
        // Returns 0 without an AuthState; both access-token checks treat 0 as no usable token.
        if (this.authState == null) {
            return 0;
        }
        return this.authState.getAccessTokenExpirationTime();
    }

    /**
     * Static, so these return whatever the last getInstance call copied from the selected service.
     */
    static String getClientIDString() {
        return kClientId;
    }

    static String getClientSecretString() {
        return kClientSecret;
    }

    /**
     * A later call with another context reuses the existing service; the context only matters for
     * the first call after a dispose.
     */
    private void createAuthorizationServiceIfNeeded(Context context) {
        if (this.authorizationService != null) {
            return;
        }
        this.authorizationService = new AuthorizationService(context);
    }

    /**
     * Disposing lets the next flow create a new service with its own context.
     */
    private void disposeAuthorizationServiceIfNeeded() {
        if (this.authorizationService == null) {
            return;
        }
        this.authorizationService.dispose();
        this.authorizationService = null;
    }

    /**
     * Ignored when the activity is null or a flow is running. With a stored refresh token it
     * refreshes; otherwise it builds a code-flow request with scope openid profile and launches
     * the browser tab.
     */
    public void authorize(Activity activity) {
        if (activity == null) {
            return;
        }
        if (this.isAuthorizing) {
            return;
        }
        this.isAuthorizing = true;

        // isAuthorizing is already true here, and the refresh callback is what clears it.
        if (this.getRefreshToken() != null) {
            this.refreshTokens(activity); // we've been authorized before, so lets try refresh
            return;
        }

        // Both endpoints are the issuer plus a suffix; for example, an issuer ending in /oidc
        // gives /oidc/authorize and /oidc/v2/token.
        String authorizationEndpointStr = kIssuer + "/authorize";
        String tokenEndpointStr = kIssuer + "/v2/token";

        AuthorizationServiceConfiguration serviceConfiguration =
                new AuthorizationServiceConfiguration(
                        Uri.parse(authorizationEndpointStr), /* auth endpoint */
                        Uri.parse(tokenEndpointStr)); /* token endpoint */

        // Replace previous AuthState
        this.authState = new AuthState(serviceConfiguration);

        String responseTypeString = "code";

        AuthorizationRequest authRequest =
                new AuthorizationRequest.Builder(
                        serviceConfiguration, /* the authorization service configuration */
                        kClientId, /* the client ID, typically pre-registered and static */
                        responseTypeString, /* the response_type value: we want a code */
                        Uri.parse(kRedirectUrl)
                ) /* the redirect URI to which the auth response is sent */
                        .setScope("openid profile")
                        .build();

        // The activity becomes the service's context only if no service exists yet.
        this.createAuthorizationServiceIfNeeded(activity);

        Intent authIntent;
        try {
            // This throws when no suitable browser can handle the request. In that case the flag
            // is cleared and, when the caller is the splash screen, it shows its no-browser
            // message.
            authIntent = this.authorizationService.getAuthorizationRequestIntent(authRequest);
        }
        catch (Exception e) {
            this.debug_log(e.getLocalizedMessage());
            this.isAuthorizing = false;
            if (activity instanceof SplashScreenActivity) {
                SplashScreenActivity loginActivity = (SplashScreenActivity)activity;
                loginActivity.showNoWebBrowserMessage();
            }
            return;
        }

        // The result reaches this class only if the activity's onActivityResult forwards it to
        // onActivityResult below.
        activity.startActivityForResult(authIntent, REQUESTCODE);   // launch Custom Tap
    }

    /**
     * Other request codes are ignored. A response is stored in authState and followed by the token
     * exchange; otherwise the exception is logged and isAuthorizing is cleared.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUESTCODE) {
            if (intent == null) {
                this.debug_log("onActivityResult:got null Intent:ignoring");
                return;
            }

            AuthorizationResponse resp = AuthorizationResponse.fromIntent(intent);
            AuthorizationException ex = AuthorizationException.fromIntent(intent);
            if (resp != null) {
                this.debug_log("Got authCode");
                this.authState.update(resp, ex);
                this.exchangeTokens();
            } else {
                this.debug_log("Got authException: " + ex.errorDescription);
                this.isAuthorizing = false;
            }
        }
    }

    // Builds an authorization response from the redirect URI's code and the new request's state,
    // then exchanges it for tokens.
    public void reauthorizeWithRedirectUri(Uri intentUri) {
        // Set first, so an authorize call made during this flow returns at once; the
        // exchangeTokens callback clears it.
        this.isAuthorizing = true;

        // Disposing here makes the service below be created with the application context rather
        // than an earlier activity.
        this.disposeAuthorizationServiceIfNeeded();

        String authorizationEndpointStr = kIssuer + "/authorize";
        String tokenEndpointStr = kIssuer + "/v2/token";

        AuthorizationServiceConfiguration serviceConfiguration =
                new AuthorizationServiceConfiguration(
                        Uri.parse(authorizationEndpointStr), /* auth endpoint */
                        Uri.parse(tokenEndpointStr)); /* token endpoint */

        // Replace previous AuthState
        this.authState = new AuthState(serviceConfiguration);

        String responseTypeString = "code";

        // This request is not launched in a browser; it only gives the built response its
        // configuration and state. With no code verifier or nonce, the token exchange carries just
        // the code and the client secret.
        AuthorizationRequest authRequest =
                new AuthorizationRequest.Builder(
                        serviceConfiguration, /* the authorization service configuration */
                        kClientId, /* the client ID, typically pre-registered and static */
                        responseTypeString, /* the response_type value: we want a code */
                        Uri.parse(kRedirectUrl)
                ) /* the redirect URI to which the auth response is sent */
                        .setScope("openid profile")
                        .setCodeVerifier(null) // guard against the library snatching a random
                        .setNonce(null)
                        .build();

        this.createAuthorizationServiceIfNeeded(ILTApplication.getApp());

        try {
            // The returned intent is not used. If building it throws, the method returns without a
            // token exchange and with isAuthorizing still true.
            this.authorizationService.getAuthorizationRequestIntent(authRequest);
        }
        catch (Exception e) {
            this.debug_log(e.getLocalizedMessage());
            return;
        }

        // Make a copy of the authRequests's 'state' and add it to the query part and hope it matches
        String intentState = authRequest.state;
        this.debug_log("authRequest.state:" + intentState);

        Uri.Builder builder = intentUri.buildUpon().clearQuery();

        String s1 = intentUri.getQueryParameter("code");

        builder.appendQueryParameter("code", s1);

        builder.appendQueryParameter("state", intentState);

        Uri frankenUri = builder.build();

        AuthorizationResponse resp = new AuthorizationResponse.Builder(authRequest).fromUri(frankenUri).build();
        if (resp != null) {
            this.debug_log("Got authCode");
            this.authState.update(resp, /* exception */null);
            this.exchangeTokens();
        }
    }

    /**
     * Turns the stored authorization response into a code-for-token request and sends it with the
     * client secret posted in the body. If there is no response to exchange, it returns early and
     * leaves isAuthorizing as it was.
     */
    private void exchangeTokens() {
        this.debug_log("exchangeTokens");

        ClientSecretPost clientSecret = new ClientSecretPost(kClientSecret);

        this.createAuthorizationServiceIfNeeded(ILTApplication.getApp());

        TokenRequest tokenRequest = null;
        AuthorizationResponse resp = this.authState.getLastAuthorizationResponse();
        if (resp != null) {
            tokenRequest = resp.createTokenExchangeRequest();
        }
        if (tokenRequest == null) {
            // FAIL
            return;
        }

        this.authorizationService.performTokenRequest(tokenRequest, clientSecret, new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(
                    TokenResponse resp,
                    AuthorizationException ex) {

                // Saved even on failure, since update records the error in the AuthState that
                // readAuthState later restores.
                ILTOpenId.this.authState.update(resp, ex);
                ILTOpenId.this.writeAuthState();
                if (resp != null) {
                    ILTOpenId.this.validateTokenResponse(resp);
                } else {
                    ILTOpenId.this.debug_log("Got authException: " + ex.errorDescription);
                }
                ILTOpenId.this.isAuthorizing = false;
            }
        });
    }

    // At this point in time we have got the authorization/authentication tokens,
    // so now lets be sure they are OK. (As soon as the appauth library says so)
    private void validateTokenResponse(TokenResponse resp) {
        if (resp != null) {
            try {
                JWebToken idToken = new JWebToken(resp.idToken);
                this.idToken_preferred_username = idToken.preferred_username();
                this.idToken_name = idToken.name();
                this.idToken_sub = idToken.sub();
                this.idToken_exp = idToken.exp();
            }
            catch (Exception e) {
                this.debug_log(e.getMessage());
            }

            try {
                JWebToken accessToken = new JWebToken(resp.accessToken);
                this.accessToken_sub = accessToken.sub();
                this.debug_log("accessToken_sub: " + this.accessToken_sub);
            }
            catch (Exception e) {
                this.debug_log(e.getMessage());
            }

            this.disposeAuthorizationServiceIfNeeded();
        }
        else {
            this.debug_log("validateTokenResponse: get empty response");
        }

        this.isAuthorizing = false;

        this.disposeAuthorizationServiceIfNeeded();
    }

    /**
     * Sends a refresh-token grant. On failure the callback logs out, which deletes the saved state
     * so the next authorize starts a full browser login.
     */
    private void refreshTokens(Activity activity) {
        // This function is used to extend session by using refresh token

        if (this.authState == null) {
            this.authorize(activity);
            return;
        }

        ClientSecretPost clientSecret = new ClientSecretPost(kClientSecret);
        this.createAuthorizationServiceIfNeeded(activity);

        TokenRequest request = this.authState.createTokenRefreshRequest();
        if (request == null) {
            this.authorize(activity);
            return;
        }

        this.authorizationService.performTokenRequest(request, clientSecret, new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(
                    TokenResponse resp,
                    AuthorizationException ex) {

                ILTOpenId.this.authState.update(resp, ex);
                ILTOpenId.this.writeAuthState();
                if (resp != null) {
                    ILTOpenId.this.validateTokenResponse(resp);
                } else {
                    ILTOpenId.this.debug_log("Got authException: " + ex.errorDescription);
                    ILTOpenId.this.logout(); // force a logout to get it right next time.
                }

                ILTOpenId.this.isAuthorizing = false;
            }        });
    }

    // Parses the issuer's key set into a map from key id to encoded key.
    public Map<String, String> parseCertificatesString(String certsString) {
        // A null input, a document that is not JSON or a document without a keys array gives an
        // empty map. A failing entry is logged and skipped, and the other entries are still added.
        Map<String, String> result = new HashMap<String, String>();
        if (certsString == null) {
            return result;
        }
        try {
            JSONObject jObject = new JSONObject(certsString);
            JSONArray jArray = jObject.getJSONArray("keys");
            for (int i = 0; i < jArray.length(); i++) {
                try {
                JSONObject jObject2 = jArray.getJSONObject(i);

                // getString throws when kid is absent, so such an entry ends in the per-entry
                // catch.
                String kid = jObject2.getString("kid");
                if (kid == null) {
                    continue;
                }

                JSONArray x5c = jObject2.optJSONArray("x5c");
                // Prefers the first element of an x5c array, then x5c as a plain string; an empty
                // result falls through to rebuilding an RSA key.
                String value = (x5c != null) ? x5c.optString(0, "") : jObject2.optString("x5c", "");
                if (value.length() == 0) {
                    String n = jObject2.getString("n");
                    String e = jObject2.getString("e");

                    // Signum 1 reads the base64url bytes as a positive magnitude, so a leading 1
                    // bit in n or e is not taken as a sign.
                    BigInteger modulus = new BigInteger(1, Base64.decode(n, Base64.NO_PADDING | Base64.URL_SAFE));
                    BigInteger exponent = new BigInteger(1, Base64.decode(e, Base64.NO_PADDING | Base64.URL_SAFE));

                    KeyFactory factory = KeyFactory.getInstance("RSA");
                    RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, exponent);
                    PublicKey publicKey = factory.generatePublic(pubKeySpec);

                    // The rebuilt key is stored as URL-safe, unpadded, unwrapped base64 of its
                    // encoded form, not as a certificate.
                    value = new String(Base64.encode(publicKey.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));
                }

                result.put(kid, value);
                }
                catch (Exception e) {
                    this.debug_log(e.getMessage());
                }
            }
        }
        catch(Exception e) {
            this.debug_log(e.getMessage());
        }

        return result;
    }

    /**
     * Runs on OkHttp's background thread. Only a successful response replaces certificatesMap; a
     * failure or a non-2xx status is logged and the previous map is kept.
     */
    public void getIssuerCertificatesFromServer() {
        String urlString = kIssuer + kKeysEndpointPath;

        // Sends the same User-Agent as the ILTAPI instance.
        final String userAgentString = ILTAPI.getInstance().userAgentString;
        Request request = new Request.Builder()
                .url(urlString)
                .header("User-Agent", userAgentString)
                .build();

        this.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body on every path, including the early return for
                // an unsuccessful status.
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        ILTOpenId.this.debug_log("Unexpected code " + response);
                        Headers responseHeaders = response.headers();
                        int n = responseHeaders.size();
                        for (int i = 0; i < n; i++) {
                            ILTOpenId.this.debug_log(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                        }
                        // in case we never fetched the certificates, this is bound to fail later anyhow.

                        return;
                    }

                    String responseBodyContentString;
                    if (responseBody != null) {
                        responseBodyContentString = responseBody.string();
                    }
                    else {
                        responseBodyContentString = null;
                    }

                    ILTOpenId.this.certificatesMap = ILTOpenId.this.parseCertificatesString(responseBodyContentString);
                    ILTOpenId.this.debug_log(ILTOpenId.this.certificatesMap.toString());

                    response.close();
                }
            }
        });
    }

    public long getCurrentTimeMillis() {
        return (System.currentTimeMillis());
    }

    /**
     * Whole seconds, the unit of idToken_exp.
     */
    public long getCurrentTime() {
        return (this.getCurrentTimeMillis() / 1000);
    }

    /**
     * Any transport that getConnectionType recognises counts as online; an active network with
     * another transport counts as offline.
     */
    public boolean hasInternetConnection() {
        int type = this.getConnectionType();
        return (type > 0);
    }

    /**
     * Wifi is tested first, so a network reporting both wifi and VPN gives 2. No connectivity
     * service, no active network or no capabilities gives 0.
     */
    public int getConnectionType() {
        int result = 0; // 0: no connection; 1: mobile data or vpn; 2: wifi; 3: ethernet

        ConnectivityManager connectivityManager = (ConnectivityManager)ILTApplication.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (nc != null) {
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    result = 2;
                }
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    result = 1;
                }
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    result = 3;
                }
            }
        }

        return result;
    }

    // Returns true if the user has login for this session and that session is still valid.
    public Boolean isAuthorized() {
        if (this.authState == null) {
            return false;
        }
        if (this.authState.isAuthorized() == false) {
            return false;
        }
        if (this.idToken_sub == null) {
            return false;
        }
        if (this.idToken_exp == 0) {
            return false;
        }
        long now = this.getCurrentTime();
        long diff = this.idToken_exp - now;
        if (diff < 0) {
            return false;
        }
        return true;
    }

    // Returns true if the user has logged in for this session and needs to check the access-token
    public Boolean isAuthorizedForOfflineUse() {
        if (this.idToken_sub == null) {
            return false;
        }
        if (this.idToken_exp == 0) {
            return false;
        }
        long now = this.getCurrentTime();
        long diff = this.idToken_exp - now;
        if (diff < 0) {
            return false;
        }
        return true;
    }

    /**
     * Needs at least two minutes left on the access token, counted in milliseconds: 119999 ms left
     * gives false, 120000 gives true.
     */
    public Boolean hasValidAccessToken() {
        if (this.authState == null) {
            return false;
        }
        if (this.authState.isAuthorized() == false) {
            return false;
        }
        if (this.idToken_sub == null) {
            return false;
        }
        if (this.idToken_exp == 0) {
            return false;
        }

        long accessTokenExpirationTime = this.getAccessTokenExpirationTime();
        if (accessTokenExpirationTime == 0) {
            this.debug_log("isAuthorized:getAccessTokenExpirationTime is zero");
            return false;
        }

        long now = this.getCurrentTimeMillis();
        accessTokenExpirationTime -= now;
        if (accessTokenExpirationTime < (120 * 1000)) {
            return false;
        }
        return true;
    }

    /**
     * Uses a ten-minute margin, so with between two and ten minutes left both this and
     * hasValidAccessToken return true.
     */
    public Boolean shouldRefreshAuthentication() {
        if (this.authState == null) {
            return true;
        }
        if (this.authState.isAuthorized() == false) {
            return true;
        }
        if (this.idToken_sub == null) {
            return true;
        }
        if (this.idToken_exp == 0) {
            return true;
        }

        long accessTokenExpirationTime = this.getAccessTokenExpirationTime();
        if (accessTokenExpirationTime == 0) {
            this.debug_log("isAuthorized:getAccessTokenExpirationTime is zero");
            return true;
        }

        long now = this.getCurrentTimeMillis();
        accessTokenExpirationTime -= now;
        if (accessTokenExpirationTime < (10 * 60 * 1000)) { // refresh when there's 10 minutes or less left
            return true;
        }
        return false;
    }

    /**
     * Clears app-wide profile, subscription, role, child-mode and book data, then the saved
     * AuthState and the ID claims. It resets isAuthorizing, so a new login can start afterwards.
     */
    public void logout() {
        ILTApplication.clearStoredSelectedUserProfile(ILTApplication.getApp());
        ILTApplication.clearSelectedSubscription();
        ILTApplication.clearAvailableSubscriptions();
        ILTApplication.clearAccountRoles();
        ILTApplication.clearChildModeSettings(ILTApplication.getApp());

        ILTAPI.getInstance().clearBookData();

        this.authState = null;
        this.writeAuthState();

        this.isAuthorizing = false;

        this.idToken_preferred_username = null;
        this.idToken_name = null;
        this.idToken_sub = null;
        this.idToken_exp = 0;
    }

    /**
     * Reads key jsonAppAuthState from the private file ILTOpenId.appauth. A value that fails to
     * parse is logged and leaves authState null. The claims of the last token response are
     * re-read, so the checks work after a restart.
     */
    private void readAuthState() {
        SharedPreferences authPrefs = ILTApplication.getApp().getSharedPreferences("ILTOpenId.appauth", Context.MODE_PRIVATE);
        String stateJson = authPrefs.getString("jsonAppAuthState", null);
        AuthState authState = null;
        if (stateJson != null) {
            try {
                authState = AuthState.jsonDeserialize(stateJson);
            }
            catch (Exception e) {
                this.debug_log(e.getMessage());
            }
        }
        if (authState != null) {
            this.authState = authState;
            this.validateTokenResponse(authState.getLastTokenResponse());
        }
    }

    /**
     * A null state removes the key, so readAuthState finds nothing next time; apply writes in the
     * background.
     */
    public void writeAuthState() {
        AuthState authState = this.authState;

        SharedPreferences authPrefs = ILTApplication.getApp().getSharedPreferences("ILTOpenId.appauth", Context.MODE_PRIVATE);
        if (authState == null) {
            authPrefs.edit().remove("jsonAppAuthState").apply();
        }
        else {
            authPrefs.edit().putString("jsonAppAuthState", authState.jsonSerializeString()).apply();
        }
    }

    /**
     * Skips null text, such as an exception without a message, and tags entries with the simple
     * class name.
     */
    private void debug_log(String text) {
        if (text == null) {
            return;
        }

        Log.d(this.getClass().getSimpleName(), text);
    }

}
