/*
 * Loads a URL into a WebView sized by layout() rather than by a parent, then drives a chain of
 * asynchronous JavaScript steps after the page finishes loading. The steps inject highlight CSS,
 * measure the page size, optionally resize from the largest image, optionally apply a column
 * layout and count pages, optionally map element ids to pages, and optionally cache a thumbnail.
 * Each step's evaluateJavascript callback sets the next value of state and calls
 * continueBasedOnState again. Some steps are instead posted with a delay on a main-looper Handler.
 * After processing, callers page through the content with showPage, toggle highlights, and look up
 * the page of an element id.
 */
package se.calbedex.polyglutt.ui.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.models.Epub3PageInfo;
import se.calbedex.polyglutt.services.Epub3Cache;

public class ILTWebView extends WebView {

    /**
     * Created lazily on the context's main looper, so posted steps run on the UI thread where
     * WebView calls are made.
     */
    private Handler handler = null;

    /**
     * Layout size used by load and reload while width or height is not yet positive.
     */
    static final int defaultWidth = 512;
    static final int defaultHeight = 768;

    /**
     * Pixel width of cached thumbnails; parseAndSetJSReturnedSizeString also uses it as the lower
     * bound for accepted page sizes.
     */
    private static final int thumbnailWidth = 256;

    public static final int STATE_INITIALIZED = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_LOADED = 3;
    public static final int STATE_PROCESSING = 4;
    public static final int STATE_GET_PAGE_SIZE = 5;
    public static final int STATE_USE_IMAGE_FOR_PAGE_SIZING = 6;
    public static final int STATE_ENABLE_MULTICOLUMNS = 7;
    public static final int STATE_GET_ELEMENTID_STRINGS = 8;
    public static final int STATE_CHECK_FOR_THUMBNAIL = 9;
    public static final int STATE_CREATE_THUMBNAIL = 10;
    public static final int STATE_PROCESSED = 20;
    public static final int STATE_COMPLETED = 100;
    public static final int STATE_ERROR_ABORT = 200;
    /**
     * Starts at 0, becomes STATE_LOADING in load or reload, and STATE_LOADED in onPageFinished;
     * continueBasedOnState then walks the later values up to STATE_PROCESSED.
     */
    public int state = 0;

    /**
     * index and page together name the thumbnail file; page is also clamped to totalPages once
     * columns are applied.
     */
    int index = 0;
    int page = 0;
    /**
     * Holds the last zero-based page index after setMultiColumnMode, not a count.
     */
    int totalPages = 1;
    /**
     * Page size in CSS pixels; zero until a measured size passes the checks in
     * parseAndSetJSReturnedSizeString.
     */
    int width = 0;
    int height = 0;
    public String url;
    /**
     * Flags that decide whether each optional processing step runs or is skipped.
     */
    boolean useImageForPageSizing;
    boolean enableMultiColumns;
    boolean getElementIDStrings;
    boolean cacheThumbnailBitmap;

    /**
     * Entry x holds the space-separated ids that start on page x, as split from the script result.
     */
    String[] elementIDStringArray;

    public ILTWebView(Context context) {
        super(context);
        setupWebView();
    }

    /**
     * A null url only sets the view up; load can then be called later.
     */
    public ILTWebView(Context context, String url) {
        this(context);
        if (url != null) {
            load(url);
        }
    }

    /**
     * Uses the single runnable field, so each call posts another continueBasedOnState run.
     */
    private void delayedContinueBasedOnState(long delayMS) {
        if (handler == null) {
            handler = new Handler(getContext().getMainLooper());
        }
        handler.postDelayed(delayedContinueBasedOnStateRunnable, delayMS);
    }

    private Runnable delayedContinueBasedOnStateRunnable = new Runnable() {
        @Override
        public void run() {
            continueBasedOnState();
        }
    };

    /**
     * A skipped optional step sets the next state and recurses at once, while a run step returns
     * and is resumed from its JavaScript callback. STATE_PROCESSED and any unlisted state fall to
     * default, so nothing further is posted and the chain stops.
     */
    private void continueBasedOnState() {
        switch (this.state) {
            case STATE_LOADED:
                // CSS goes in first so the iltHighlight class exists before any highlight call.
                addHighlightCss();
                this.state = STATE_PROCESSING;
                delayedContinueBasedOnState(100);
                break;
            case STATE_PROCESSING:
            // Both states start with getPageSize, which skips measuring when width and height are
            // already positive.
            case STATE_GET_PAGE_SIZE:
                getPageSize();
                break;
            case STATE_USE_IMAGE_FOR_PAGE_SIZING:
                if (this.useImageForPageSizing) {
                    getLargestImageForPageSize();
                } else {
                    this.state = STATE_ENABLE_MULTICOLUMNS;
                    continueBasedOnState();
                }
                break;
            case STATE_ENABLE_MULTICOLUMNS:
                if (this.enableMultiColumns) {
                    setMultiColumnMode();
                } else {
                    this.state = STATE_GET_ELEMENTID_STRINGS;
                    continueBasedOnState();
                }
                break;
            case STATE_GET_ELEMENTID_STRINGS:
                if (this.getElementIDStrings) {
                    getElementIDStringsOnPages();
                } else {
                    this.state = STATE_CHECK_FOR_THUMBNAIL;
                    continueBasedOnState();
                }
                break;
            case STATE_CHECK_FOR_THUMBNAIL:
                if (!this.cacheThumbnailBitmap) {
                    this.state = STATE_PROCESSED;
                    delayedContinueBasedOnState(100);
                    break;
                }
                String thumbnail_filename = thumbnailFilename();
                // An existing cached thumbnail skips rendering; otherwise rendering waits 500 ms
                // instead of 100 ms.
                if (Epub3Cache.getInstance(getContext()).isBookThumbnailCached(thumbnail_filename)) {
                    this.state = STATE_PROCESSED;
                    delayedContinueBasedOnState(100);
                } else {
                    this.state = STATE_CREATE_THUMBNAIL;
                    delayedContinueBasedOnState(500);
                }
                break;
            case STATE_CREATE_THUMBNAIL:
                // Rendering runs synchronously here, so the state moves on whether or not a bitmap
                // was produced.
                cacheThumbnailBitmap();
                this.state = STATE_PROCESSED;
                delayedContinueBasedOnState(100);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the page aspect ratio at 256 pixels wide and scales the view's actual size onto it.
     * For width 512 and height 768, the ratio is 1.5, the bitmap is 256x384, and a 512-wide view
     * gets scale_x 0.5. Returns null while either page dimension is zero.
     */
    private Bitmap getThumbnailBitmap() {
        Bitmap bitmap;
        getContext().getResources().getDisplayMetrics();

        if ((this.height != 0) && (this.width != 0)) {
            float aspectRatio = (float) this.height / (float) this.width;
            float thumbnailHeight = (float) thumbnailWidth * aspectRatio;

            // The float height is truncated, so 383.9 would become 383 rows.
            bitmap = Bitmap.createBitmap(thumbnailWidth, (int) thumbnailHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float scale_x = (float) thumbnailWidth / (float) getWidth();
            float scale_y = thumbnailHeight / (float) getHeight();
            canvas.scale(scale_x, scale_y);
            this.draw(canvas);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    private String thumbnailFilename() {
        return Epub3PageInfo.thumbnailFilename(this.index, this.page);
    }

    private void cacheThumbnailBitmap() {
        Bitmap bitmap = getThumbnailBitmap();

        // Nothing is cached until a page size is known.
        if (bitmap == null) return;

        String filename = thumbnailFilename();

        Epub3Cache.getInstance(getContext()).cacheBookThumbnail(bitmap, filename);
        // Recycled right after it is handed to the cache, so this view keeps no bitmap.
        bitmap.recycle();
        // Redraws the view after the canvas pass made for the thumbnail.
        invalidate();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView() {
        WebSettings webSettings = getSettings();
        // JavaScript is required, since every processing step and every highlight call runs
        // through evaluateJavascript.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // File URLs can load, but scripts from file URLs get no access to other files or origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // Loads each resource fresh rather than from the WebView HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        setInitialScale(10);
        webSettings.setTextZoom(100);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Hardware layer for drawing the view.
        setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // The client's onPageFinished is what starts the processing chain.
        setWebViewClient(new ILTWebViewClient());
    }

    /**
     * Layout gives the WebView a size even when it is not attached to a parent, so scripts measure
     * against it. A known page size is reused, otherwise 512x768.
     */
    public void load(String url) {
        if (this.width > 0 && this.height > 0) {
            layout(0, 0, this.width, this.height);
        } else {
            layout(0, 0, defaultWidth, defaultHeight);
        }
        debug_log("load:" + url);
        loadUrl(url);
        // Set after loadUrl; onPageFinished later moves it to STATE_LOADED.
        this.state = STATE_LOADING;
    }

    @Override
    public void reload() {
        // Same sizing as load, so a reload measures against the same box.
        if (this.width > 0 && this.height > 0) {
            layout(0, 0, this.width, this.height);
        } else {
            layout(0, 0, defaultWidth, defaultHeight);
        }
        super.reload();
        this.state = STATE_LOADING;
    }

    /**
     * onPageFinished replaces the state with STATE_LOADED on every finished load and restarts the
     * chain from the first step.
     */
    private class ILTWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            ILTWebView.this.state = STATE_LOADED;
            ILTWebView.this.continueBasedOnState();
        }
    }

    /**
     * The evaluateJavascript result is a JSON string, so the quotes are stripped before splitting
     * on the colon. "\"1792:2561\"" gives w 1792 and h 2561, which pass both bounds (h > 256, w >
     * 128) and replace the stored size. A parse failure leaves the unparsed value at 0, so the
     * bounds reject it and the previous size is kept.
     */
    private void parseAndSetJSReturnedSizeString(String sizeString) {

        debug_log(sizeString);

        // Format from JavaScript function is like:
        // "1792:2561"
        // (with quotes and colon in between values)

        // remove double quotes
        sizeString = sizeString.replace("\"", "");

        int h = 0;
        int w = 0;

        String[] imgSizes = sizeString.split(":");

        try {
            w = Integer.parseInt(imgSizes[0]);
            h = Integer.parseInt(imgSizes[1]);

            debug_log("parseAndSetJSReturnedSizeString:w:" + w + "h:" + h);
        } catch (NumberFormatException e) {
            debug_log(e.getMessage());
        }

        // only accept sizes large enough to be a page
        if ((h > thumbnailWidth) && (w > (thumbnailWidth / 2))) {
            this.width = w;
            this.height = h;
        }

    }

    /**
     * Scrolls to a column by offset, so page 2 sets scrollLeft to 2 * pageWidth. pageWidth is the
     * global set by the script in setMultiColumnMode.
     */
    public void showPage(int page) {
        String js = String.format(Locale.ENGLISH, "document.documentElement.scrollLeft = document.body.scrollLeft = %d * pageWidth;", page);
        evaluateJavascript(js, null);
    }

    /**
     * Builds one script that fixes the html width and viewport, caps image sizes, lays the body
     * out in columns, and returns the right-most extent in pages.
     */
    private void setMultiColumnMode() {

        int maxWidth;

        // maxWidth is 440 when deviceSupportsSw600Dp is true, else 320.
        if (ILTApplication.deviceSupportsSw600Dp()) {
            maxWidth = 440;
        } else {
            maxWidth = 320;
        }
        // Height keeps the measured aspect ratio. For width 1792, height 2561 and maxWidth 320, it
        // is 2561 / 1792 * 320 = 457.32, truncated to 457.
        int maxHeight = (int) (this.height /
                (float) this.width * maxWidth);
        String viewPortJS =
                "var htmlStyle = document.body.parentElement.style;\nhtmlStyle.width = %d + 'px';\n" +
                        "htmlStyle.overflow = 'scroll';\n";
        viewPortJS = String.format(Locale.ENGLISH, viewPortJS, maxWidth);


        String viewPortJSTemplate =
                "var tag=document.createElement('meta');\n" +
                        "tag.name = 'viewport';\n" +
                        "tag.content = 'width=%d,height=%d';\n" +
                        "document.getElementsByTagName('head')[0].appendChild(tag)\n";
        viewPortJS += String.format(Locale.ENGLISH, viewPortJSTemplate, maxWidth, maxHeight);

        // force right to left books into left to right layout
        String RTL_HACK =
                "if(document.body.getAttribute('dir') == 'rtl'){\n" +
                        "  document.body.setAttribute('dir', 'ltr');\n" +
                        "}\n";
        viewPortJS += RTL_HACK;

        String jsMaxImageTemplate =
                "var imgs = document.getElementsByTagName('img');\n" +
                        "for (var i = 0; i < imgs.length; i++) {\n" +
                        "  var img = imgs[i];\n" +
                        "  img.style.maxWidth = '%dpx';\n" +
                        "  img.style.maxHeight = '%dpx';\n" +
                        "}\n";
        // limit images to slightly less than the page size
        viewPortJS += String.format(Locale.ENGLISH, jsMaxImageTemplate, maxWidth - 100, maxHeight - 100);

        // With margin 50, the column gap is 100 and the body height is windowHeight minus 100.
        // Columns are only applied when the content is taller than windowHeight.
        String multiColumnJSTemplate =
                "var windowWidth = %d;\n" +
                        "var windowHeight = %d;\n" +
                        "var scrollHeight = document.body.scrollHeight;\n" +
                        "var margin = %d;\n" +
                        "var columnGap = 2 * margin;\n" +
                        "var width = windowWidth;\n" +
                        "var height = windowHeight - 2 * margin;\n" +
                        "var pageWidth = windowWidth;\n" +
                        "var columnCount = 1;\n" +
                        "var bodyStyle = document.body.style;\n" +
                        "bodyStyle.margin = margin + 'px';\n" +
                        "if (scrollHeight > windowHeight) {\n" +
                        "  bodyStyle.height = height + 'px';\n" +
                        "  bodyStyle.columnGap = columnGap + 'px';\n" +
                        "  bodyStyle.columnCount = columnCount;\n" +
                        "  bodyStyle.overflow = 'scroll';\n" +
                        "}\n";
        viewPortJS += String.format(Locale.ENGLISH, multiColumnJSTemplate, maxWidth, maxHeight, 50);

        // This script computes only the total pages from the right-most
        // element position and does not show the page.
        String js = "var getRightMostPosition = function(el) {\n" +
                "  if (el == null) return 0.0;\n" +
                "  var currentRightMostPosition = 0.0;\n" +
                "  var boundingRect = el.getBoundingClientRect();\n" +
                "  if (boundingRect) {\n" +
                "    currentRightMostPosition = boundingRect.left + boundingRect.width;\n" +
                "  }\n" +
                "  if (rightMostPosition > currentRightMostPosition) {\n" +
                "    currentRightMostPosition = rightMostPosition;\n" +
                "  }\n" +
                "  rightMostPosition = getRightMostPosition(el.nextElementSibling);\n" +
                "  if (rightMostPosition > currentRightMostPosition) {\n" +
                "    currentRightMostPosition = rightMostPosition;\n" +
                "  }\n" +
                "  return currentRightMostPosition;\n" +
                "};\n" +
                "var rightMostPosition = getRightMostPosition(document.body.firstElementChild);\n" +
                "Math.ceil(rightMostPosition/pageWidth);\n";

        // The script's value is the last expression, Math.ceil(rightMostPosition / pageWidth). A
        // right edge of 1000 with pageWidth 320 gives 4, stored as 3, the last zero-based page.
        evaluateJavascript(viewPortJS + js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                try {
                    ILTWebView.this.totalPages = Integer.parseInt(s);
                    ILTWebView.this.totalPages--;
                } catch (NumberFormatException e) {
                    debug_log(e.getMessage());
                }
                // A failed parse keeps the previous totalPages; this clamp keeps it at 0 or above.
                if (ILTWebView.this.totalPages < 0) {
                    ILTWebView.this.totalPages = 0;
                }
                // A requested page past the end is pulled back to the last page, and page 0 needs
                // no scroll.
                if (ILTWebView.this.page > ILTWebView.this.totalPages) {
                    ILTWebView.this.page = ILTWebView.this.totalPages;
                }
                if (ILTWebView.this.page > 0) {
                    ILTWebView.this.showPage(ILTWebView.this.page);
                }
                // Continues the chain only after the count arrives, so the id mapping runs against
                // the column layout.
                ILTWebView.this.state = STATE_GET_ELEMENTID_STRINGS;
                ILTWebView.this.continueBasedOnState();
            }
        });

    }

    /**
     * Stretches the first image to the full box and clears the margin, size and class of every
     * ancestor up to the root, so no inherited styles shrink it.
     */
    private void maximizeImageSize() {
        String js = "var images=document.body.getElementsByTagName('img');\n" +
                "if(images.length>0){\n" +
                "  var image=images[0];\n" +
                "  image.style.margin='0px';\n" +
                "  image.style.width='100%';\n" +
                "  image.style.height='100%';\n" +
                "  image.className='';\n" +
                "  var el=image.parentElement;\n" +
                "  while(el!=null){\n" +
                "    el.style.margin='0px';\n" +
                "    el.style.width=null;\n" +
                "    el.style.height=null;\n" +
                "    el.className='';\n" +
                "    el=el.parentElement;\n" +
                "  }\n" +
                "}";
        evaluateJavascript(js, null);
    }

    /**
     * Takes the widest and the tallest natural size independently, possibly from different images.
     * Images of 800x1200 and 1000x600 give "1000:1200".
     */
    private void getLargestImageForPageSize() {


        String js = "var largestImageHeight=0;\n" +
                "var largestImageWidth=0;\n" +
                "var images=document.body.getElementsByTagName('img');\n" +
                "for (var i=0,l=images.length;i<l;i++){\n" +
                "  var image = images[i];\n" +
                "  if (image.naturalWidth>largestImageWidth){\n" +
                "    largestImageWidth=image.naturalWidth;\n" +
                "  }\n" +
                "  if (image.naturalHeight>largestImageHeight){\n" +
                "    largestImageHeight=image.naturalHeight;\n" +
                "  }\n" +
                "}\n" +
                "largestImageWidth + \":\" + largestImageHeight;";

        evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

                parseAndSetJSReturnedSizeString(s);

                // Runs after the size is stored, whether or not the size was accepted.
                maximizeImageSize();

                ILTWebView.this.state = STATE_ENABLE_MULTICOLUMNS;
                ILTWebView.this.continueBasedOnState();
            }
        });

    }

    /**
     * A viewport meta tag with width=1200,height=1600 returns "1200:1600". If either value is
     * missing or zero, the script falls back to the larger of body and window sizes.
     */
    private void getPageSize() {
        if ((this.width > 0) && (this.height > 0)) {

            // Size is already known, skip to the next processing step.
            this.state = ILTWebView.STATE_USE_IMAGE_FOR_PAGE_SIZING;
            continueBasedOnState();

            return;
        }
        // The regexes accept optional spaces around '=' and capture digits only.
        String jsFindPageSize = "function getViewPortSize() {\n" +
                "  var metas = document.getElementsByTagName('meta');\n" +
                "  var viewportcontent = null;\n" +
                "  var w = 0, h = 0;\n" +
                "  for (var i=0; i<metas.length; i++) {\n" +
                "    if (metas[i].getAttribute('name') == 'viewport') {\n" +
                "      viewportcontent = metas[i].getAttribute('content');\n" +
                "      break;\n" +
                "    }\n" +
                "  }\n" +
                "  if (viewportcontent != null) {\n" +
                "    match = /width ?= ?(\\d+)/.exec(viewportcontent);\n" +
                "    if (match != null) {\n" +
                "      w = match[1];\n" +
                "    }\n" +
                "    match = /height ?= ?(\\d+)/.exec(viewportcontent);\n" +
                "    if (match != null) {\n" +
                "      h = match[1];\n" +
                "    }\n" +
                "  }\n" +
                "  if (w == 0 || h == 0) {\n" +
                "    w = Math.max(document.body.offsetWidth, window.innerWidth || 0);\n" +
                "    h = Math.max(document.body.offsetHeight, document.body.firstElementChild.scrollHeight || window.innerHeight || 0);\n" +
                "  }\n" +
                "  return w + \":\" + h;\n" +
                "}\n" +
                "getViewPortSize();";
        evaluateJavascript(jsFindPageSize, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

                parseAndSetJSReturnedSizeString(s);
                ILTWebView.this.state = STATE_USE_IMAGE_FOR_PAGE_SIZING;
                ILTWebView.this.continueBasedOnState();
            }
        });

    }

    /**
     * The script walks every element that has an id and computes its column as floor((left +
     * scroll offsets) / pageWidth). It appends ': ' once per page boundary crossed, so pages
     * without ids still get their own empty segment. For example, pageWidth 320 and left 700 put
     * the element on page 2.
     */
    private void getElementIDStringsOnPages() {
        String js = "var els=document.querySelectorAll('[id]');var last=0;var page;var str=' ';els.forEach(el => {  var r=el.getBoundingClientRect();  if(r!=null) {  \tpage=Math.floor((r.left+document.documentElement.scrollLeft+document.body.scrollLeft)/pageWidth);   while (page>last) {    \tstr+=': ';    \tlast++;    }    str+=el.id+' ';  }});str;";
        evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                ILTWebView.this.debug_log("getElementIDStringsOnPages:" + s);
                // evaluateJavascript returns the text "null" when the script yields nothing, so
                // that case keeps the previous array.
                if (s != null && !s.equals("null")) {
                    // The JSON quotes stay inside the first and last segments, but each id is
                    // wrapped in spaces, so lookups still match.
                    ILTWebView.this.elementIDStringArray = s.split(":");
                }
                ILTWebView.this.state = STATE_CHECK_FOR_THUMBNAIL;
                ILTWebView.this.continueBasedOnState();
            }
        });
    }

    /**
     * Drops the runnable that delayedContinueBasedOnState posts.
     */
    public void releaseResources() {
        this.delayedContinueBasedOnStateRunnable = null;
    }

    /**
     * Appends a style rule for the iltHighlight class that the highlight methods add and remove.
     */
    private void addHighlightCss() {
        String js =
                "var css=document.createElement('style');" +
                        "css.innerHTML = \".iltHighlight { background-color: #fff2ac80; background-image: " +
                        "linear-gradient(to right, #ffe35990 0%, #fff2ac80 100%);}\";" +
                        "document.body.appendChild(css);";
        evaluateJavascript(js, null);
    }

    /**
     * Its stringValue method does nothing by default; callers override it to receive the script
     * result string.
     */
    public static class Callback {
        public void stringValue(String value) {
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        // Backslashes are doubled first, so the escapes added after them are not escaped a second
        // time. For example, it's becomes it\'s.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Adds the class to at most one element, and does nothing if the id is not found. A null id is
     * formatted as the text "null".
     */
    public void addHighlightElementId(String id, final Callback callback) {
        String addHighlightJS =
                "var el=document.getElementById('%s');" +
                        "if (el!=null) {" +
                        "  el.classList.add('iltHighlight');" +
                        "};";
        addHighlightJS = String.format(Locale.US, addHighlightJS, escapeJsString(id));
        if (callback == null) {
            evaluateJavascript(addHighlightJS, null);
        } else {
            evaluateJavascript(addHighlightJS, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    callback.stringValue(s);
                }
            });
        }
    }

    public void addHighlightElementId(String id) {
        addHighlightElementId(id, null);
    }

    /**
     * [].forEach.call walks the elements that getElementsByClassName returns.
     */
    public void removeAllHighlights(final Callback callback) {
        String js =
                "var elements = document.getElementsByClassName" +
                        "('iltHighlight');" +
                        "[].forEach.call" +
                        "(elements, function(e) {" +
                        " e.classList.remove('iltHighlight');" +
                        " });";
        if (callback == null) {
            evaluateJavascript(js, null);
        } else {
            evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    callback.stringValue(s);
                }
            });
        }
    }

    /**
     * Removal and addition run in one evaluation, so the old and new highlight are never both
     * applied between two calls.
     */
    public void removeAllHighlightsThenAddHighlightElementId(String id, final Callback callback) {
        String js =
                "var elements = document.getElementsByClassName" +
                        "('iltHighlight');" +
                        "[].forEach.call" +
                        "(elements, function(e) {" +
                        " e.classList.remove('iltHighlight');" +
                        " });" +
                        "var el=document.getElementById('%s');" +
                        "if (el!=null) {" +
                        "  el.classList.add('iltHighlight');" +
                        "};";
        js = String.format(Locale.US, js, escapeJsString(id));
        if (callback == null) {
            evaluateJavascript(js, null);
        } else {
            evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    callback.stringValue(s);
                }
            });
        }
    }

    public void removeAllHighlights() {
        removeAllHighlights(null);
    }

    /**
     * The id is padded with spaces so it matches whole tokens only; "c" does not match the token
     * "cd". Given segments [" a b ", " c "], id "c" returns 1. The method returns 0 before any
     * mapping exists and -1 when no segment contains the id.
     */
    public int pageNumberForElementWithId(String id) {
        int x;

        if (this.elementIDStringArray == null) {
            return 0;
        }

        id = String.format(Locale.US, " %s ", id);
        for (x = 0; x <= (this.elementIDStringArray.length - 1); x++) {
            if (this.elementIDStringArray[x].contains(id)) {
                return x;
            }
        }
        return -1;
    }

    private void debug_log(String s) {
        // The tag comes from the runtime class, so a subclass logs under its own name.
        Log.d(getClass().getSimpleName(), s);
    }

}
