/*
 * Stand-in for the device's web engine (a Robolectric shadow of WebView, registered in
 * robolectric.properties): it fetches the page the app loads (http(s) from the stand-in server,
 * file://, or the given data), fires the WebViewClient callbacks on the main looper, and runs the
 * page's inline scripts and the app's evaluateJavascript in a small JS engine (Rhino), with the
 * window as the global object and the objects of addJavascriptInterface under their names. There is
 * no layout and no DOM: the reader's measuring scripts are answered by ReaderPages first.
 */
package standin.host;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each load takes a new sequence number, and only the newest load's callbacks run; a finished load
 * replaces url and html, drops the script global so the next script gets a fresh one, runs the
 * inline scripts, and only then counts as finished and calls onPageFinished.
 */
@Implements(WebView.class)
public class ShadowWebView extends org.robolectric.shadows.ShadowWebView {

    private static final String TAG = "ShadowWebView";
    private static final Pattern SCRIPT = Pattern.compile("<script(\\s[^>]*)?>(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private String url;
    private String html;
    private Scriptable window;
    private int loads;
    private int finishedLoads;

    // ---------------------------------------------------------------------------------------
    // Helpers for tests and other stand-ins

    private static ShadowWebView of(WebView view) {
        return Shadow.extract(view);
    }

    /** The URL of the page shown (after it was fetched), or null. */
    public static String url(WebView view) {
        return of(view).url;
    }

    /** The HTML of the page shown, or null. */
    public static String html(WebView view) {
        return of(view).html;
    }

    /** How many loads have reached onPageFinished. */
    public static int finishedLoads(WebView view) {
        return of(view).finishedLoads;
    }

    /** The object the app gave addJavascriptInterface under that name. */
    public static Object javascriptInterface(WebView view, String name) {
        return of(view).interfaces.get(name);
    }

    /** Runs a script in the page, as the page's own code does, and returns its JSON-encoded result. */
    public static String run(WebView view, String script) {
        return of(view).evaluate(script);
    }

    /**
     * Presses the page's element with that id as a person would: runs its onclick, or follows its
     * href as a link navigation with a user gesture. False when the page has no such element.
     */
    public static boolean click(WebView view, String id) {
        ShadowWebView shadow = of(view);
        if (shadow.html == null) {
            return false;
        }
        Matcher tag = Pattern.compile("<\\w+\\s[^>]*\\bid=\"" + Pattern.quote(id) + "\"[^>]*>").matcher(shadow.html);
        if (!tag.find()) {
            return false;
        }
        String onclick = attribute(tag.group(), "onclick");
        String href = attribute(tag.group(), "href");
        if (onclick != null) {
            shadow.evaluate(onclick);
        } else if (href != null) {
            shadow.navigate(href);
        }
        return true;
    }

    private static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    /** A link navigation the page triggers: the app's client may take it, else the page loads. */
    private void navigate(String href) {
        String target;
        try {
            target = new URL(new URL(url), href).toString();
        } catch (IOException e) {
            target = href;
        }
        WebViewClient client = getWebViewClient();
        if (client != null && client.shouldOverrideUrlLoading(view(), new Request(target, true))) {
            return;
        }
        loadUrl(target, Collections.emptyMap());
    }

    // ---------------------------------------------------------------------------------------
    // WebView

    /** Robolectric's loadUrl(String) comes here too. */
    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        if (url.startsWith("javascript:")) {
            evaluate(url.substring("javascript:".length()));
            return;
        }
        start(url, null);
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        // WebView expects %xx-encoded data unless the encoding is base64, but here other data is
        // used as given, and the page URL is just data: plus the MIME type.
        start("data:" + mimeType, "base64".equals(encoding)
                ? new String(android.util.Base64.decode(data, android.util.Base64.DEFAULT), StandardCharsets.UTF_8) : data);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        start(baseUrl != null ? baseUrl : "about:blank", data);
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        // Rhino exposes every public method of the object, not only those annotated
        // @JavascriptInterface as a real WebView does; scripts see the object once a new global is
        // built, after the next load or when none exists yet.
        interfaces.put(name, object);
    }

    @Implementation
    @Override
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        interfaces.remove(name);
    }

    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        WebBackForwardList list = super.restoreState(inState);
        if (getUrl() != null) {
            start(getUrl(), null);
        }
        return list;
    }

    /** Answers on the main looper: ReaderPages first, else the script runs in the page. */
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // When ReaderPages recognizes the script, its fixed answer is used and the script never
        // runs in the page's global.
        new Handler(Looper.getMainLooper()).post(() -> {
            String result = ReaderPages.answer(view(), url, html, script);
            if (result == null) {
                result = evaluate(script);
            }
            if (callback != null) {
                callback.onReceiveValue(result);
            }
        });
    }

    private WebView view() {
        return (WebView) realView;
    }

    // ---------------------------------------------------------------------------------------
    // Loading

    /** Fetches the page (http(s) on a background thread) and finishes the load on the main looper. */
    private void start(String pageUrl, String data) {
        int load = ++loads;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (load == loads && getWebViewClient() != null) {
                getWebViewClient().onPageStarted(view(), pageUrl, (Bitmap) null);
            }
        });
        if (data != null || !pageUrl.startsWith("http")) {
            Page page = data != null ? new Page(200, data) : fetchLocal(pageUrl);
            main.post(() -> finish(load, pageUrl, page));
            return;
        }
        new Thread(() -> {
            Page page = fetch(pageUrl);
            main.post(() -> finish(load, pageUrl, page));
        }, "ShadowWebView load").start();
    }

    private static class Page {
        final int status;
        final String text;

        Page(int status, String text) {
            this.status = status;
            this.text = text;
        }
    }

    private static Page fetch(String pageUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Page(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "load failed: " + pageUrl + ": " + e);
            return null;
        }
    }

    private static Page fetchLocal(String pageUrl) {
        try {
            if (pageUrl.startsWith("file:///android_asset/")) {
                String path = Uri.parse(pageUrl).getPath().substring("/android_asset/".length());
                try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
                    return new Page(200, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            if (pageUrl.startsWith("file:")) {
                return new Page(200, Files.readString(new File(URI.create(pageUrl.replace(" ", "%20")).getPath()).toPath()));
            }
            if (pageUrl.startsWith("/")) {
                return new Page(200, Files.readString(new File(pageUrl).toPath()));
            }
            return new Page(200, "");
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "load failed: " + pageUrl + ": " + e);
            return null;
        }
    }

    private void finish(int load, String pageUrl, Page page) {
        if (load != loads) {
            return;
        }
        WebViewClient client = getWebViewClient();
        Request request = new Request(pageUrl, false);
        if (page == null) {
            if (client != null) {
                client.onReceivedError(view(), request, new Error());
            }
            url = pageUrl;
            html = "";
            window = null;
        } else {
            url = pageUrl;
            html = page.text;
            window = null;
            if (page.status >= 400 && client != null) {
                client.onReceivedHttpError(view(), request, new WebResourceResponse("text/html", "utf-8", page.status,
                        "error", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
            }
            Matcher script = SCRIPT.matcher(html);
            while (script.find()) {
                // Scripts with a src attribute are never fetched or run, so anything they define
                // is missing unless ReaderPages or FrogPages answers for it.
                if (script.group(1) == null || !script.group(1).contains("src=")) {
                    evaluate(script.group(2));
                }
            }
        }
        finishedLoads++;
        if (client != null) {
            client.onPageFinished(view(), pageUrl);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Scripts

    private String evaluate(String script) {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            if (window == null) {
                ScriptableObject global = cx.initStandardObjects();
                ScriptableObject.putProperty(global, "window", global);
                for (Map.Entry<String, Object> bridge : interfaces.entrySet()) {
                    ScriptableObject.putProperty(global, bridge.getKey(),
                            org.mozilla.javascript.Context.javaToJS(bridge.getValue(), global));
                }
                window = global;
            }
            Object value = cx.evaluateString(window, script, url == null ? "page" : url, 1, null);
            Object json = value instanceof Undefined ? null : NativeJSON.stringify(cx, window, value, null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RhinoException e) {
            Log.w(TAG, "script failed: " + e.getMessage());
            return "null";
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /**
     * Every request reports the main frame, GET and no headers, whatever the navigation was.
     */
    private static class Request implements WebResourceRequest {
        private final Uri uri;
        private final boolean gesture;

        Request(String url, boolean gesture) {
            this.uri = Uri.parse(url);
            this.gesture = gesture;
        }

        public Uri getUrl() { return uri; }
        public boolean isForMainFrame() { return true; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return gesture; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }

    /**
     * Every failed load, including an unreadable local file, is reported as a refused connection.
     */
    private static class Error extends WebResourceError {
        public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
        public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
    }
}
