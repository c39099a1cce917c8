/*
 * Part of the web-engine stand-in (ShadowWebView): answers the scripts that the reader's web views
 * (ILTWebView, FrogWebView) evaluate, from the page that was loaded. A plain layout stands in for
 * the engine's: words of 8 px on lines of 24 px, blocks on new lines, images at their natural size
 * within the limits the scripts set, columns of the height the multi-column script sets.
 */
package standin.host;

import android.webkit.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Never runs a script: answer() matches the reader's scripts by fixed substrings and answers from
 * a per-view parse of the finished page, parsed again whenever the view's finished-load count
 * changes.
 */
public class ReaderPages {

    private static final int CHAR_WIDTH = 8;
    private static final int LINE_HEIGHT = 24;
    private static final List<String> BLOCKS = Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5",
            "h6", "li", "ol", "ul", "nav", "section", "header", "footer", "figure", "blockquote", "br", "img");

    /** What the stand-in knows of one view's loaded page. */
    private static class Page {
        int load;
        String url;
        Element body;
        Element head;
        int pageWidth;
        int shownPage;
        int maxImageWidth;
        int maxImageHeight;
        Set<String> highlighted = new LinkedHashSet<>();
        // Filled by layout(): the column of each id and the words of each column.
        Map<String, Integer> idColumns = new HashMap<>();
        List<StringBuilder> columnTexts = new ArrayList<>();
    }

    private static final Map<WebView, Page> pages = new WeakHashMap<>();

    /**
     * The result of the script as evaluateJavascript delivers it (JSON-encoded), or null when the
     * script is not one of the reader's.
     */
    public static synchronized String answer(WebView view, String url, String html, String script) {
        String frog = FrogPages.answer(view, url, html, script);
        if (frog != null) return frog;
        Page page = pages.get(view);
        if (page == null || page.load != ShadowWebView.finishedLoads(view)) {
            page = parse(url, html, view.getWidth());
            page.load = ShadowWebView.finishedLoads(view);
            pages.put(view, page);
        }
        if (script.contains("getViewPortSize")) {
            int w = 0, h = 0;
            for (Element meta : elements(page.head, "meta")) {
                if ("viewport".equals(meta.getAttribute("name"))) {
                    w = number(meta.getAttribute("content"), "width ?= ?(\\d+)");
                    h = number(meta.getAttribute("content"), "height ?= ?(\\d+)");
                    break;
                }
            }
            if (w == 0 || h == 0) {
                w = view.getWidth();
                h = Math.max(layout(page, w, 0), view.getHeight());
            }
            return quote(w + ":" + h);
        }
        if (script.contains("largestImageWidth")) {
            int w = 0, h = 0;
            for (Element img : elements(page.body, "img")) {
                int[] size = imageSize(url, img.getAttribute("src"));
                w = Math.max(w, size[0]);
                h = Math.max(h, size[1]);
            }
            return quote(w + ":" + h);
        }
        if (script.contains("getRightMostPosition")) {
            int windowWidth = number(script, "var windowWidth = (\\d+);");
            int windowHeight = number(script, "var windowHeight = (\\d+);");
            int margin = number(script, "var margin = (\\d+);");
            page.pageWidth = windowWidth;
            page.maxImageWidth = number(script, "maxWidth = '(\\d+)px'");
            page.maxImageHeight = number(script, "maxHeight = '(\\d+)px'");
            // The column count stands in for the engine's right-most position: with windowHeight
            // 800 and margin 20, columns are 760 px high, and a body laid out to y 1600 gives 3.
            layout(page, windowWidth - 2 * margin, windowHeight - 2 * margin);
            return String.valueOf(page.columnTexts.size());
        }
        if (script.contains("querySelectorAll('[id]')")) {
            StringBuilder ids = new StringBuilder(" ");
            int last = 0;
            for (Element el : elements(page.body, "*")) {
                if (el.getAttribute("id").isEmpty()) continue;
                Integer column = page.idColumns.get(el.getAttribute("id"));
                for (; column != null && column > last; last++) {
                    ids.append(": ");
                }
                ids.append(el.getAttribute("id")).append(' ');
            }
            return quote(ids.toString());
        }
        if (script.contains("* pageWidth;")) {
            page.shownPage = number(script, "= (\\d+) \\* pageWidth");
            return "null";
        }
        if (script.contains("iltHighlight")) {
            if (script.contains("classList.remove('iltHighlight')")) {
                page.highlighted.clear();
            }
            Matcher id = Pattern.compile("getElementById\\('((?:[^'\\\\]|\\\\.)*)'\\)").matcher(script);
            if (id.find() && byId(page.body, id.group(1).replaceAll("\\\\(.)", "$1")) != null) {
                page.highlighted.add(id.group(1).replaceAll("\\\\(.)", "$1"));
            }
            return "null";
        }
        // Images keep their laid-out size after this script.
        if (script.contains("image.style.width='100%'")) {
            return "null";
        }
        return null;
    }

    /** The text the view shows: its shown column once it is paginated, else its whole body. */
    public static synchronized String shownText(WebView view) {
        Page page = pages.get(view);
        if (page == null) return null;
        if (page.pageWidth == 0) {
            return page.body == null ? "" : page.body.getTextContent().trim().replaceAll("\\s+", " ");
        }
        return page.shownPage < page.columnTexts.size() ? page.columnTexts.get(page.shownPage).toString().trim() : "";
    }

    /** The text of the view's highlighted elements, "" when none is highlighted. */
    public static synchronized String highlightedText(WebView view) {
        Page page = pages.get(view);
        if (page == null) return "";
        StringBuilder text = new StringBuilder();
        for (String id : page.highlighted) {
            text.append(byId(page.body, id).getTextContent().trim()).append(' ');
        }
        return text.toString().trim();
    }

    private static Page parse(String url, String html, int width) {
        Page page = new Page();
        page.url = url;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The page is parsed as XML, so HTML that a browser accepts but that is not
            // well-formed leaves body and head null and the page empty.
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(html)));
            page.body = first(document.getDocumentElement(), "body");
            page.head = first(document.getDocumentElement(), "head");
        } catch (Exception e) {
            // Not a well-formed page: it counts as empty.
        }
        layout(page, width, 0);
        return page;
    }

    /**
     * Lays the body out in columns of the given height (0: one column) and returns its height.
     */
    private static int layout(Page page, int width, int columnHeight) {
        page.idColumns.clear();
        page.columnTexts.clear();
        int[] at = new int[] {0, 0}; // x, y
        if (page.body != null) {
            flow(page, page.body, width, columnHeight, at);
        }
        int height = at[1] + (at[0] > 0 ? LINE_HEIGHT : 0);
        column(page, columnHeight, Math.max(0, height - 1));
        return height;
    }

    private static void flow(Page page, Node node, int width, int columnHeight, int[] at) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            for (String word : node.getNodeValue().trim().split("\\s+")) {
                if (word.isEmpty()) continue;
                // Each word counts its following space: hello is 48 px, so on a 100 px line only
                // two such words fit.
                int w = (word.length() + 1) * CHAR_WIDTH;
                if (at[0] > 0 && at[0] + w > width) {
                    at[0] = 0;
                    at[1] += LINE_HEIGHT;
                }
                column(page, columnHeight, at[1]).append(word).append(' ');
                at[0] += w;
            }
            return;
        }
        if (node.getNodeType() != Node.ELEMENT_NODE) return;
        Element el = (Element) node;
        boolean block = BLOCKS.contains(el.getTagName().toLowerCase());
        if (block && at[0] > 0) {
            at[0] = 0;
            at[1] += LINE_HEIGHT;
        }
        if (!el.getAttribute("id").isEmpty()) {
            column(page, columnHeight, at[1]);
            page.idColumns.put(el.getAttribute("id"), page.columnTexts.size() - 1);
        }
        if (el.getTagName().equalsIgnoreCase("img")) {
            int[] size = imageSize(page.url, el.getAttribute("src"));
            double scale = 1;
            if (page.maxImageWidth > 0 && page.maxImageHeight > 0 && size[0] > 0 && size[1] > 0) {
                // Images only shrink, and only when both limits are set: a 1200x900 image under
                // 600x800 limits scales by 0.5 to 450 px high.
                scale = Math.min(1, Math.min(page.maxImageWidth / (double) size[0], page.maxImageHeight / (double) size[1]));
            }
            at[1] += (int) (size[1] * scale);
        }
        for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling()) {
            flow(page, child, width, columnHeight, at);
        }
        if (block && at[0] > 0) {
            at[0] = 0;
            at[1] += LINE_HEIGHT;
        }
    }

    // The column that holds height y, adding columns up to it.
    private static StringBuilder column(Page page, int columnHeight, int y) {
        // A line belongs to the column its top falls in and is never split: with 760 px columns, a
        // line at y 744 stays in column 0.
        int index = columnHeight > 0 ? y / columnHeight : 0;
        while (page.columnTexts.size() <= index) {
            page.columnTexts.add(new StringBuilder());
        }
        return page.columnTexts.get(page.columnTexts.size() - 1);
    }

    // The natural size of an image the page refers to; 0 x 0 when it can't be read.
    private static int[] imageSize(String url, String src) {
        try {
            BufferedImage image = ImageIO.read(new File(URI.create(url).resolve(src)));
            return new int[] {image.getWidth(), image.getHeight()};
        } catch (Exception e) {
            return new int[] {0, 0};
        }
    }

    private static List<Element> elements(Element root, String tag) {
        List<Element> list = new ArrayList<>();
        if (root == null) return list;
        org.w3c.dom.NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static Element first(Element root, String tag) {
        List<Element> list = elements(root, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element byId(Element root, String id) {
        for (Element el : elements(root, "*")) {
            if (el.getAttribute("id").equals(id)) return el;
        }
        return null;
    }

    private static int number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
