/*
 * Shows a downloaded EPUB 3 book in a full-screen WebView and handles its close and audio buttons.
 * onCreate sets up the WebView, looks up the book's metadata from the intent's bookId and starts
 * Epub3Cache downloading; the cache callback then calls openBook, which builds an Epub3Content
 * from the book's root file and loads page 1 from a file URL. Horizontal flings run JavaScript in
 * the page that moves to the next or previous page.xhtml. Between onStart and onStop a main-thread
 * task re-checks authorization every 15 minutes. On failure a message box appears whose OK
 * finishes the activity, and onDestroy resets the cache, unmutes audio, deletes restricted books
 * and tears down the WebView.
 */
package se.calbedex.polyglutt.ui.reader;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.models.Epub3Content;
import se.calbedex.polyglutt.services.Epub3Cache;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.utils.Theme;

public class FrogReaderActivity extends AppCompatActivity {
    private int bookId;
    private BookMetaData bookMetaData;
    private Epub3Cache epub3Cache;
    private Epub3Content epub3Content;
    /**
     * Set from the metadata in onCreate; when true, onDestroy deletes this book's cached and
     * downloaded files.
     */
    private boolean bookIsRestricted = false;
    /**
     * Set when the error box is shown, so further download errors don't stack a second box over
     * the first.
     */
    public  boolean isErrorBoxOpen = false;

    private boolean bookmarksEnabled;
    /**
     * Read in onCreate to pick the close button's icon and whether bookmarksEnabled comes from the
     * profile setting.
     */
    public boolean childModeEnabled;
    private boolean shouldShowChildModeCloseButton;

    /**
     * Mutes and unmutes STREAM_MUSIC for the audio button; the mute is on the system stream, so it
     * outlasts this activity unless undone.
     */
    private AudioManager manager;
    private WebView webView;
    /**
     * Holds the close and audio buttons; the helpers look buttons up inside it on every call.
     */
    private View menuFrame;

    /**
     * Shared by every Button and ImageButton under menuFrame and dispatches on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Drops the click when the application reports it as a too-quick repeat.
            if (ILTApplication.shouldPreventDoubleClick()) return;

            final int id = v.getId();
            if (id == R.id.frog_close_button) {
                closePressed();
            } else if (id == R.id.frog_audio_button) {
                audioTogglePressed();
            } else {
                debug_log("onClick:unhandled button " + v.getId());
            }
        }
    };

    /**
     * Bound to the main looper so the check runs on the UI thread; the same handler posts and
     * removes it.
     */
    private final Handler authorizationHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 15 * 60 * 1000 = 900000 ms; onStop removes the pending run, so
     * checks happen only while the activity is started.
     */
    private final Runnable authorizationRunnable = ()  -> {
        debug_log("FrogReaderActivity:authorize");

        ILTOpenId openId = ILTOpenId.getInstance();
        // Returns without rescheduling, so no further checks happen until the next onStart posts
        // the task again.
        if (openId == null) return;

        // Offline with offline authorization granted: no refresh is attempted, and the next check
        // is scheduled.
        if (!openId.hasInternetConnection() && openId.isAuthorizedForOfflineUse()) {
            authorizationHandler.postDelayed(FrogReaderActivity.this.authorizationRunnable, 15 * 60 * 1000);
            return;
        }
        // Authorizes only when a refresh is due; in every other case the task just reschedules.
        if (openId.shouldRefreshAuthentication()) {
            openId.authorize(FrogReaderActivity.this);
        }

        authorizationHandler.postDelayed(FrogReaderActivity.this.authorizationRunnable, 15 * 60 * 1000);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the inflated layout uses this theme.
        setTheme(Theme.getAppTheme());
        setContentView(R.layout.activity_frog_reader);

        menuFrame = findViewById(R.id.frog_menu_frame);

        manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        webView = (WebView) findViewById(R.id.frog_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);

        // With no cache, and clearCache in openBook, each page is read again from the local files.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setDrawingCacheEnabled(false);


        // Avoid loading the webview until we have been able to download the book.

        // Set up a gesture detector to implement swipe back and forth between pages
        // We need to do this because the webView would otherwise bookswipe between
        // html files. The next and previous calls below are going to swap out the
        // html file and load a new one.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Both thresholds are in pixels (velocity in pixels per second), as GestureDetector
            // reports them.
            private static final int SWIPE_DISTANCE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only mostly horizontal flings count; for example diffX -150, diffY 40, velocityX
                // -800 passes both thresholds and requests the next page.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // A positive diffX means the finger moved right, which goes back a page;
                        // pages are numbered from 1, so on page 3 the script goes to
                        // ../2/page.xhtml and on page 1 it does nothing.
                        if (diffX > 0) {
                            debug_log("ILTFrogWebViewActivity:left page requested");
                            webView.evaluateJavascript("var current = parseInt(PubCoder.getCurrentPageNumber()); if (current > 1) window.location.href = '../' + (current - 1) + '/page.xhtml';", null);
                        } else {
                            debug_log("ILTFrogWebViewActivity:right page requested");
                            // bookPages is pasted into the script as a number. With 20 pages,
                            // forward moves happen only while current < 20.
                            webView.evaluateJavascript("var current = parseInt(PubCoder.getCurrentPageNumber()); if (current < " + epub3Cache.bookPages + ") window.location.href = '../' + (current + 1) + '/page.xhtml';", null);
                        }
                        // True whenever a page move was requested, even if the script finds the
                        // current page at the first or last bound.
                        result = true;
                    }
                }
                return result;
            }

            // Return true so that onFling can detect a swipe
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        // Each event goes both to the WebView's own handling and to the detector; returning true
        // marks it consumed.
        webView.setOnTouchListener((v, event) -> {
            v.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            return true;
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                debug_log("ILTFrogWebViewActivity:shouldOverrideUrlLoading:" + request.getUrl());
                // Returning false lets the WebView load every URL itself, including the page.xhtml
                // navigations started by the swipe scripts.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                debug_log("ILTFrogWebViewActivity:onReceivedError:" + error.toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                debug_log("ILTFrogWebViewActivity:onReceivedHttpError");
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Null lets the WebView fetch every request as usual.
                return null;
            }

        });


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Wired before the book loads so the close button already works during the download.
        connectButtonsToListenerForView(menuFrame);

        if (childModeEnabled && shouldShowChildModeCloseButton) {
            setCloseButtonToChildModeOffButton();
        }

        bookmarksEnabled = true;
        if (childModeEnabled) {
            bookmarksEnabled = ILTApplication.getProfileChildModeBookmarkSetting(getBaseContext());
        }

        // A missing extra yields 0, and the API lookup then decides whether such a book exists.
        bookId = getIntent().getIntExtra("bookId", 0);

        // Stays visible until openBook or the error box hides it.
        showProgressBar();

        bookMetaData = ILTAPI.getInstance().getBookWithId(bookId);
        // Returns before the cache is set up, so epub3Cache stays null here; onDestroy checks for
        // that.
        if (bookMetaData == null || bookMetaData.availabilityIsNone()) {
            showBookDownloadError();
            return;
        }
        bookIsRestricted = bookMetaData.availabilityIsRestricted();

        epub3Cache = Epub3Cache.getInstance(this);
        epub3Cache.initWithBookId(bookMetaData.bookId, bookMetaData.getDefaultLanguageKeyForBook(), bookMetaData.audioLanguages, bookMetaData.videoLanguages);
        epub3Cache.setCallback(new Epub3Cache.Callback() {
            @Override
            public void downloadPageComplete(Epub3Cache cache) {
                // At least one ready page is needed to open the book. The callback is cleared
                // after openBook so later cache events don't open the book again.
                if (cache.bookPagesReady < 1) {
                    showBookDownloadError();
                    return;
                }

                openBook();
                cache.setCallback(null);
            }

            @Override
            public void downloadComplete(Epub3Cache cache) {
                openBook();
                cache.setCallback(null);
            }

            @Override
            public void failedWithError(Epub3Cache cache, String error) {
                debug_log(error);
                // A 404 is ignored unless the message mentions content.opf; a missing package file
                // still shows the error, because without it the book can't be opened.
                if (error.contains("code=404") && !error.contains("content.opf")) {
                    return;
                }

                if (!isErrorBoxOpen) {
                    showBookDownloadError();
                }
            }

        });

        if (!epub3Cache.isBookCached()) {
            epub3Cache.downloadAndCacheBook();
        }

        epub3Cache.downloadAndCacheBook();
        epub3Cache.downloadAndCacheBook();

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through the application's configuration update before the
        // activity uses it.
        super.attachBaseContext(ILTApplication.updateConfigurationContext(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs the first check at once; the runnable then keeps rescheduling itself.
        authorizationHandler.post(authorizationRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        authorizationHandler.removeCallbacks(authorizationRunnable);
        // Lets the screen turn off again once the activity is no longer visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideProgressBar();
    }

    @Override
    protected void onDestroy() {
        // Stops pending downloads and resets the shared cache instance.
        if (epub3Cache != null) epub3Cache.cancelAllAndReset();

        // The audio-off state is stored for the profile only while the button is enabled.
        if (audioButtonEnabled()) {
            ILTApplication.storeProfileAudioOffSetting(this, audioButtonIsOff());
        }

        // Undoes this activity's mute on the system music stream before leaving.
        if (manager != null && audioButtonIsOff()) {
            manager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }

        // bookIsRestricted is set only after bookMetaData passed its null check, so the uid lookup
        // inside has metadata whenever it runs.
        checkForAndCleanUpBookCacheIfNeeded();

        if (webView != null) {
            webView.clearView();
            webView.freeMemory();
            webView.removeAllViews();

            // Pause the WebView through reflection before destroying it.
            try {
                // Errors from the pause call are swallowed so destroy still runs.
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
            } catch (Exception exception) {}

            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void openBook() {
        // The cache's root file path is passed on as the OPF path.
        String opfUrl = epub3Cache.getBookRootFile().getPath();


        epub3Content = new Epub3Content(this);
        epub3Content.initWithPaths("", opfUrl);
        epub3Content.openWithLanguageKey(null);

        // Index 1 is the first page, matching the 1-based numbers the swipe scripts use; null or
        // empty means the book can't be shown.
        String firstPageUrl = epub3Content.urlForPageWithIndex(1);
        if (firstPageUrl == null || firstPageUrl.length() == 0) {
            debug_log("loadFirstPage:firstPageUrl is empty");
            showBookDownloadError();
            return;
        }

        debug_log("load firstPageWebView:" + firstPageUrl);
        webView.clearCache(true);

        webView.loadUrl("file://" + firstPageUrl);

        hideProgressBar();
    }





    private void closePressed() {
        finish();
    }

    private void audioTogglePressed() {
        // The button's tag holds the mute state; each branch changes the stream and the icon and
        // tag together so audioButtonIsOff stays in step.
        if (audioButtonIsOff()) {
            manager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            audioButtonShowOn();
        } else {
            manager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            audioButtonShowOff();
        }
    }




    // Helpers

    private boolean audioButtonEnabled() {
        // A missing button counts as disabled, so onDestroy then stores no audio setting.
        Button button = menuFrame.findViewById(R.id.frog_audio_button);
        if (button == null) return false;
        return button.isEnabled();
    }

    private boolean audioButtonIsOff() {
        Button button = menuFrame.findViewById(R.id.frog_audio_button);
        if (button == null) return false;
        // Any non-null tag means off; only audioButtonShowOff sets one and audioButtonShowOn
        // clears it.
        return button.getTag() != null;
    }

    private void audioButtonShowOff() {
        Button button = menuFrame.findViewById(R.id.frog_audio_button);
        if (button == null) return;

        button.setBackgroundResource(R.drawable.icon_sound_off);
        button.setTag("off");
    }

    private void audioButtonShowOn() {
        Button button = menuFrame.findViewById(R.id.frog_audio_button);
        if (button == null) return;

        button.setBackgroundResource(R.drawable.icon_sound_on);
        button.setTag(null);
    }

    private void setCloseButtonToChildModeOffButton() {
        // Only the icon changes; a click still goes to closePressed and finishes the activity.
        Button button = menuFrame.findViewById(R.id.frog_close_button);
        if (button == null) return;

        button.setBackgroundResource(R.drawable.icon_childmode_off);
    }

    private void showProgressBar() {
        ProgressBar bar = findViewById(R.id.frog_progressBar);
        if (bar != null) {
            bar.setIndeterminate(true);
            bar.setVisibility(View.VISIBLE);
            bar.animate();
        }
    }

    private void hideProgressBar() {
        ProgressBar bar = findViewById(R.id.frog_progressBar);
        if (bar != null) {
            bar.setIndeterminate(false);
            bar.setVisibility(View.GONE);
        }
    }

    private void showBookDownloadError() {
        // Set before the box is posted, so errors arriving in the meantime don't open another one.
        isErrorBoxOpen = true;
        presentMessageBox(getString(R.string.error_fault_in_book_title), getString(R.string.error_fault_in_book_message), new MessageBoxFragment.Callback() {
            @Override
            public void okPressed(MessageBoxFragment dialog) {
                finish();
                isErrorBoxOpen = false;
            }
        });
    }

    private void presentMessageBox(final String title, final String message, final MessageBoxFragment.Callback callback) {
        // Runs on the UI thread, so it works whatever thread the cache callbacks arrive on.
        runOnUiThread(() -> {
            hideProgressBar();
            MessageBoxFragment dialog = new MessageBoxFragment();
            dialog.title = title;
            dialog.message = message;
            dialog.setCallback(callback);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            dialog.show(ft, MessageBoxFragment.TAG);
        });
    }


    private void connectButtonsToListenerForView(View view) {
        if (view == null) return;

        // getTouchables walks all touchable descendants, so nested buttons are covered; other
        // touchable views get no listener.
        ArrayList<View> viewsInView = view.getTouchables();

        for (View btn : viewsInView) {
            if (btn instanceof Button) {
                ((Button)btn).setOnClickListener(onClickListener);
            } else if (btn instanceof ImageButton) {
                ((ImageButton)btn).setOnClickListener(onClickListener);
            }
        }
    }

    private void checkForAndCleanUpBookCacheIfNeeded() {
        if (bookIsRestricted) {
            // Removes both the unpacked cache and the downloaded EPUB file, each found by the
            // book's uid.
            Epub3Cache.getInstance(this).clearEpubCacheForBookUid(bookMetaData.uid);
            Epub3DownloadManager.getInstance(this).deleteBookEpubForBookWithUid(bookMetaData.uid);
        }
    }

    private void debug_log(String log) {
        // The log tag is the runtime simple class name.
        Log.d(this.getClass().getSimpleName(), log);
    }

}
