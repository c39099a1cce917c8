/*
 * Stand-in for the device's web browser, for sign-in: it is known to the package manager (so that
 * AppAuth finds a browser), opens the authorization URL that the app hands out, fills in the stand-in
 * server's sign-in form like a person would, and hands the redirect back to the app through
 * ILTRedirectUriActivity and AppAuth's AuthorizationManagementActivity, as the system does.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import net.openid.appauth.AuthorizationManagementActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.calbedex.polyglutt.services.ILTRedirectUriActivity;

public class Browser {

    private static final String PACKAGE = "standin.browser";

    private static String shownPage = "";

    /** Installs the browser in the package manager: an activity for http and https VIEW intents. */
    public static void install() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.signatures = new Signature[] { new Signature("0a0b0c") };
        packageManager.installPackage(packageInfo);
        ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /**
     * Completes the sign-in that the activity started with startActivityForResult: the browser signs
     * in the user (or presses Cancel when user is null) and the result goes back to the activity.
     * Returns false when the activity had started no sign-in.
     */
    public static boolean completeSignIn(Activity activity, String user, String password) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || request.intent.getComponent() == null
                || !request.intent.getComponent().getClassName().equals(AuthorizationManagementActivity.class.getName())) {
            return false;
        }
        shadowOf(activity).getNextStartedActivity(); // the same start, as the list of all starts holds it
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, request.intent).setup();
        Intent view = shadowOf(management.get()).getNextStartedActivity();

        String redirect = signIn(view.getData().toString(), user, password);

        ActivityController<ILTRedirectUriActivity> redirectActivity = Robolectric.buildActivity(
                ILTRedirectUriActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup();
        Intent response = shadowOf(redirectActivity.get()).getNextStartedActivity();
        // Robolectric keeps one list of starts for results for all activities: take this start off
        // it too, or the next sign-in would take it for its own request.
        shadowOf(redirectActivity.get()).getNextStartedActivityForResult();
        if (response != null && response.getComponent() != null
                && response.getComponent().getClassName().equals(AuthorizationManagementActivity.class.getName())) {
            management.pause().newIntent(response).resume();
            ShadowActivity shadow = shadowOf(management.get());
            shadowOf(activity).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        return true;
    }

    /** Loads the sign-in page, posts its form and returns the URL that the server redirects to. */
    public static String signIn(String authorizationUrl, String user, String password) throws Exception {
        String page = read(open(authorizationUrl));
        shownPage = page;
        Map<String, String> form = new LinkedHashMap<>();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.put(hidden.group(1), unescape(hidden.group(2)));
        }
        if (user == null) {
            form.put("cancel", "1");
        } else {
            form.put("username", user);
            form.put("password", password);
            form.put("login", "1");
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(page);
        action.find();
        HttpURLConnection post = open(new URL(new URL(authorizationUrl), action.group(1)).toString());
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (post.getResponseCode() / 100 != 3) {
            throw new IllegalStateException("sign-in refused: " + post.getResponseCode() + " " + read(post));
        }
        return post.getHeaderField("Location");
    }

    /** The text of the last page that the browser showed: a line per heading, paragraph or button. */
    public static List<String> pageText() {
        String text = shownPage.replaceAll("(?s)<title>.*?</title>", "")
                .replaceAll("<input type=\"hidden\"[^>]*>", "")
                .replaceAll("<input[^>]*>", "[field]")
                .replaceAll("<button[^>]*>", "\n[button] ")
                .replaceAll("</(h1|p|li)>", "\n")
                .replaceAll("<[^>]*>", "");
        List<String> lines = new ArrayList<>();
        for (String line : unescape(text).split("\n")) {
            if (!line.isBlank()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
