/*
 * Shows one book, chosen by the bookId intent extra, in a FrogWebView that fills the screen with
 * no bars, once a startup sequence has put the book's files on the device. A state machine
 * runnable on the main looper steps through authorization, cache setup, getting the book (already
 * cached, unzipped from a downloaded epub, or downloaded now), loading page 1, reading its natural
 * size and finally showing the view at a scaled size. Each pass re-posts itself after 100 ms until
 * it reaches DONE or ERROR_ABORT or cache setup fails. Download and unzip callbacks write the
 * shared flags and the state field that later passes read. After startup, taps, flings, buttons
 * and keys turn pages through JavaScript in the web view, page-complete callbacks drive usage and
 * activity-stream logging, and a second handler refreshes authorization every 15 minutes while the
 * activity is started.
 */
package se.calbedex.polyglutt.ui.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.models.Epub3Content;
import se.calbedex.polyglutt.models.UsageLog;
import se.calbedex.polyglutt.services.Epub3Cache;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTActivicyStream;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.services.ILTUsageLogger;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.utils.Theme;

public class FrogPlayerActivity extends AppCompatActivity implements FrogWebView.Callback {

    // Main vars

    private int pageHeight = 0;
    /**
     * Together with pageHeight, this is the natural page size the web view reports after it
     * processes a page. A value of 0 means the size is unknown, and the scaling code then fits the
     * whole available area instead.
     */
    private int pageWidth = 0;
    /**
     * Page size after fitting it into the root view, kept in pixels as doubles and cut to int when
     * written into the web view's layout params.
     */
    private double scaledBookWidth = 0;
    private double scaledBookHeight = 0;
    private BookMetaData bookMetaData;
    /**
     * Menu bar container. Its height is taken off the space the page may use, and its touchable
     * buttons get the shared click listener.
     */
    private View menuFrame;
    private FrogWebView frogWebView;
    private AudioManager audioManager;

    /**
     * Set while the download-error box is showing, so that repeated download failures don't stack
     * more boxes on top of it. It is cleared when OK is pressed.
     */
    public boolean messageBoxShowing = false;

    /**
     * Set when the cache reports either a page download or the whole download complete.
     * START_BOOKVIEW waits for it.
     */
    private boolean bookDownloaded = false;

    // Cache
    private Epub3Cache epub3Cache;
    /**
     * Parsed book content, built anew on each first-page attempt that gets past the ready-page
     * check. It is used to turn a spine index into a page URL.
     */
    private Epub3Content epub3Content;

    // Setup / startup

    enum State {
        /**
         * Startup steps in the order the state runnable walks them. A step's helper returns true
         * to move on to the next step, or false to repeat the same step on the next pass.
         */
        CHECK_AUTHORIZATION,
        INITIALIZE_EPUB3CACHE,
        CHECK_BOOK_CACHED_OR_DOWNLOADED,
        INITIALIZE_EPUB3CONTENT_AND_LOAD_FIRST_PAGE,
        SCALE_PAGE_SIZES_BASED_ON_FIRST_PAGE_SIZE,
        START_BOOKVIEW,
        /**
         * onStop and the no-connection path also set DONE to stop polling. ERROR_ABORT shows the
         * book-fault box and closes the activity when OK is pressed.
         */
        DONE,
        ERROR_ABORT,
    }

    /**
     * Current startup step. Besides the runnable, the download and unzip callbacks and onStop also
     * write it.
     */
    private State state = State.CHECK_AUTHORIZATION;
    /**
     * The step that onStop interrupted. onStart restores it so that startup continues where it
     * paused; it is null when nothing is pending.
     */
    private State stateBeforeStop = null;

    /**
     * Every startup pass and the delayed rescale run through this handler on the main thread, so
     * onStop can cancel all of them with removeCallbacks.
     */
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());

    /**
     * One pass of the startup machine. It runs the handler for the current state and then re-posts
     * itself with a 100 ms delay, unless the pass returned early or marked the machine done, so
     * steps that are waiting get polled.
     */
    private final Runnable stateRunnable = new Runnable() {
        boolean done = false;
        @Override
        public void run() {
            switch (state) {
                case CHECK_AUTHORIZATION:
                    ILTOpenId api = ILTOpenId.getInstance();
                    // Waits while a sign-in is still running; the pass re-posts and checks again
                    // 100 ms later.
                    if (api.isAuthorizing) {
                        break;
                    }
                    state = State.INITIALIZE_EPUB3CACHE;
                    break;
                case INITIALIZE_EPUB3CACHE:
                    // A failed cache setup returns without re-posting, which ends the startup
                    // loop. Only the case where availability is none shows a message box.
                    if (!initializeEpub3Cache()) {
                        debug_log("Could not initializeEpub3Cache - exiting loop");
                        return;
                    }
                    state = State.CHECK_BOOK_CACHED_OR_DOWNLOADED;
                    break;
                case CHECK_BOOK_CACHED_OR_DOWNLOADED:
                    if (checkBookCachedOrDownloaded()) {
                        state = State.INITIALIZE_EPUB3CONTENT_AND_LOAD_FIRST_PAGE;
                    }
                    break;
                case INITIALIZE_EPUB3CONTENT_AND_LOAD_FIRST_PAGE:
                    if (initializeEpub3ContentAndLoadFirstPage()) {
                        state = State.SCALE_PAGE_SIZES_BASED_ON_FIRST_PAGE_SIZE;
                    }
                    break;
                case SCALE_PAGE_SIZES_BASED_ON_FIRST_PAGE_SIZE:
                    if (scaledPageSizesBasedOnFirstPageSize()) {
                        state = State.START_BOOKVIEW;
                    }
                    break;
                case START_BOOKVIEW:
                    if (startBookView()) {
                        state = State.DONE;
                    }
                    break;
                // Reaching DONE ends polling, because no further pass is posted.
                case DONE:
                    done = true;
                    return;
                // Shows the fault box and stops polling; pressing OK closes the activity.
                case ERROR_ABORT:
                    presentMessageBox(getString(R.string.error_fault_in_book_title), getString(R.string.error_fault_in_book_message),
                            new MessageBoxFragment.Callback() {
                                @Override
                                public void okPressed(MessageBoxFragment messageBoxFragment) {
                                    finish();
                                }
                            });
                    return;
                default:
                    debug_log("startupRunnable:unknown state received - setting done to true");
                    done = true;
                    break;
            }
            if (!done) {
                delayedContinueBasedOnState();
            }
        }
    };

    /**
     * Download and unzip flags shared by checkBookCachedOrDownloaded and the async callbacks.
     * unzip_completed is also set when the book was already cached and on any download or unzip
     * failure. onPause reads it to decide whether to close the player.
     */
    private boolean epub3DownloadManager_download_started = false;
    private boolean epub3DownloadManager_unzip_started = false;
    private boolean epub3DownloadManager_unzip_completed = false;

    /**
     * Runs the next pass as soon as the main looper is free; it starts startup and resumes it
     * after a stop.
     */
    private void continueBasedOnState() {
        mainLooperHandler.post(stateRunnable);
    }

    private void delayedContinueBasedOnState() {
        mainLooperHandler.postDelayed(stateRunnable, 100);
    }


    /**
     * Looks up the book's metadata by bookId and refuses a book whose availability is none,
     * showing the fault box. It then points the shared Epub3Cache at this book and installs the
     * callback that tracks page and file downloads. It returns false when the metadata is missing
     * or the book has no availability.
     */
    private boolean initializeEpub3Cache() {
        ILTAPI api = ILTAPI.getInstance();
        BookMetaData bookMetaData = api.getBookWithId(bookId);
        if (bookMetaData==null) {
            debug_log("FrogPlayerActivity:onCreate:did not receive valid bookId");
            return false;
        }
        if (bookMetaData.availabilityIsNone()) {
            presentMessageBox(getString(R.string.error_fault_in_book_title),getString(R.string.error_fault_in_book_message),
                    new MessageBoxFragment.Callback() {
                        @Override
                        public void okPressed(MessageBoxFragment messageBoxFragment) {
                            finish();
                        }
                    });
            return false;
        }
        // Must be set here, before the first-page step, because logNewSession and logNewPage check
        // it to skip logging for restricted books, and onDestroy uses it to delete the book.
        bookIsRestricted = bookMetaData.availabilityIsRestricted();
        epub3Cache = Epub3Cache.getInstance(this);
        epub3Cache.bookUid = bookUid;
        epub3Cache.initWithBookId(bookMetaData.bookId, bookMetaData.getDefaultLanguageKeyForBook(),
                bookMetaData.audioLanguages,bookMetaData.videoLanguages);
        epub3Cache.setCallback(new Epub3Cache.Callback() {
            @Override
            public void downloadPageComplete(Epub3Cache epub3Cache) {
                // A page-complete event that arrives with no pages ready is treated as a failed
                // download.
                if (epub3Cache.bookPagesReady<1) {
                    showBookDownloadError();
                }
                if (!epub3Cache.referredFilesInManifestDownloadingOrDownloaded) {
                    debug_log("downloadPageComplete:missing referred files in manifest");
                }
                hideProgressBar();
                hidePleaseDoNotCloseMessage();
                bookDownloaded = true;
                // Detaches this activity from the shared cache's events once the book can be
                // shown.
                epub3Cache.setCallback(null);
            }

            @Override
            public void downloadFileComplete(Epub3Cache epub3Cache) {
                // Progress is shown only once the manifest lists at least 10 entries. The total is
                // the largest manifest or file-list count seen so far, and progress is that total
                // minus the current file-list count, so the bar fills as the count drops. Example:
                // a manifest of 120 and a file list of 150 give a total of 150 and progress 0; a
                // later file list of 30 gives progress 120 of 150.
                int manifestCount = epub3Cache.getManifestCount();
                if (manifestCount<10) {
                    return;
                }
                if (totalFilesToDownload<manifestCount) {
                    totalFilesToDownload = manifestCount;
                }
                int allFiles = epub3Cache.getFileListCount();
                if (totalFilesToDownload<allFiles) {
                    totalFilesToDownload = allFiles;
                }
                int fileCount = Math.max(totalFilesToDownload-allFiles,0);
                showProgressBarWithProgress(fileCount,totalFilesToDownload);
            }

            @Override
            public void downloadComplete(Epub3Cache epub3Cache) {
                hideProgressBar();
                hidePleaseDoNotCloseMessage();
                bookDownloaded = true;
                epub3Cache.setCallback(null);
            }

            @Override
            public void failedWithError(Epub3Cache epub3Cache, String error) {
                debug_log(error);
                // Any error without these codes, for any file, goes on to the error box unless a
                // box is already showing.
                if (error.contains("code=404") && (!error.contains("content.opf"))) {
                    // Only report an error if the content.opf file could not be downloaded.
                    return;
                }
                if (error.contains("code=403") && (!error.contains("content.opf"))) {
                    // Only report an error if the content.opf file could not be downloaded.
                    return;
                }
                if (!messageBoxShowing)
                    showBookDownloadError();
            }
        });
        setupProgressBar();
        hidePleaseDoNotCloseMessage();
        return true;
    }


    /**
     * Largest file count seen during this download, used as the progress bar's maximum. It starts
     * at 0 and only grows.
     */
    private int totalFilesToDownload;

    /**
     * Decides whether the book's files are on disk yet. It returns true once the book is cached or
     * an unzip or download has completed; false means wait and ask again on the next pass. It
     * checks, in order: the cache, an unzip already running, a downloaded epub to unzip, the
     * connection and token, and last it starts a download once.
     */
    private boolean checkBookCachedOrDownloaded() {
        if (epub3Cache==null) {
            debug_log("checkBookCachedOrDownloaded:epub3Cache should not be null - aborting");
            state = State.ERROR_ABORT;
            return false;
        }
        if (epub3Cache.isBookCached()) {
            // A cached book needs no unzip, so the flag is set here to keep onPause from closing
            // the player.
            epub3DownloadManager_unzip_completed = true;
            epub3Cache.downloadAndCacheBook();
            return true;
        }
        // An unzip or download that has started is waited on by polling this flag, which the
        // callbacks set on success and on failure.
        if (epub3DownloadManager_unzip_started) {
            if (epub3DownloadManager_unzip_completed) {
                epub3Cache.downloadAndCacheBook();
                return true;
            } else {
                return false;
            }
        }

        Epub3DownloadManager downloadManager = Epub3DownloadManager.getInstance(this);
        if (downloadManager.bookEpubIsDownloaded(bookUid)) {
            // Marked as started before the async call, so that the next pass waits instead of
            // starting a second unzip.
            epub3DownloadManager_unzip_started = true;
            downloadManager.unzip_async(bookUid, new Epub3DownloadManager.Callback() {
                @Override
                public void unzipComplete(Epub3DownloadManager epub3DownloadManager, String bookUid) {
                    epub3DownloadManager_unzip_completed = true;
                }

                @Override
                public void failedWithError(Epub3DownloadManager epub3DownloadManager, String bookUid, String error) {
                    debug_log("epub3DownloadManager:unzip_async:failedWithError:" + error);
                    // A failure sets both ERROR_ABORT and the completion flag, so onPause no
                    // longer closes the activity.
                    state = State.ERROR_ABORT;
                    epub3DownloadManager_unzip_completed = true;
                }
            });
            return false;
        }
        // Without a connection or a valid token nothing can be fetched. The message box closes the
        // activity when OK is pressed, and DONE stops polling in the meantime.
        if (!hasInternetConnection()||(!hasValidAccessToken())) {
            // Could not start epub downloader
            presentMessageBox(getString(R.string.message_no_internet_connection),
                    getString(R.string.message_must_be_connected_to_the_internet_read_books_online),
                    new MessageBoxFragment.Callback() {
                        @Override
                        public void okPressed(MessageBoxFragment messageBoxFragment) {
                            finish();
                        }
                    });
            state = State.DONE;
            return false;
        }

        if (!epub3DownloadManager_download_started) {
            epub3DownloadManager_download_started = true;
            epub3DownloadManager_unzip_started = true;
            // The screen is kept on during the download and released when the download completes
            // or in onStop.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showPleaseDoNotCloseMessage();
            downloadManager.downloadBookEpubForBookWithUid(bookUid, new Epub3DownloadManager.Callback() {
                @Override
                public void downloadProgress(long jsdownloaded, long jsTotalSize) {
                    // Bytes are shown as whole kilobytes; for example, 2,560,000 of 5,120,000
                    // bytes shows as 2500 of 5000.
                    int downloadedKB = (int)(jsdownloaded / 1024L);
                    int sizeKB = (int)(jsTotalSize / 1024L);
                    showProgressBarWithProgress(downloadedKB, sizeKB);
                }

                @Override
                public void downloadComplete(Epub3DownloadManager epub3DownloadManager, String bookUid) {
                    // The download flow reuses the unzip flags: the started flag was set above,
                    // and this marks the work complete so that the next pass calls
                    // downloadAndCacheBook.
                    epub3DownloadManager_unzip_completed = true;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                @Override
                public void failedWithError(Epub3DownloadManager epub3DownloadManager, String bookUid, String error) {
                    debug_log("epub3DownloadManager:unzip_async:failedWithError:" + error);
                    state = State.ERROR_ABORT;
                    epub3DownloadManager_unzip_completed = true;
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Waits until the cache reports at least one ready page. It then builds Epub3Content from the
     * cache's root folder, opens it with a null language key, and loads spine index 1 into the web
     * view from the local file. A spine with fewer than 2 entries or an empty URL fails the step,
     * so it is tried again on the next pass. On success it also starts the usage and
     * activity-stream sessions.
     */
    private boolean initializeEpub3ContentAndLoadFirstPage() {
        if (epub3Cache==null) {
            return false;
        }
        if (epub3Cache.bookPagesReady<1) {
            return false;
        }

        String bookRoot = epub3Cache.getBookRootFile().getPath();
        String bookFile = "";
        epub3Content = new Epub3Content(this);
        epub3Content.initWithPaths(bookFile, bookRoot);
        epub3Content.openWithLanguageKey(null);

        // Index 1 is the first page used, so the spine needs at least two entries.
        if (epub3Content.spine.size()<2) {
            debug_log("loadFirstPage:epub3Content.spine does not contain pages");
            return false;
        }

        String firstPageUrl = epub3Content.urlForPageWithIndex(1);
        if ((firstPageUrl == null) || (firstPageUrl.length() == 0)) {
            debug_log("loadFirstPage:firstPageUrl is empty");
            return false;
        }
        logNewSession();
        logContentSessionStarted();
        // Registers this activity for page-complete callbacks before the first page is loaded.
        frogWebView.setCallback(this);
        frogWebView.useImageForPageSizing = false;
        debug_log("load firstPageWebView:" + firstPageUrl);
        frogWebView.load("file://" + firstPageUrl);
        return true;
    }

    /**
     * Waits until the web view reaches STATE_PROCESSED for the first page, then keeps its reported
     * width and height as the natural page size the scaling code uses.
     */
    private boolean scaledPageSizesBasedOnFirstPageSize() {
        if (frogWebView==null) {
            return false;
        }
        if (frogWebView.state<FrogWebView.STATE_PROCESSED) {
            return false;
        }
        pageHeight = frogWebView.height;
        pageWidth = frogWebView.width;
        return true;
    }

    /**
     * Runs only after the cache reports the book downloaded. It checks page 1's URL again,
     * schedules a rescale 1 ms later and makes the web view visible; the view has been hidden
     * since onCreate and is shown only from here.
     */
    private boolean startBookView() {
        if (!bookDownloaded)
            return false;
        String firstPageUrl = epub3Content.urlForPageWithIndex(1);
        if ((firstPageUrl == null) || (firstPageUrl.length() == 0)) {
            debug_log("loadFirstPage:firstPageUrl is empty");
            showBookDownloadError();
            return false;
        }
        // Posted rather than run directly, so the rescale happens after the current pass. It uses
        // the page size captured in the previous step.
        delayedScalePageSizeAndReload(1);

        frogWebView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Copies the uid from the book metadata. When bookId has no metadata, bookUid is left null,
     * and the later steps that use it receive null.
     */
    private void setBookUid() {
        ILTAPI api = ILTAPI.getInstance();
        BookMetaData bookMetaData = api.getBookWithId(bookId);
        if (bookMetaData==null) {
            debug_log("setBookUid:book meta data not found - abort");
            return;
        }
        bookUid = bookMetaData.uid;
    }

    /**
     * bookId comes from the intent (0 when the extra is missing) and selects the metadata; bookUid
     * names the book to the cache, the download manager and the logs.
     */
    private String bookUid;
    private int bookId;
    /**
     * Set from the metadata in initializeEpub3Cache. When true, usage logging is skipped and
     * onDestroy deletes the book's cached and downloaded files.
     */
    private boolean bookIsRestricted = false;


    // Workflow for epub config


    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // The 500 ms delay below gives the layout time to take the new window size before the root
        // view is measured.
        super.onConfigurationChanged(newConfig);
        if (frogWebView==null) {
            return; // onCreate not called yet
        }
        // Rescale the page to the new window size
        delayedScalePageSizeAndReload(500);
    }

    /**
     * Builds the full-screen reader UI, wires up the buttons, taps, flings and the touch handler,
     * reads the book id and starts the startup state machine.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);//Always your code after this call
        setTheme(Theme.getAppTheme());
        setContentView(R.layout.activity_frog_player);

        menuFrame = findViewById(R.id.activity_frog_player_menu_frame);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        frogWebView = findViewById(R.id.activity_frog_player_bookview);
        frogWebView.setVisibility(View.INVISIBLE);

        // Hide status bar and title bars
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Connect buttons to listener
        connectButtonsToListenerForView(menuFrame);
        // The prev and next buttons are looked up on the whole activity, not inside menuFrame, and
        // either may be absent.
        Button button = findViewById(R.id.activity_frog_player_prev_button);
        if (button != null)
            button.setOnClickListener(onClickListener);
        button = findViewById(R.id.activity_frog_player_next_button);
        if (button != null)
            button.setOnClickListener(onClickListener);

        // Get the book id and uid
        bookId = getIntent().getIntExtra("bookId", 0);
        // bookUid has to be known before startup runs, because cache setup hands it to the cache
        // and the download and logging steps use it.
        setBookUid();

        // Gesture detection
        GestureDetector gesture_detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Both thresholds are compared with the distances in pixels and the velocities in
            // pixels per second that GestureDetector reports.
            private static final int SWIPE_DISTANCE_THRESHOLD = 100;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming onDown lets the detector receive the rest of the gesture, so it can
                // report taps and flings.
                return true;
            }
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // A tap on the left half of the root view turns back and one on the right half
                // turns forward; for example, on a 1080 px wide view a tap at x = 300 goes back.
                View rootFrame = findViewById(R.id.activity_frog_player_root);
                if (rootFrame==null)
                    return false;
                float width = rootFrame.getWidth();
                if (event.getX()<(width/2)) {
                    turnPage(-1);
                } else {
                    turnPage(1);
                }
                return true;
            }
            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                float distanceX = event2.getX() - event1.getX();
                float distanceY = event2.getY() - event1.getY();
                // Only mostly horizontal swipes longer than 100 px and faster than 100 px/s count.
                // Swiping right (a positive distance) goes back and swiping left goes forward. A
                // move 150 px right at 400 px/s turns back, while a move 150 px right and 200 px
                // down is ignored.
                if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (distanceX > 0) {
                        turnPage(-1);
                    } else {
                        turnPage(1);
                    }
                    return true;
                }
                return false;
            }
        });
        View rootFrame = findViewById(R.id.activity_frog_player_root);
        // Lets the root view handle the event itself first, then reports whether the gesture
        // detector used it.
        rootFrame.setOnTouchListener((v, e) -> {
            v.onTouchEvent(e);
            return gesture_detector.onTouchEvent(e);
        });
        continueBasedOnState();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ILTApplication.updateConfigurationContext(newBase));
    }

    /**
     * Starts the authorization timer. If onStop interrupted startup, it restores that step and
     * resumes polling, but only while state is still the DONE that onStop left. On the first start
     * stateBeforeStop is null, so only the pass posted by onCreate runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        authorizationHandler.post(authorizationRunnable);
        if (stateBeforeStop != null) {
            if (state == State.DONE) {
                state = stateBeforeStop;
            }
            stateBeforeStop = null;
            continueBasedOnState();
        }
    }

    // The browser's sign-in result (ILTOpenId.authorize from this screen) is handed on, as the splash does.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ILTOpenId.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The completion flag is true once the book was found cached, an unzip or download finished,
     * or either one failed; in every other case a pause ends the activity.
     */
    @Override
    protected void onPause() {
        debug_log("FrogPlayerActivity:onPause called");
        super.onPause();
        if (!epub3DownloadManager_unzip_completed) {
            // Close the player if the download/unzip had not completed before pausing.
            finish();
            return;
        }
    }

    @Override
    protected void onStop() {
        debug_log("FrogPlayerActivity:onStop called");
        super.onStop();
        // Setting DONE makes any pass of the startup runnable that still runs stop at once. All
        // pending posts are also removed here. An unfinished startup resumes in onStart.
        if (state != State.DONE && state != State.ERROR_ABORT) {
            stateBeforeStop = state;
        }
        state = State.DONE;
        authorizationHandler.removeCallbacks(authorizationRunnable);
        mainLooperHandler.removeCallbacks(stateRunnable);
        mainLooperHandler.removeCallbacks(delayedScalePageSizeAndReloadRunnable);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideProgressBar();
        hidePleaseDoNotCloseMessage();
    }

    /**
     * Ends the activity-stream session, cancels the cache's work, and saves the audio-off choice
     * when the audio button is enabled. It also unmutes the music stream if the button shows off,
     * deletes a restricted book's files and tears down the web view. super.onDestroy runs last,
     * after all of this.
     */
    @Override
    protected void onDestroy() {
        logContentSessionEnded();
        if (epub3Cache!=null) {
            epub3Cache.cancelAllAndReset();
        }
        if (audioButtonEnabled()) {
            boolean value = audioButtonIsOff();
            ILTApplication.storeProfileAudioOffSetting(this, value);
        }
        // The audio button's mute is set on the device's music stream, so it is lifted here when
        // the button shows off.
        if (audioManager != null && audioButtonIsOff()) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
        checkForAndCleanUpBookCacheIfNeeded();
        if (frogWebView!=null) {
            frogWebView.removeAllViews();
            frogWebView.close();
            // Detach the webview from its parent before destroying it
            if (frogWebView.getParent() != null) {
                ((ViewGroup) frogWebView.getParent()).removeView(frogWebView);
            }
            frogWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handling of rotation etc

    private final Runnable delayedScalePageSizeAndReloadRunnable = new Runnable() {
        @Override
        public void run() {
            scalePageSize();
        }
    };

    /**
     * Posts the rescale after the given delay in ms on the main handler; onStop removes any
     * rescale still pending.
     */
    private void delayedScalePageSizeAndReload(long delay) {
        mainLooperHandler.postDelayed(delayedScalePageSizeAndReloadRunnable, delay);
    }

    /**
     * Does nothing until the web view has processed a page. After that it refreshes the natural
     * page size from the web view and fits the view again.
     */
    private void scalePageSize() {
        if (frogWebView==null) {
            return;
        }
        if (frogWebView.state<FrogWebView.STATE_PROCESSED) {
            return;
        }
        pageHeight = frogWebView.height;
        pageWidth = frogWebView.width;
        setScaledPageSizesbasedOnRootViewSize();
    }

    /**
     * The available height is the root view's height minus the menu frame's, and the fitted size
     * is written into the web view's ConstraintLayout params. For example, a 1080x1920 root with a
     * 160 px menu leaves 1080x1760.
     */
    private void setScaledPageSizesbasedOnRootViewSize() {
        View rootView = findViewById(R.id.activity_frog_player_root);
        int width = rootView.getWidth();
        int height = rootView.getHeight() - menuFrame.getHeight();
        setScaledPageSizesBasedOnAvailableSize(width,height);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)frogWebView.getLayoutParams();
        layoutParams.width = (int)scaledBookWidth;
        layoutParams.height = (int)scaledBookHeight;
        frogWebView.setLayoutParams(layoutParams);
        frogWebView.requestLayout();
    }

    /**
     * Fits the page into width by height keeping its aspect ratio, using one scale factor: the
     * smaller of the two axis ratios. Padding on each side is (width+height)/200 on sw600dp
     * devices and 0 elsewhere. Example: 1000x800 available gives 9 px per side on sw600dp; a
     * 500x700 page then gets min(982/500, 782/700) = 1.117, giving 558.6x782. When the page size
     * is 0, the area itself is scaled.
     */
    private void setScaledPageSizesBasedOnAvailableSize(int width, int height) {
        int minpadding = (width+height)/200;
        if (!ILTApplication.deviceSupportsSw600Dp()) {
            minpadding *= 0; // padding is only used on sw600dp devices
        }
        double paddingWidth = minpadding*2;
        double paddingHeight = minpadding*2;
        double w = width;
        double h = height;
        if (pageWidth!=0)
            w = pageWidth;
        if (pageHeight!=0)
            h = pageHeight;
        double scaleWidth = (width-paddingWidth)/w;
        double scaleHeight = (height-paddingHeight)/h;
        double scale = Math.min(scaleWidth,scaleHeight);
        scaledBookWidth = w * scale;
        scaledBookHeight = h * scale;
    }


    // Button handler

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        // Dispatches the menu and page buttons by view id; taps that
        // ILTApplication.shouldPreventDoubleClick rejects are dropped.
        @Override
        public void onClick(View v) {
            if (ILTApplication.shouldPreventDoubleClick())
                return;
            int id = v.getId();
            if (id == R.id.activity_frog_player_close_button) {
                closePressed();
            } else if (id == R.id.activity_frog_player_audio_button) {
                audioTogglePressed();
            } else if (id == R.id.activity_frog_player_prev_button) {
                turnPage(-1);
            } else if (id == R.id.activity_frog_player_next_button) {
                turnPage(1);
            } else {
                debug_log("onClick:unhandled button " + v.getId());
            }
        }
    };

    private void closePressed() {
        finish();
    }

    /**
     * Changes the system music stream's mute and the button's look together, so the button's tag
     * matches what this player last set.
     */
    private void audioTogglePressed() {
        if (audioButtonIsOff()) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            audioButtonShowOn();
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            audioButtonShowOff();
        }
    }

    /**
     * onDestroy stores the audio state as the profile setting only when this returns true.
     */
    private boolean audioButtonEnabled() {
        Button button = menuFrame.findViewById(R.id.activity_frog_player_audio_button);
        if (button == null)
            return false;
        return button.isEnabled();
    }

    /**
     * The button's tag holds its state: a non-null tag means off. A missing button reads as on.
     */
    private boolean audioButtonIsOff() {
        Button button = menuFrame.findViewById(R.id.activity_frog_player_audio_button);
        if (button == null)
            return false;
        return (button.getTag() != null);
    }

    private void audioButtonShowOff() {
        Button button = menuFrame.findViewById(R.id.activity_frog_player_audio_button);
        if (button != null) {
            button.setBackgroundResource(R.drawable.icon_sound_off);
            button.setTag("off");
        }
    }

    private void audioButtonShowOn() {
        Button button = menuFrame.findViewById(R.id.activity_frog_player_audio_button);
        if (button != null) {
            button.setBackgroundResource(R.drawable.icon_sound_on);
            button.setTag(null);
        }
    }

    private void hidePleaseDoNotCloseMessage() {
        TextView textView = findViewById(R.id.please_do_not_close_while_downloading);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
    }

    private void showPleaseDoNotCloseMessage() {
        TextView textView = findViewById(R.id.please_do_not_close_while_downloading);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the bar to determinate mode so that download counts can be shown.
     */
    private void setupProgressBar() {
        ProgressBar progressBar = findViewById(R.id.activity_frog_player_progressBar);
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
        }
    }

    /**
     * Shows an indeterminate spinner. A bar in determinate mode is hidden before it is switched
     * over, then shown again.
     */
    private void showProgressBar() {
        ProgressBar progressBar = findViewById(R.id.activity_frog_player_progressBar);
        if (progressBar != null) {
            if (!progressBar.isIndeterminate()) {
                progressBar.setVisibility(View.GONE);
                progressBar.setIndeterminate(true);
            }
            progressBar.setVisibility(View.VISIBLE);
            progressBar.animate();
        }
    }

    /**
     * Sets the maximum before the progress so the value is measured against the new total; for
     * example, 2500 of 5000 shows half. The animated setProgress overload needs API level 24.
     */
    private void showProgressBarWithProgress(int progress, int total) {
        ProgressBar progressBar = findViewById(R.id.activity_frog_player_progressBar);
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(total);
            progressBar.setProgress(progress, true);
        }
    }

    private void hideProgressBar() {
        ProgressBar progressBar = findViewById(R.id.activity_frog_player_progressBar);
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the book-fault box, closes the activity when OK is pressed, and sets the flag that
     * keeps failedWithError from adding another box.
     */
    private void showBookDownloadError() {
        messageBoxShowing = true;
        presentMessageBox(getString(R.string.error_fault_in_book_title),
                getString(R.string.error_fault_in_book_message),
                new MessageBoxFragment.Callback() {
                    @Override
                    public void okPressed(MessageBoxFragment messageBoxFragment) {
                        finish();
                        messageBoxShowing = false;
                    }
                });
    }

    public boolean hasInternetConnection() {
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    /**
     * Runs on the UI thread, so callers need not be on it. It hides the progress bar and download
     * message, then shows a MessageBoxFragment with the given title, message and OK callback.
     */
    private void presentMessageBox(String title, String message, MessageBoxFragment.Callback callback) {
        runOnUiThread(() -> {
            // Make sure the progress bar and download message are hidden.
            hideProgressBar();
            hidePleaseDoNotCloseMessage();
            MessageBoxFragment messageBoxFragment = new MessageBoxFragment();
            messageBoxFragment.title = title;
            messageBoxFragment.message = message;
            messageBoxFragment.setCallback(callback);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            messageBoxFragment.show(fragmentTransaction, MessageBoxFragment.TAG);
        });
    }

    /**
     * Gives each touchable Button or ImageButton under the given view the shared click listener.
     * Views that are not touchable at the time of the call are not wired.
     */
    private void connectButtonsToListenerForView(View view) {
        if (view == null)
            return;
        ArrayList<View> views = view.getTouchables();
        for (View v: views) {
            if (v instanceof Button) {
                ((Button) v).setOnClickListener(onClickListener);
            } else if (v instanceof ImageButton) {
                ((ImageButton) v).setOnClickListener(onClickListener);
            }
        }
    }

    private void checkForAndCleanUpBookCacheIfNeeded() {
        // Restricted books are not kept on the device
        if (bookIsRestricted) {
            Epub3Cache.getInstance(this).clearEpubCacheForBookUid(bookUid);
            Epub3DownloadManager.getInstance(this).deleteBookEpubForBookWithUid(bookUid);
        }
    }


    // handle page movement


    public void turnPage(int increment) {
        // Asks the page's own JavaScript for its current page number and navigates to page.xhtml
        // in the sibling folder. Going back stops at page 1. Going forward stops below bookPages -
        // 1, so with 20 book pages the last page reachable is 19. Going forward waits until the
        // cache exists, because the limit comes from it.
        if (frogWebView==null) {
            return;
        }
        if (increment<0) {
            debug_log("FrogPlayerActivity:left page requested");
            String url = "var current = parseInt(PubCoder.getCurrentPageNumber()); if (current > 1) window.location.href = '../' + (current - 1) + '/page.xhtml';";
            frogWebView.evaluateJavascript(url,null);
        } else {
            if (epub3Cache == null) {
                return; // book not initialized yet
            }
            debug_log("FrogPlayerActivity:right page requested");
            String url = "var current = parseInt(PubCoder.getCurrentPageNumber()); if (current < " + epub3Cache.bookPages
                    + " - 1) window.location.href = '../' + (current + 1) + '/page.xhtml';";
            frogWebView.evaluateJavascript(url,null);
        }
    }



    // Send usage logging etc


    private int lastPageLogged = -1;
    /**
     * Starts at -1, so the first page completed always counts as a forward turn.
     */
    private int previousPageNumber = -1;
    /**
     * Turn method for the next page-turned event. It is reset to null after each event, so later
     * turns report manual unless it is set again.
     */
    private String activityStreamPageTurnEventMethod;
    private String activityStreamPageTurnEventDirection;
    private String previousSelectedLanguageCode = "";
    /**
     * Tracks whether an audio-started event is open, so that start and pause events alternate and
     * repeats are dropped.
     */
    private boolean activityStreamAudioStartedEventIsActive = false;


    /**
     * Starts a fresh usage session and resets the page check, so the first page is logged again;
     * skipped for restricted books.
     */
    private void logNewSession() {
        if (bookIsRestricted) {
            return; // restricted books are not logged
        }
        ILTUsageLogger ul = ILTUsageLogger.getInstance(this);
        ul.startNewSession();
        lastPageLogged = -1;
    }

    /**
     * Logs a page view only when the page changes; the same number twice in a row is logged once.
     */
    private void logNewPage(int newPageNumber) {
        if (bookIsRestricted) {
            return; // restricted books are not logged
        }
        if (newPageNumber == lastPageLogged) {
            return;
        }
        lastPageLogged = newPageNumber;
        UsageLog usageLog = new UsageLog();
        usageLog.bookId = bookId;
        usageLog.bookUid = bookUid;
        usageLog.pageNumber = newPageNumber;
        ILTUsageLogger usageLogger = ILTUsageLogger.getInstance(this);
        usageLogger.logUsage(usageLog);
    }


    // Callbacks from webview

    @Override
    public void pageComplete(int pageNumber) {
        // Called when the web view finishes a page. It logs usage, works out the direction against
        // the last page and sends a page-turned event. For example, coming from page 5, page 4 is
        // backward and page 5 again is forward.
        logNewPage(pageNumber);
        if (pageNumber >= previousPageNumber) {
            activityStreamPageTurnEventDirection = "forward";
        } else {
            activityStreamPageTurnEventDirection = "backward";
        }
        previousPageNumber = pageNumber;
        if (activityStreamPageTurnEventMethod == null) {
            activityStreamPageTurnEventMethod = "manual";
        }
        logPageTurned(pageNumber, activityStreamPageTurnEventMethod, activityStreamPageTurnEventDirection);
        activityStreamPageTurnEventMethod = null;
    }


    /**
     * The activity-stream session takes its id from the usage logger's current session, so
     * logNewSession must run first, as it does in the first-page step.
     */
    private void logContentSessionStarted() {
        // Start a new activity stream session
        ILTUsageLogger ul = ILTUsageLogger.getInstance(this);
        String sessionID = ul.getCurrentSessionID();
        ILTActivicyStream as = ILTActivicyStream.getInstance();
        as.startNewSession(sessionID);
        ILTActivicyStream.ContentSessionStartedEventV1(bookUid);
    }

    private void logContentSessionEnded() {
        ILTActivicyStream.ContentSessionEndedEventV1();
    }

    /**
     * Sends a language-changed event only when audio is not off and the code differs from the last
     * one sent.
     */
    private void logAudioLanguageChanged() {
        if (audioButtonIsOff()) {
            return;
        }
        String languageCode = "fr";
        if ("fr".equals(previousSelectedLanguageCode)) {
            return;
        }
        previousSelectedLanguageCode = languageCode;
        ILTActivicyStream.AudioLanguageChangedEventV1(languageCode);
    }

    /**
     * Reports the turn as a FixedBookLocation with an empty location string and a false final
     * flag.
     */
    private void logPageTurned(int newPageNumber, String method, String direction) {
        if (method==null) {
            method = "manual";
        }
        ILTActivicyStream.PageTurnedEventV1(newPageNumber, "", "FixedBookLocation", direction, method, false);
    }

    private void logAudioStarted() {
        if (activityStreamAudioStartedEventIsActive) {
            return;
        }
        activityStreamAudioStartedEventIsActive = true;
        ILTActivicyStream.AudioStartedEventV1();
    }

    private void logAudioPaused() {
        if (!activityStreamAudioStartedEventIsActive) {
            return;
        }
        activityStreamAudioStartedEventIsActive = false;
        ILTActivicyStream.AudioPausedEventV1();
    }

    private void logGoToLocationWithPageNumber(int pageNumber) {
        ILTActivicyStream.GoToLocationEventV1(pageNumber, "", "FixedBookLocation");
    }

    private void logAudioRateSet(float audioRate) {
        ILTActivicyStream.AudioRateSetEventV1(audioRate);
    }

    // Handle key presses to turn pages or close the player

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back, Escape and Delete close the player; Space is used up with no action; Left turns
        // back; Right and Enter turn forward. Other keys, and any key before the web view exists,
        // go to the default handling.
        debug_log("onKeyUp:keyCode = " + keyCode);
        if (frogWebView == null) {
            return super.onKeyUp(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closePressed();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
            return true;
        } else if (
                (keyCode==KeyEvent.KEYCODE_ESCAPE)||
                        (keyCode==KeyEvent.KEYCODE_DEL)
        ) {
            closePressed();
            return true;
        } else if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT) {
            turnPage(-1);
            return true;
        } else if (
                (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)||
                        (keyCode==KeyEvent.KEYCODE_ENTER)
        ) {
            turnPage(1);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // Keeps the authorization token up to date while still allowing offline usage

    private final Handler authorizationHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the token when needed, but not while offline if offline use is allowed, and runs
     * again every 15 minutes (900,000 ms). It is started in onStart and
     * removed in onStop.
     */
    private final Runnable authorizationRunnable = () -> {
        // Returns without re-posting when there is no ILTOpenId instance, which stops the timer
        // until the next onStart posts it again.
        debug_log("FrogPlayerActivity:authorize");
        ILTOpenId openId = ILTOpenId.getInstance();
        if (openId == null) {
            return;
        }
        // When offline and offline use is allowed, the refresh is skipped but the timer keeps
        // running.
        if ((!openId.hasInternetConnection()) && openId.isAuthorizedForOfflineUse()) {
            authorizationHandler.postDelayed(this.authorizationRunnable,15 * 60 * 1000);
            return;
        }
        if (openId.shouldRefreshAuthentication()) {
            openId.authorize(this);
        }
        authorizationHandler.postDelayed(this.authorizationRunnable,15 * 60 * 1000);
    };

    // Logging

    private void debug_log(String message) {
        // Tags each log line with the simple name of the runtime class.
        Log.d(this.getClass().getSimpleName(), message);
    }
}
