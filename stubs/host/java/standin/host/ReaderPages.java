/*
 * Part of the web-engine stand-in (ShadowWebView): answers the scripts that the reader's web views
 * (ILTWebView, FrogWebView) evaluate, from the page that was loaded.
 */
package standin.host;

import android.webkit.WebView;

public class ReaderPages {

    /**
     * The result of the script as evaluateJavascript delivers it (JSON-encoded), or null when the
     * script is not one of the reader's.
     */
    public static String answer(WebView view, String url, String html, String script) {
        return null;
    }
}
