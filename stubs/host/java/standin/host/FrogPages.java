/*
 * Part of the web-engine stand-in (ShadowWebView): answers the scripts that the Frog player
 * (FrogPlayerActivity, FrogWebView) evaluates against a book page's PubCoder object. The stand-in
 * books' pager.js defines PubCoder, whose getCurrentPageNumber() returns the body's data-page.
 */
package standin.host;

import android.webkit.WebView;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrogPages {

    private static final Pattern TURN = Pattern.compile(
            "if \\(current ([<>]) (\\d+)( - 1)?\\) window\\.location\\.href = '\\.\\./' \\+ \\(current ([+-]) 1\\) \\+ '(/page\\.xhtml)';");

    /**
     * The result of the script as evaluateJavascript delivers it (JSON-encoded), or null when the
     * script is not one of the Frog player's.
     */
    public static String answer(WebView view, String url, String html, String script) {
        if (!script.contains("PubCoder.getCurrentPageNumber()")) {
            return null;
        }
        // -1: no PubCoder (the script fails, or typeof gives 0); 0: no page number (NaN).
        int current = pubCoderPageNumber(url, html);
        if (script.startsWith("typeof PubCoder")) {
            return current < 0 ? "0" : current == 0 ? "null" : String.valueOf(current);
        }
        Matcher turn = TURN.matcher(script);
        if (current <= 0 || !turn.find()) {
            return "null";
        }
        int limit = Integer.parseInt(turn.group(2)) - (turn.group(3) != null ? 1 : 0);
        if (turn.group(1).equals(">") ? current > limit : current < limit) {
            int next = turn.group(4).equals("+") ? current + 1 : current - 1;
            view.loadUrl("file://" + URI.create(url).resolve("../" + next + turn.group(5)).getPath());
        }
        return "null";
    }

    /** The page's PubCoder page number: its body's data-page, 0 without one, -1 without PubCoder. */
    private static int pubCoderPageNumber(String url, String html) {
        Matcher src = Pattern.compile("<script[^>]*\\ssrc=\"([^\"]+)\"").matcher(html == null ? "" : html);
        while (src.find()) {
            try {
                if (Files.readString(new File(URI.create(url).resolve(src.group(1))).toPath()).contains("PubCoder")) {
                    Matcher page = Pattern.compile("<body[^>]*\\sdata-page=\"(\\d+)\"").matcher(html);
                    return page.find() ? Integer.parseInt(page.group(1)) : 0;
                }
            } catch (Exception e) {
                // A script that can't be read defines nothing.
            }
        }
        return -1;
    }
}
