/*
 * Loads a book page into a WebView and then runs a chain of JavaScript steps before reporting the
 * page number. load lays the view out, loads the URL and sets STATE_LOADING, and onPageFinished
 * moves the state to STATE_LOADED. From there continueBasedOnState measures the page from its
 * viewport meta tag or body size and can replace that size with the largest image's size. It then
 * rewrites the viewport meta to device width and asks the page for its current page number. Each
 * JavaScript result arrives asynchronously and triggers the next step, and the measured size is
 * kept for later loads. close sets an abort state that no step handles and drops any pending
 * delayed step.
 */
package se.calbedex.polyglutt.ui.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FrogWebView extends WebView {

    /**
     * States are only compared for equality; STATE_PROCESSING shares STATE_GET_PAGE_SIZE's step,
     * while the initial 0, STATE_INITIALIZED, STATE_LOADING and STATE_ERROR_ABORT do nothing in
     * continueBasedOnState.
     */
    final static public int STATE_INITIALIZED = 1;
    final static public int STATE_LOADING = 2;
    final static public int STATE_LOADED = 3;
    final static public int STATE_PROCESSING = 4;
    final static public int STATE_GET_PAGE_SIZE = 5;
    final static public int STATE_USE_IMAGE_FOR_PAGE_SIZING = 6;
    final static public int STATE_PROCESSED = 20;
    final static public int STATE_COMPLETED = 100;
    final static public int STATE_ERROR_ABORT = 200;

    //region callback
    public interface Callback {
        /**
         * Receives the page number the page reports after processing: 0 when the page defines no
         * page-number object, and never a negative value.
         */
        void pageComplete(int currentPageNumber);
    }

    private Callback callback;
    public void setCallback(Callback callback) { this.callback = callback;}
    //endregion

    //region properties
    public int state = 0;
    /**
     * The last URL passed to load.
     */
    public String url;
    /**
     * Layout size used while no measured size is stored.
     */
    final static int defaultWidth = 512;
    final static int defaultHeight = 768;
    /**
     * Measured page size; stays 0 until a JavaScript result passes the threshold in
     * parseAndSetJSReturnedSizeString, and is then kept for later loads so getPageSize skips its
     * measuring script.
     */
    int width = 0;
    int height = 0;
    /**
     * Read in the STATE_USE_IMAGE_FOR_PAGE_SIZING step; false by default, which skips the
     * largest-image script.
     */
    boolean useImageForPageSizing;
    //endregion

    public FrogWebView (Context context) {
        super(context);
        setupWebView();
    }

    public FrogWebView (Context context, AttributeSet attr) {
        super(context, attr);
        setupWebView();
    }

    /**
     * With a null url the view is only built; otherwise loading starts at once.
     */
    public FrogWebView (Context context, String url) {
        this(context);
        if (url != null) {
            this.load(url);
        }
    }
    //region initialization
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings settings = this.getSettings();
        //JavaScript
        settings.setJavaScriptEnabled(true);
        //AJAX
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort (true);

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // The page is fetched without the cache on every load and reload.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        // Text stays at 100 percent so text scaling does not change the layout being measured.
        settings.setTextZoom(100);
        //cleartext
        settings.setMixedContentMode(0);
        //scrollbars
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        //HW-acceleration
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.setDrawingCacheEnabled(false);
        //take control over hooks getting called
        this.setWebViewClient(new FrogWebViewClient());
    }

    public void load(String url) {
        // Gives the view a fixed size before loading, the stored measured size or 512 by 768 until
        // one is known, so the page lays out at that size.
        if (width > 0 && height >0) {
            this.layout(0, 0, width, height);
        } else {
            this.layout(0, 0, defaultWidth, defaultHeight);
        }
        debug_log("load:"+url);
        this.url = url;
        this.loadUrl(url);
        // Set after loadUrl; onPageFinished later moves the state on to STATE_LOADED.
        state = STATE_LOADING;
    }

    @Override
    public void reload() {
        if (width > 0 && height >0) {
            this.layout(0, 0, width, height);
        } else {
            this.layout(0, 0, defaultWidth, defaultHeight);
        }

        // Text zoom is re-applied before reloading, and the state machine restarts from loading.
        WebSettings settings = this.getSettings();
        settings.setTextZoom(100);
        super.reload();
        state = STATE_LOADING;
    }

    private void parseAndSetJSReturnedSizeString(String s) {
        // evaluateJavascript returns a string result JSON-quoted, such as "600:800" wrapped in
        // quotes, so the quotes are stripped before splitting on the colon.
        s = s.replace("\"", "");//remove quotes
        String results[] = s.split(":");
        int w=0, h=0;
        try {
            w = Integer.parseInt(results[0]);
            h = Integer.parseInt(results[1]);
            debug_log("parseAndSetJSReturnedSizeString:w:"+w+"h:"+h);
        } catch (NumberFormatException ex) {
            debug_log(ex.getMessage());
        }
        // Only a size taller than 512 and wider than 384 replaces the stored one: 600:800 becomes
        // 600 by 800, while 300:400, or a pair where either number failed to parse and stayed 0,
        // keeps the previous size.
        if (h > 512 && w > 384) {
            width = w;
            height = h;
        }
    }
    //endregion

    //region delayed state processing
    private Handler handler = null;
    private final Runnable delayedContinueBasedOnStateRunnable = new Runnable() {
        @Override
        public void run() {
            continueBasedOnState();
        }
    };

    private void delayedContinueBasedOnState(long delayMs) {
        if (handler == null) {
            // Created lazily on the context's main looper, so delayed steps run on the UI thread
            // where the WebView is used.
            handler = new Handler(this.getContext().getMainLooper());
        }
        // The same runnable is always posted, which lets close remove every pending step with one
        // removeCallbacks call.
        handler.postDelayed(delayedContinueBasedOnStateRunnable, delayMs);
    }
    //endregion

    //region state processing
    private void continueBasedOnState() {
        switch (state) {
            case STATE_INITIALIZED:
                break;
            case STATE_LOADING:
                break;
            case STATE_LOADED:
                state = STATE_GET_PAGE_SIZE;
                // Waits 100 ms after the page finishes before the measuring step.
                delayedContinueBasedOnState(100);
                break;
            case STATE_USE_IMAGE_FOR_PAGE_SIZING:
                if (useImageForPageSizing) {
                    // The script's result callback sets STATE_PROCESSED and continues.
                    getLargestImageForPageSize();
                } else {
                    state = STATE_PROCESSED;
                    // Recurses directly into the STATE_PROCESSED step.
                    continueBasedOnState();
                }
                break;
            case STATE_PROCESSING:
            case STATE_GET_PAGE_SIZE:
                // getPageSize sets the next state itself, either at once or from its script
                // callback.
                getPageSize();
                break;
            case STATE_PROCESSED:
                //this state is only used as an intermediary on the way to STATE_COMPLETED
                addViewPortDeviceWidthToMeta();
                state = STATE_COMPLETED;
                reportPageCompleteWithPageNumber();
                break;
            case STATE_COMPLETED:
                // Entering again while completed reports the page number again without rerunning
                // the earlier steps.
                reportPageCompleteWithPageNumber();
                break;
        }
    }
    //endregion

    //region WebViewClient
    //WebViewClient is not an activity or a fragment so it does not have an onCreate etc. methods
    //Instead it's callbacks are called by the WebView instance.
    private class FrogWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            debug_log( "FrogWebViewClient:onPageFinished:" + url);
            // Every page finish, including after reload, restarts processing from STATE_LOADED.
            state = STATE_LOADED;
            continueBasedOnState();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            debug_log("FrogWebViewClient:shouldOverrideUrlLoading:" + request.getUrl());
            // false lets the WebView load every navigation itself.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors are only logged; the state is not changed here.
            String errorMessage = String.valueOf(error.getDescription());
            errorMessage += "," + request.getUrl();
            debug_log("FrogWebViewClient:onReceivedError:"+errorMessage);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            debug_log("FrogWebViewClient:onReceivedHttpError");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // null lets the WebView load every resource in the normal way.
            return null;
        }
    }
    //endregion

    //region JS
    private void getLargestImageForPageSize() {
        // The largest natural width and height are taken separately, so they may come from
        // different images; a page without images returns 0:0, which the threshold rejects,
        // keeping the previous size.
        String javaScript = "var largestImageHeight=0;\n" +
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
        this.evaluateJavascript(javaScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                parseAndSetJSReturnedSizeString(value);
                state = STATE_PROCESSED;
                continueBasedOnState();
            }
        });
    }

    private void getPageSize() {
        if (width > 0 && height > 0) {
            state = STATE_USE_IMAGE_FOR_PAGE_SIZING;
            continueBasedOnState();
        } else {
            // Reads width and height from the viewport meta content, so width=600, height=800
            // gives 600:800; if either is missing, it uses the larger of body and window sizes
            // instead.
            String javaScript = "function getViewPortSize() {\n" +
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
            this.evaluateJavascript(javaScript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    parseAndSetJSReturnedSizeString(s);
                    // Moves on even when the result was rejected, keeping whatever size was
                    // stored.
                    state = STATE_USE_IMAGE_FOR_PAGE_SIZING;
                    continueBasedOnState();
                }
            });
        }
    }

    private void addViewPortDeviceWidthToMeta() {
        // Replaces any existing viewport content with width=device-width, dropping other settings
        // such as height, or adds a new viewport meta to head; the result is not awaited.
        String javaScript = "vp=document.querySelector('meta[name=viewport]');\n" +
                "if(vp!=null){\n" +
                "  content=vp.getAttribute('content');\n" +
                "  content='width=device-width';\n" +
                "  vp.setAttribute('content', content);\n" +
                "}else{\n" +
                "  var tag=document.createElement('meta');\n" +
                "  tag.name='viewport';\n" +
                "  tag.content='width=device-width';\n" +
                "  document.getElementsByTagName('head')[0].appendChild(tag);\n" +
                "}";
        this.evaluateJavascript(javaScript, null);
    }

    private void reportPageCompleteWithPageNumber() {
        // With no callback the JavaScript call is skipped entirely.
        if (callback == null) {
            return;
        }
        // Yields the page's own current page number when that global object exists, otherwise 0.
        String javaScript = "typeof PubCoder!='undefined'?parseInt(PubCoder.getCurrentPageNumber()):0;";
        this.evaluateJavascript(javaScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // Checked again because the callback may be replaced or cleared before the
                // asynchronous result arrives.
                if (callback == null) {
                    return;
                }
                int pageNumber = -1;
                try {
                    // A parse failure keeps -1, and negative values are not reported.
                    pageNumber = Integer.parseInt(s);
                } catch (Exception e) { }
                if (pageNumber >= 0) {
                    callback.pageComplete(pageNumber);
                }
            }
        });
    }
    //endregion

    public void close() {
        // Makes continueBasedOnState ignore a later delayed step, which is also removed below;
        // script results already in flight still set their own next state.
        state = STATE_ERROR_ABORT;
        if (handler != null) {
            handler.removeCallbacks(delayedContinueBasedOnStateRunnable);
        }
    }

    private void debug_log(String s) { Log.d(this.getClass().getSimpleName(), s); }
}
