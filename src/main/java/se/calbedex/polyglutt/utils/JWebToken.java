package se.calbedex.polyglutt.utils;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class JWebToken {
    private JSONObject payload;
    private String signature;
    public JWebToken(String jwtEncoded) throws JSONException {
        // A null token leaves payload and signature unset.
        if (jwtEncoded == null) return;

        //Split the token into its three parts
        String[] parts = jwtEncoded.split("\\.");
        // split drops trailing empty strings, so "a.b." gives two parts and is rejected here.
        if (parts.length != 3) throw new IllegalArgumentException("Invalid Token format");

        // Store the decoded payload of the token into a JSONObject
        try {
            // Base64.decode throws IllegalArgumentException on bad input; that is not caught here.
            payload = new JSONObject(JWebToken.decode(parts[1]));
        } catch (JSONException e) {
            // Unparsable JSON becomes an empty object, which then fails the expiry check below.
            payload = new JSONObject();
        }

        // If the payload doesn't have expiry time, throw JSONException, since we need to know it
        if (!payload.has("exp")) {
            throw new JSONException("Payload doesn't contain expiry " + payload.toString());
        }
        // Store the signature
        signature = parts[2];
    }

    public String preferred_username() {
        return payload.optString("preferred_username", "");
    }

    public String name() {
        return payload.optString("name", "");
    }

    public String sub() {
        return payload.optString("sub", "");
    }

    public long exp() {
        // Returns 0 when exp is not numeric.
        return payload.optLong("exp", 0L);
    }

    private static String decode(String encodedString) {
        // JWT parts are base64url without padding
        return new String(Base64.decode(encodedString, Base64.NO_PADDING | Base64.URL_SAFE));
    }
}
