/*
 * Shows one book as page-curl spreads and, for each spread, plays either SMIL-timed audio clips
 * with optional highlighting of the spoken text, or a video in the selected language, full-size or
 * picture-in-picture. Opening runs a stepwise loop: stateRunnable re-posts itself every 100 ms and
 * moves the state field forward only when the current step's method returns true, covering cache
 * setup, download or unzip, measuring the first page, building pageInfoList and starting the curl
 * view. pageInfoList maps flat page indices to chapter and chapter-page numbers, and webViewList
 * keeps one ILTWebView per such pair, which processWebViewList loads one at a time. Timers for
 * autoplay, menu hiding, polling and refresh are Runnables on one shared main-looper Handler.
 */
package se.calbedex.polyglutt.ui.reader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.slider.Slider;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.io.FilenameUtils;

import se.calbedex.curlpage.CurlPage;
import se.calbedex.curlpage.CurlPageView;
import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.models.BookmarkData;
import se.calbedex.polyglutt.models.Epub3Content;
import se.calbedex.polyglutt.models.Epub3PageInfo;
import se.calbedex.polyglutt.models.PageAudioHolder;
import se.calbedex.polyglutt.models.SmilAudioText;
import se.calbedex.polyglutt.models.UsageLog;
import se.calbedex.polyglutt.services.Epub3Cache;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTActivicyStream;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.services.ILTUsageLogger;
import se.calbedex.polyglutt.ui.childmode.UnlockBoxFragment;
import se.calbedex.polyglutt.ui.shared.DialogBoxFragment;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.utils.ILTAnimations;
import se.calbedex.polyglutt.utils.Theme;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;
import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;

public class ReaderActivity extends AppCompatActivity implements ILTVideoPlayer.Callbacks{

    /**
     * Startup steps for stateRunnable, listed in the order it visits them. The values only need to
     * rise, because each tick also raises the progress bar to the current state value out of 100,
     * and onStart restarts the loop while state is below STATE_DONE.
     */
    private static final int STATE_CHECK_AUTHORIZATION = 1;
    private static final int STATE_INITIALIZE_EPUB3CACHE = 2;
    private static final int STATE_CHECK_BOOK_CACHED_OR_DOWNLOADED = 3;
    private static final int STATE_INITIALIZE_EPUB3CONTENT_AND_LOAD_FIRST_PAGE = 10;
    private static final int STATE_SCALE_PAGE_SIZES_BASED_ON_FIRST_PAGE_SIZE = 50;
    private static final int STATE_CREATE_PAGEINFO_LIST = 55;
    private static final int STATE_CACHE_INITIAL_PAGES = 70;
    private static final int STATE_START_BOOKVIEW = 80;
    private static final int STATE_POPULATE_PAGEINFO_LIST = 85;
    private static final int STATE_LOAD_ALL_PAGES = 90;

    private static final int STATE_DONE = 100;
    /**
     * Terminal state set when the cache is missing or unzipping fails; the loop then shows an
     * error box whose OK button finishes the activity, and it stops re-posting.
     */
    private static final int STATE_ERROR_ABORT = 200;

    private ConstraintSet mConstraintSet;
    private ConstraintLayout mPageCurlIndicatorWrapperView;
    private ConstraintLayout root;
    private ImageView mPageCurlImageView;
    private ImageView mLeftPageCurlImageView;
    private FrameLayout mLanguageTriangle;
    private TextView mLanguageDetailedText;
    /**
     * Size of the first content page, read from the first measured web view; zero means unknown,
     * and setScaledPageSizesBasedOnAvailableSize then uses the available area in its place.
     */
    private int pageHeight = 0;
    private int pageWidth = 0;
    /**
     * Size reported once by SizeChangedObserver; it stays zero until the curl view is laid out,
     * and scaledPageSizesBasedOnFirstPageSize uses that to choose between these and the display
     * metrics.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Size of the whole book area after fitting, which is a two-page spread in landscape; every
     * page web view is made half this width and the full height.
     */
    private double scaledBookWidth = 0;
    private double scaledBookHeight =  0;
    private int bookId;
    private SegmentedControl<String> segmentedControl;
    private CurlPageView bookView;
    private PageProvider pageProvider = new PageProvider();
    private ConstraintLayout menuFrame;
    private boolean bookmarksEnabled;
    private boolean lockScreenEnabled;
    private boolean mIsShowingVideoPlayer = false;
    /**
     * One main-thread Handler shared by the state loop, autoplay, menu hiding, web view polling
     * and refresh timers; close and onDestroy clear all of its callbacks in one call.
     */
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
    /**
     * Speed given to both the audio and the video player; the slider keeps it between 0.5 and 2.0
     * and it is stored per profile when the slider is released.
     */
    private float playbackRate = 1;
    /**
     * Clips still to play for the current spread; playSmilAudioTextQueue removes one per call, and
     * the queue is cleared whenever playback restarts or stops.
     */
    private Queue<SmilAudioText> smilAudioTextQueue = new LinkedList<>();
    private ILTVideoPlayer videoView;
    private ILTExoAudioPlayer audioPlayer;
    /**
     * Web view being measured: during startup the first page, later, for reflowable books, the
     * chapter being paginated by populatePageInfoList; null when neither step is in progress.
     */
    private ILTWebView pageWebView = null;
    private String bookUid;
    /**
     * Last page number sent to the usage logger, so repeated notifications for the same page are
     * logged once; reset to -1 at each new session.
     */
    private int lastPageLogged = -1;
    private TextView mRightPageTextView;
    private TextView mLeftPageTextView;
    private ILTSeekbar mSeekbar;
    /**
     * Current startup step; stateRunnable and the download checks are the only code that changes
     * it.
     */
    private int state = STATE_CHECK_AUTHORIZATION;
    /**
     * Progress bar value during loading: each tick raises it to the state value if lower and then
     * adds 0.1, so the bar creeps forward while a step waits.
     */
    private float progress = 0;
    private Epub3Cache epub3Cache;
    private Epub3Content epub3Content;
    private int bookTotalPages;
    /**
     * Spread index previewed while the seekbar is being dragged, or -1 when no drag is in
     * progress.
     */
    private int currentPageThumbnail = -1;
    /**
     * Page index of the stored last-read position: -1 means not checked yet, 0 means none or
     * already dismissed, and a positive value means the go-back preview is showing.
     */
    private int previouslyReadPageIndex = -1;
    private boolean bookIsRestricted = false;
    /**
     * Video most recently requested for download; a download that completes plays only if its path
     * still matches this.
     */
    private String pathOfVideoWaitingToBePlayed;

    private boolean renditionLayoutIsPrePaginated = true; //assume true until we know otherwise

    /**
     * Next spine index that populatePageInfoList will paginate; 0 means the list has not been
     * started.
     */
    private int pageInfoChapterCounter = 0;
    private int pageInfoChapterPageCounter = 0;
    private int pageInfoPreviousPageCounter = 0;
    /**
     * Flat list of pages: entry 0 is an empty placeholder, then each chapter's pages in order,
     * with blank pages padded in so chapters start where the spreads need them; null until built
     * or loaded from the cache.
     */
    private List<Epub3PageInfo> pageInfoList = null;
    /**
     * One ILTWebView per chapter and chapter-page pair, created on first request and kept until
     * onDestroy; processWebViewList walks this list to drive loading.
     */
    private ArrayList<ILTWebView> webViewList = new ArrayList<>();

    /**
     * Two integers saved per book and profile: index 0 is the picture-in-picture top margin and
     * index 1 its width.
     */
    private List<Integer> pipVideoSettingsList;
    /**
     * Second page of a spread whose picture-in-picture video should play after the current one
     * fades out; 0 means nothing is queued.
     */
    private int pageIndexOfQueuedPiPVideo;
    private boolean placePiPVideoToLeft;

    /**
     * Passed to highlight calls: once the web view has changed its highlights, the curl view is
     * asked to re-render a moment later so the new marking shows.
     */
    private ILTWebView.Callback webViewRefreshBookViewCallback = new ILTWebView.Callback() {
        @Override
        public void stringValue(String value) {
            refreshBookView();
        }
    };

    /**
     * Both at the end of a file and at the end time set with notifyAtTime the next queued clip is
     * taken, so clips sharing one audio file play back to back without reloading.
     */
    private ILTExoAudioPlayer.AudioPlayerListener audioPlayerListener = new ILTExoAudioPlayer.AudioPlayerListener() {
        @Override
        public void audioPlayerDidFinishPlaying(ILTExoAudioPlayer audioPlayer, boolean withSuccess) {
            playSmilAudioTextQueue();
        }

        @Override
        public void audioPlayerTimedNotification(ILTExoAudioPlayer audioPlayer) {
            playSmilAudioTextQueue();
        }
    };

    /**
     * Fixed-layout books look clips up by chapter, since each chapter is one page there;
     * reflowable books use the clips split onto that page when pageInfoList was built. Returns
     * null for an index outside the list or before the list exists.
     */
    private List<SmilAudioText> smilAudioTextListForPageIndex(int pageIndex) {
        if (pageIndex < 0) { return null; }
        if (pageInfoList == null) { return null; }
        if (pageIndex >= pageInfoList.size()) { return null; }
        Epub3PageInfo pageInfo = pageInfoList.get(pageIndex);
        if (renditionLayoutIsPrePaginated) {
            return epub3Content.smilAudioTextListForChapterWithIndex(pageInfo.chapterIndex);
        } else {
            return pageInfo.smilList;
        }
    }

    private boolean pageHasPlayableAudioForPageIndex(int pageIndex) {
        List<SmilAudioText> smilAudioListForPageIndex = smilAudioTextListForPageIndex(pageIndex);
        if (smilAudioListForPageIndex == null) { return false; }
        if (smilAudioListForPageIndex.size() == 0) { return false; }
        return true;
    }

    private boolean pagesHasPlayableAudioForPageIndex(int pageIndex1, int pageIndex2) {
        if (pageHasPlayableAudioForPageIndex(pageIndex1)) { return true; }
        if (pageHasPlayableAudioForPageIndex(pageIndex2)) { return true; }
        return false;
    }

    /**
     * Checks the two pages the current spread index maps to here, e.g. spread 3 checks pages 6 and
     * 7.
     */
    private boolean currentPagesHasPlayableAudio() {
        int currentPageIndex  = bookView.getCurrentIndex() * 2;
        return pagesHasPlayableAudioForPageIndex(currentPageIndex, currentPageIndex + 1);
    }

    /**
     * Removes the head of the queue, returning null instead of throwing when it is empty.
     */
    private SmilAudioText getNextSmilAudioText() {
        if (smilAudioTextQueue == null) { return null; }
        if (smilAudioTextQueue.size() == 0) { return null; }
        return smilAudioTextQueue.remove();
    }

    /**
     * Returns an empty string when no service is selected.
     */
    private String getDefaultAudioLanguage() {
        if (ILTApplication.selectedService == null) return "";
        return ILTApplication.selectedService.defaultAudioLanguage;

    }
    private void setBookUid() {
        BookMetaData book = ILTAPI.getInstance().getBookWithId(bookId);
        if (book == null) {
            debug_log("setBookUid:book meta data not found - abort");
            return;
        }
        bookUid= book.uid;
    }

    /**
     * Main language code of the book, or the service's default language when the book has none;
     * null when the book's metadata is not found.
     */
    private String getBookMainLanguage() {
        String defaultAudioLanguage = getDefaultAudioLanguage();
        BookMetaData book = ILTAPI.getInstance().getBookWithId(bookId);
        if (book == null) {
            debug_log("getLocalizedAudioSrc:book meta data not found - abort");
            return null;
        }
        String mainLanguage = book.mainLanguage;
        if ((mainLanguage == null) || (mainLanguage.length() == 0)) {
            mainLanguage = defaultAudioLanguage;
        }
        return mainLanguage;
    }

    /**
     * Compares the code behind the selected segment with the book's main language, ignoring case;
     * with no selection the service default stands in for the selected code.
     */
    private boolean mainLanguageIsSelected() {
        String mainLanguage = getBookMainLanguage();
        String selectedLanguage = getLanguageSegmentedControlSelectedLanguageCode();
        return selectedLanguage.equalsIgnoreCase(mainLanguage);
    }

    /**
     * Keeps the clip's own URL for the main language; for any other language it tries a copy of
     * the audio file in a language subfolder and uses it only when that file exists.
     */
    private String getLocalizedAudioSrc(SmilAudioText smilAudioText) {
        if (smilAudioText == null) { return null; }
        getBookMainLanguage();
        String audioSrcUrl = smilAudioText.getAudioSrcUrl();
        if (!mainLanguageIsSelected()) {
            String localizedFilePathName = localizedVersionOfAudioUrl(audioSrcUrl, getLanguageSegmentedControlSelectedLanguageCode());
            if (localizedFilePathName != null) {
                audioSrcUrl = localizedFilePathName;
            }

        }
        return audioSrcUrl;
    }

    /**
     * Starts one clip from scratch. stopAudioPlayer releases and clears any current player first,
     * so a new player is created, given the speed and source, and started at the clip's begin
     * offset when it has one. Exceptions are only logged, leaving the play buttons as they were.
     */
    private void playSmilAudio(SmilAudioText smilAudioText) {
        if (smilAudioText == null) { return; }
        hidePageCurlIndicator();
        stopAudioPlayer();
        String srcFileUrl = getLocalizedAudioSrc(smilAudioText);
        if (srcFileUrl == null) { return; }
        if (audioPlayer == null) {
            audioPlayer = new ILTExoAudioPlayer(this);
        }
        try {
            audioPlayer.reset();
            audioPlayer.setPlaybackRate(playbackRate);
            audioPlayer.setFileSource(srcFileUrl);
            audioPlayer.setAudioPlayerListener(audioPlayerListener);
            if (smilAudioText.audioClipBeginMillis > 0) {
                audioPlayer.seekTo(smilAudioText.audioClipBeginMillis);
            }
            audioPlayer.start();
            playPauseButtonShowPause();
            lockScreenPlayPauseButtonShowPause();
            // Keeps the display awake while audio plays; the stop and pause paths clear this flag
            // again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
    }

    /**
     * Defers the re-render by 150 ms on the main looper; each call posts its own request.
     */
    private void refreshBookView() {
        mainLooperHandler.postDelayed(() -> {
            bookView.requestRender();
            },150);
    }

    /**
     * Plays the next queued clip and sets its end time as the notify point. With the queue empty,
     * a reflowable book in unpaused autoplay turns the page at once; otherwise playback stops,
     * highlights are cleared, the curl hint appears and the 3 second autoplay timer starts.
     */
    private void playSmilAudioTextQueue() {
        SmilAudioText smilAudioText = getNextSmilAudioText();
        if (smilAudioText == null) {
            if ((!renditionLayoutIsPrePaginated) && isAutoPlayEnabledAndUnpaused()) {
                autoPlayTurnPageIfThereAreMorePages();
            } else {
                stopAudioPlayerAndRemoveHighlights();
                showPageCurlIfThereAreMorePages();
                playPauseButtonShowPlay();
                lockScreenPlayPauseButtonShowPlay();
                startAutoPlayRunnable();
            }
            return;
        }
        String srcFileUrl = getLocalizedAudioSrc(smilAudioText);
        if (srcFileUrl == null) { return; }
        if (audioPlayer == null) {
            playSmilAudio(smilAudioText);
        } else {
            // A clip from the file already playing does not restart the player; only the notify
            // time and the highlight move on to the new clip.
            if (!audioPlayer.isPlayingFileSource(srcFileUrl)) {
                playSmilAudio(smilAudioText);
            }
        }
        audioPlayer.notifyAtTime(smilAudioText.audioClipEndMillis);
        if (mSeekbar.textHighlightingEnabled) {
            if (mainLanguageIsSelected()) {
                // Highlighting needs a text tag to find and a positive end time; clips reduced to
                // audio only have both cleared.
                if ((smilAudioText.getTextTag().length() > 0) && (smilAudioText.audioClipEndMillis > 0)) {
                    highlightSmilText(smilAudioText);
                }
            }
        }
    }

    /**
     * Acts only when the page's web view exists and has been processed: if it shows the clip's
     * text file the clip's element is highlighted, otherwise that page's highlights are removed.
     */
    private void highlightAudioTextWithTagForPage(int pageIndex, SmilAudioText smilText) {
        if (pageIndex >= pageInfoList.size()) { return; }
        Epub3PageInfo pageInfo = pageInfoList.get(pageIndex);
        if (!hasILTWebViewWithIndex(pageInfo.chapterIndex, pageInfo.chapterPageNumber)) {
            return;
        }
        ILTWebView iltWebView = getILTWebViewWithIndex(pageInfo.chapterIndex, pageInfo.chapterPageNumber);
        if (iltWebView.state < ILTWebView.STATE_PROCESSED) { return; }
        if (iltWebView.url.equals(smilText.getTextSrcFileUrl())) {
            iltWebView.removeAllHighlightsThenAddHighlightElementId(smilText.getTextTag(), webViewRefreshBookViewCallback);
        } else {
            iltWebView.removeAllHighlights();
        }
    }

    /**
     * Applies to both pages of the current spread, since the clip's element may lie on either one.
     */
    private void highlightAudioTextWithTag(SmilAudioText smilText) {
        int pageIndex = bookView.getCurrentIndex() * 2;
        highlightAudioTextWithTagForPage(pageIndex, smilText);
        highlightAudioTextWithTagForPage(pageIndex + 1, smilText);
    }

    private void highlightSmilText(SmilAudioText smilText) {
        if (smilText == null) { return; }
        highlightAudioTextWithTag(smilText);
    }

    /**
     * For fixed-layout books in a language other than the main one, only the first clip is queued,
     * with its text and times cleared, so its audio file plays from the start without highlighting
     * or a notify stop. In every other case all clips are queued in order.
     */
    private void addSmilAudioTextsToQueue(List<SmilAudioText> smilAudioTexts) {
        if (smilAudioTexts == null) return;
        if (smilAudioTexts.size() == 0) return;
        boolean addOnlyFirstAudio = false;
        if (renditionLayoutIsPrePaginated) {
            boolean audioOnlyMode = false;
            if (!mSeekbar.textHighlightingEnabled()) {
                audioOnlyMode = !mainLanguageIsSelected();
            } else {
                audioOnlyMode = !mainLanguageIsSelected();
            }
            if (audioOnlyMode) {
                addOnlyFirstAudio = true;
            }
        } else {
            addOnlyFirstAudio = false;
        }
        if (addOnlyFirstAudio) {
            SmilAudioText smilAudioClip = smilAudioTexts.get(0);
            smilAudioClip.textSrc = "";
            smilAudioClip.audioClipBeginMillis = 0;
            smilAudioClip.audioClipEndMillis = 0;
            smilAudioTextQueue.add(smilAudioClip);

        } else {
            smilAudioTextQueue.addAll(smilAudioTexts);

        }
    }

    /**
     * Returns 0 for anything that cannot be looked up, the same chapter value the placeholder page
     * has.
     */
    private int chapterIndexForPageIndex(int pageIndex) {
        if (pageInfoList == null) return 0;
        if (pageIndex < 0) return 0;
        if (pageIndex >= pageInfoList.size()) return 0;
        Epub3PageInfo pageInfo = pageInfoList.get(pageIndex);
        return pageInfo.chapterIndex;
    }

    /**
     * Length of the page's first clip, used to time autoplay while sound is off; 0 when the page
     * has no clips, e.g. a clip from 1200 to 4700 ms gives 3500.
     */
    private long audioTimeMillisForPageIndex(int pageIndex) {
        if (pageIndex < 0) return 0;
        if (pageIndex >= pageInfoList.size()) return 0;
        Epub3PageInfo pageInfo = pageInfoList.get(pageIndex);
        if (pageInfo.smilList == null || pageInfo.smilList.isEmpty()) return 0;
        SmilAudioText smilAudioText = pageInfo.smilList.get(0);
        if (smilAudioText == null) return 0;
        return smilAudioText.audioClipEndMillis - smilAudioText.audioClipBeginMillis;
    }

    /**
     * Page 0 is the placeholder, so when the first index is 0 or less the second takes its place,
     * e.g. (0, 1) becomes (1, 0). With sound off nothing plays and the autoplay timer runs for the
     * two pages' clip lengths, at least 3 seconds. Otherwise both pages' clips are queued and
     * played once their chapters are in the cache.
     */
    private void playAudioForPageWithIndex(int pageIndex1, int pageIndex2) {
        if (pageIndex1 <= 0) {
            pageIndex1 = pageIndex2;
            pageIndex2 = 0;
        }
        if (pageIndex1 <= 0) { return; }
        if (audioButtonIsOff()) {
            long delay = audioTimeMillisForPageIndex(pageIndex1);
            delay += audioTimeMillisForPageIndex(pageIndex2);
            if (delay < 3000) delay = 3000;
            startAutoPlayRunnableWithDelay(delay);
            return;
        }
        int chapterIndex1 = chapterIndexForPageIndex(pageIndex1);
        int chapterIndex2 = chapterIndexForPageIndex(pageIndex2);
        if (epub3Cache == null) {
            return;
        }

        // Chapters beyond bookPagesReady are not cached yet, so their audio cannot play yet and
        // the call ends quietly.
        if (chapterIndex1 > epub3Cache.bookPagesReady) {
            return;
        }

        if (chapterIndex2 > epub3Cache.bookPagesReady) {
            return;
        }

        // Clips left over from the previous spread are dropped before the new ones are queued.
        smilAudioTextQueue.clear();

        List<SmilAudioText> smilAudioTexts = smilAudioTextListForPageIndex(pageIndex1);
        if (smilAudioTexts != null) {
            addSmilAudioTextsToQueue(smilAudioTexts);
        }
        if (pageIndex2 > 0) {
            smilAudioTexts = smilAudioTextListForPageIndex(pageIndex2);
            if (smilAudioTexts != null) {
                addSmilAudioTextsToQueue(smilAudioTexts);
            }
        }
        playSmilAudioTextQueue();
    }

    private void playAudioForPageWithIndex(int pageIndex) {
        playAudioForPageWithIndex(pageIndex, 0);
    }

    /**
     * Resumes a paused player; when none exists it was stopped or never started, so playback for
     * the current spread starts over if its pages are ready.
     */
    private void continuePlayingAudioPlayer() {
        if (this.audioPlayer != null) {
            if (!audioPlayer.isPlaying()) {
                audioPlayer.play();
                logAudioStarted();
            }
        } else {
            playMediaForCurrentPagesIfReady();
        }

    }

    /**
     * Uses the same lookup rules as highlighting, then re-renders the curl view once the
     * highlights are gone.
     */
    public void removeAudioTextHighlightsForPage(int pageIndex) {
        if (pageInfoList == null) { return; }
        if (pageIndex >= pageInfoList.size()) { return; }
        Epub3PageInfo pageInfo = pageInfoList.get(pageIndex);
        if (!hasILTWebViewWithIndex(pageInfo.chapterIndex, pageInfo.chapterPageNumber)) {
            return;
        }
        ILTWebView iltWebView = getILTWebViewWithIndex(pageInfo.chapterIndex, pageInfo.chapterPageNumber);
        if (iltWebView.state < ILTWebView.STATE_PROCESSED) { return; }
        iltWebView.removeAllHighlights(webViewRefreshBookViewCallback);
    }
    public void removeAllAudioTextHighlights() {
        int pageIndex = bookView.getCurrentIndex() * 2;
        removeAudioTextHighlightsForPage(pageIndex);
        removeAudioTextHighlightsForPage(pageIndex + 1);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ILTApplication.updateConfigurationContext(newBase));
    }

    /**
     * The state loop is restarted only while loading is unfinished, removing any pending tick
     * first so only one copy runs. The repeating authorization and usage-upload tasks run only
     * while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (state < STATE_DONE) {
            mainLooperHandler.removeCallbacks(stateRunnable);
            continueBasedOnState();
        }
        startAuthorizationRepeatingTask();
        startUploadUsageLogsRepeatingTask();
    }

    // The browser's sign-in result (ILTOpenId.authorize from this screen) is handed on, as the splash does.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ILTOpenId.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Size of one language segment in dp. onCreate lowers them to 22 by 40 on devices without
     * sw600dp; being static, the smaller values stay for later instances in the same process.
     */
    private static float LANGUAGE_SEGMENTED_CONTROL_CELL_HEIGHT_DPS = 32;
    private static float LANGUAGE_SEGMENTED_CONTROL_CELL_WIDTH_DPS = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Theme.getAppTheme());
        ILTApplication.adjustFontScale(getBaseContext(), getResources().getConfiguration());
        if (!ILTApplication.deviceSupportsSw600Dp()) {
            LANGUAGE_SEGMENTED_CONTROL_CELL_HEIGHT_DPS = 22;
            LANGUAGE_SEGMENTED_CONTROL_CELL_WIDTH_DPS = 40;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reader);
        // Read before setBookUid and setupLanguageSegmentedControl, which both look the book up by
        // this id; a missing extra gives 0.
        bookId = getIntent().getIntExtra("bookId",0);
        childModeEnabled = getIntent().getBooleanExtra("childModeEnabled", false);
        shouldShowChildModeCloseButton = getIntent().getBooleanExtra("shouldShowChildModeCloseButton", false);
        selectedLanguageList = ILTApplication.childModeSelectedLanguageList;
        preferredLanguageList = ILTApplication.childModePreferredLanguageList;
        mSeekbar = findViewById(R.id.seekbar);
        mRightPageTextView =findViewById(R.id.seekbar_last_page);
        mLeftPageTextView = findViewById(R.id.seekbar_first_page);
        bookView = findViewById(R.id.bookview);
        bookView.setPageProvider(pageProvider);
        bookView.setSizeChangedObserver(new SizeChangedObserver());
        bookView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.readerActivityBlackBackground, null));
        videoView = findViewById(R.id.videoView);
        videoView.setCallback(this);
        // Immersive sticky mode: system bars stay hidden and reappear only briefly on a swipe;
        // onWindowFocusChanged applies the same flags again.
        final int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        bookView.setSystemUiVisibility(flags);
        mConstraintSet = new ConstraintSet();
        mPageCurlImageView = findViewById(R.id.curl_page_img_view);
        mLeftPageCurlImageView = findViewById(R.id.left_curl_page_img_view);
        mPageCurlIndicatorWrapperView = findViewById(R.id.curl_page_wrapper);
        root = findViewById(R.id.root);
        menuFrame = findViewById(R.id.menu_frame);
        mLanguageDetailedText = findViewById(R.id.language_text_container);
        mLanguageTriangle = findViewById(R.id.language_triangle);
        mSeekbar.popupMenuToggleButton.setOnClickListener(view -> {
            mSeekbar.setPopupMenuContainerVisibilty();
            resetHideMenuRunnable();
        });
        mSeekbar.playbackSpeedToggleButton.setOnClickListener(view -> {
            mSeekbar.setPlayBackSpeedSettingContainerVisibilty();
            resetHideMenuRunnable();});

        // The toggle buttons only flip the switches; the switch listeners below do the work, so
        // tapping the row and tapping the switch behave alike.
        mSeekbar.autoPlayToggleButton.setOnClickListener(view -> {
            mSeekbar.autoPlaySwitch.setChecked(!mSeekbar.autoPlayEnabled());
        });
        mSeekbar.textHighlightingToggleButton.setOnClickListener(view -> {
            mSeekbar.textHighlightingSwitch.setChecked(!mSeekbar.textHighlightingEnabled());
        });

        // Turning autoplay on resumes media when nothing is playing; turning it off only cancels
        // the pending page turn.
        mSeekbar.autoPlaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSeekbar.handleAutoPlayChanged();
            if (mSeekbar.autoPlayEnabled()) {
                if (!audioPlayerIsPlaying()) {
                    continuePlayingMediaPlayer();
                }
            } else {
                invalidateAutoPlayRunnable();
            }
            resetHideMenuRunnable();
        });
        // A highlighting change stops audio so the next start uses the new setting, and
        // re-evaluates whether the play button should show.
        mSeekbar.textHighlightingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSeekbar.handleTextHighlightingChanged();
            stopAudioPlayerAndRemoveHighlights();
            playPauseButtonShowPlay();
            lockScreenPlayPauseButtonShowPlay();
            updatePlayPauseButtonVisibilityBasedOnSelectedLanguageAndAudioSetting();
            resetHideMenuRunnable();
        });

        // The stored speed is set before any player exists; the audio player receives it again at
        // each start.
        playbackRate = ILTApplication.getProfilePlaybackSpeedSetting(ReaderActivity.this);
        mSeekbar.setPlaybackSpeedValue(playbackRate);
        videoView.setPlaybackRate(playbackRate);

        connectButtonsToListener();
        showProgressBar();
        // Fills bookUid, which initializeEpub3Cache later copies into the cache and the loggers
        // send with events.
        setBookUid();
        setupLanguageSegmentedControl();
        hideMenu();
        hideLockScreenControls();
        playPauseButtonShowPlay();
        lockScreenPlayPauseButtonShowPlay();
        hidePlayPauseButton();


        if (childModeEnabled && shouldShowChildModeCloseButton) {
            setCloseButtonToChildModeOffButton();
        }
        // Outside child mode bookmarks are always allowed; in child mode the profile setting
        // decides. The button stays hidden until the page list is ready.
        bookmarksEnabled = true;
        if (childModeEnabled) {
            bookmarksEnabled = ILTApplication.getProfileChildModeBookmarkSetting(getBaseContext());
        }
        hideBookmarkButton();
        // onStart runs right after, removes this pending tick and posts it again, so only one copy
        // of the loop runs.
        continueBasedOnState();
    }

    private void setBookmarkButtonVisibility(int visibility) {
        Button button = findViewById(R.id.bookmark_button);
        if (button != null) {
            button.setVisibility(visibility);
        }
    }

    private void showBookmarkButton() {
        setBookmarkButtonVisibility(View.VISIBLE);
    }

    private void hideBookmarkButton() {
        setBookmarkButtonVisibility(View.GONE);
    }

    /**
     * Called by the video view after a video has faded out. A queued second picture-in-picture
     * video plays next on the other side; otherwise the curl hint and autoplay timer take over and
     * the screen may sleep.
     */
    @Override
    public void onVideoFinishedAndFadedOut() {
        // Stores the size and position the picture-in-picture player had, before it is reused.
        updatePiPVideoSettings();
        if (pageIndexOfQueuedPiPVideo > 0) {
            // play the queued video on the opposite side
            placePiPVideoToLeft = !placePiPVideoToLeft;
            playPiPVideoForPageWithIndex(pageIndexOfQueuedPiPVideo);
            return;
        }
        fadeInAndShowPageCurlIndicator();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startAutoPlayRunnable();
        playPauseButtonShowPlay();
        lockScreenPlayPauseButtonShowPlay();
    }

    @Override
    public void onVideoFrameClicked(int x, int y) {
        handleSingleTap();
    }


    /**
     * Longer side of the display in dp, so the result is the same in either orientation, e.g. 2560
     * by 1600 pixels at density 2 gives 1280.
     */
    private float getScreenWidthInDps() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = Math.max(displayMetrics.widthPixels / density, displayMetrics.heightPixels / density);
        return dpWidth;
    }

    /**
     * An existing audio player counts as paused, because stopAudioPlayer always sets the field to
     * null.
     */
    private boolean isMediaPlayingOrPaused(){
        if (isMediaPlaying()) return true;
        if (audioPlayer != null) {return true; }
        return false;
    }

    private boolean isMediaPlaying(){
        if (mIsShowingVideoPlayer) return true;
        if (this.audioPlayerIsPlaying()) return true;
        return false;
    }

    /**
     * autoPlayStopped blocks every media start in playMediaForPagesIfReady and begins true, so
     * nothing plays until a play press or a later language choice. autoPlayStoppedInitialized lets
     * the first language selection pass without lifting it.
     */
    private boolean autoPlayStoppedInitialized = false;
    private boolean autoPlayStopped = true;
    private void stopAutoPlay() {
        autoPlayStopped = true;
    }
    private void resumeAutoPlay() {
        autoPlayStopped = false;
    }

    /**
     * Set while the menu, contents list or a dialog is up; it stops automatic page turns only, not
     * media.
     */
    private boolean autoPlayPaused = false;
    private void pauseAutoPlay() { autoPlayPaused = true; }
    private void unpauseAutoPlay() { autoPlayPaused = false; }
    /**
     * True only when not paused and the seekbar's autoplay switch is on.
     */
    private boolean isAutoPlayEnabledAndUnpaused() {
        if (autoPlayPaused) return false;
        return true && mSeekbar.autoPlayEnabled;
    }
    private void autoPlayTurnPageIfThereAreMorePages() {
        if (!isAutoPlayEnabledAndUnpaused()) return;
        hidePageCurlIndicator();
        turnToNextPageAnimated();
    }
    private void invalidateAutoPlayRunnable(){
        mainLooperHandler.removeCallbacks(autoPlayRunnable);
    }
    /**
     * Removes any pending turn first, so at most one is ever scheduled.
     */
    private void startAutoPlayRunnableWithDelay(long delay){
        invalidateAutoPlayRunnable();
        mainLooperHandler.postDelayed(autoPlayRunnable, delay);
    }
    private void startAutoPlayRunnable(){
        startAutoPlayRunnableWithDelay(3000);
    }
    private Runnable autoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            autoPlayTurnPageIfThereAreMorePages();
        }
    };

    /**
     * Moves the triangle under the chosen segment. E.g. second column, first row, 60 by 32 dp
     * cells at density 2: cells are 120 by 64 px, top margin 3 + 64 - 2 = 65 px, left margin 240 -
     * 60 - half the triangle's width, centring it on that cell. Does nothing until the control has
     * been measured.
     */
    private void placeLanguageContainer(SegmentViewHolder<String> segViewHolder) {
        ConstraintSet set = new ConstraintSet();

        float segmentedControlHeight = segmentedControl.getHeight();
        float segmentedControlWidth = segmentedControl.getWidth();

        if (segmentedControlHeight <= 0 || segmentedControlWidth <= 0) {
            return;
        }
        showLanguageContainer();
        float column = (float) (segViewHolder.getColumn() + 1);
        float row = (float) (segViewHolder.getRow() + 1);

        float mLanguageSegmentedControlCellWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                LANGUAGE_SEGMENTED_CONTROL_CELL_WIDTH_DPS, getResources().getDisplayMetrics());
        float mLanguageSegmentedControlCellHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                LANGUAGE_SEGMENTED_CONTROL_CELL_HEIGHT_DPS, getResources().getDisplayMetrics());

        float topMargin = 3 + (mLanguageSegmentedControlCellHeight * row) - (row * 2);
        float leftMargin = (mLanguageSegmentedControlCellWidth * column) - ((mLanguageSegmentedControlCellWidth / 2) + (findViewById(R.id.language_triangle).getWidth() / 2f));

        set.clone(menuFrame);
        set.setMargin(R.id.language_triangle, ConstraintSet.TOP, (int) topMargin);
        set.setMargin(R.id.language_triangle, ConstraintSet.START, (int) leftMargin);

        set.applyTo(menuFrame);

    }

    /**
     * Finds the language code whose short name matches and shows that code's long name; with no
     * match the text stays as it was.
     */
    private void setDetailedLanguageText (String shortLanguage) {
        for (Map.Entry<String, String> entry : ILTAPI.languagesCodeToShortMap.entrySet()) {
            if (entry.getValue().equals(shortLanguage)) {
                String fullText = ILTAPI.languagesCodeToLongMap.get(entry.getKey());
                mLanguageDetailedText.setText(fullText);
            }
        }
    }

    private void showLanguageContainer () {
        mLanguageTriangle.setVisibility(View.VISIBLE);
        mLanguageDetailedText.setVisibility(View.VISIBLE);
    }

    private void hideLanguageContainer () {
        mLanguageTriangle.setVisibility(View.INVISIBLE);
        mLanguageDetailedText.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the language segments: the base language (main, else service default, else first
     * listed) first, the rest sorted, each kept only if it has a short name and is on the
     * child-mode whitelist when one exists. It then sets the audio buttons, hides the control when
     * there is at most one language and no video language, and lays the segments out in a grid
     * that fits the screen.
     */
    private void setupLanguageSegmentedControl() {
        segmentedControl = menuFrame.findViewById(R.id.language_segmented_control);
        segmentedControl.setSelectedStrokeColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        segmentedControl.setUnSelectedStrokeColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        segmentedControl.setSelectedBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        segmentedControl.setUnSelectedBackgroundColor(Theme.getColor(this, R.attr.colorThemePrimary));
        segmentedControl.setSelectedTextColor(Theme.getColor(this, R.attr.colorThemePrimary));

        if (!ILTApplication.deviceSupportsSw600Dp()) {
            int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());
            int textHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    4, getResources().getDisplayMetrics());
            segmentedControl.setTextSize(textSize);
            segmentedControl.setTextVerticalPadding(textHeight);
        }

        segmentedControl.setUnSelectedTextColor(ResourcesCompat.getColor(getResources(), R.color.white, null));
        segmentedControl.setDistributeEvenly(true);
        segmentedControl.setRadiusForEverySegment(false);

        // Blank filler cells carry empty data and must not be selectable.
        segmentedControl.setOnSegmentSelectRequestListener(segmentViewHolder -> {
            String item = segmentViewHolder.getSegmentData();
            if (item == null )  {
                return false;
            } else {
                if (item.length() == 0) {
                    return false;
                }
            }
            return true;
        });
        segmentedControl.addOnSegmentSelectListener((holderOrNull, selected, suppresed) -> {
            if (suppresed) return;
            if (selected) {
                languageSegmentedControlSelectionChanged(holderOrNull);
            }

        });

        String defaultAudioLanguage = getDefaultAudioLanguage();
        BookMetaData book = ILTAPI.getInstance().getBookWithId(bookId);
        if (book == null) {
            debug_log("setupLanguageSegmentedControl:book meta data not found - abort");
            return;
        }
        String mainLanguage = book.mainLanguage;
        List<String> languages = book.languages;

        String baseLanguage = (mainLanguage != null && mainLanguage.length() != 0) ? mainLanguage : defaultAudioLanguage;
        if ((languages == null) || (languages.size() == 0)) {
            languages = new ArrayList<>();
            languages.add(baseLanguage);
        }
        // When the base language is not among the book's languages, the first listed language
        // becomes the base.
        if (!languages.contains(baseLanguage)) {
            baseLanguage = languages.get(0);
        }
        availableLanguagesList = new ArrayList<>();
        // whitelist filter!
        for (String language : languages) {
            if (language.equalsIgnoreCase(baseLanguage)) {
                continue; // Skip - base language is added first below
            }
            String shortName = ILTAPI.languagesCodeToShortMap.get(language);
            if (shortName != null) {
                if (selectedLanguageList != null) {
                    if (selectedLanguageList.contains(language)) {
                        availableLanguagesList.add(shortName);
                    }
                } else { // In case of not containing any list
                    availableLanguagesList.add(shortName);
                }
            }
        }

        Collections.sort(availableLanguagesList, String.CASE_INSENSITIVE_ORDER);
        // Add baselanguage to first list item
        String baseLanguageShortName = ILTAPI.languagesCodeToShortMap.get(baseLanguage);
        if (baseLanguageShortName != null) {
            if (selectedLanguageList != null) { // only allow if whitelisted
                if (selectedLanguageList.contains(baseLanguage)) {
                    availableLanguagesList.add(0, baseLanguageShortName);
                }
            } else {
                availableLanguagesList.add(0, baseLanguageShortName);
            }
        }

        // Number of real language segments, counted before any filler cells are added.
        int langsSizeNoAudio = availableLanguagesList.size();
        // In child mode, no usable language or the audio-disabled setting forces sound off and
        // locks the button; otherwise the profile's audio-off setting chooses the state and the
        // button stays usable.
        if ((langsSizeNoAudio == 0 || ILTApplication.getProfileChildModeAudioDisabledSetting(this)) && childModeEnabled) {
            audioButtonShowOff();
            lockScreenAudioButtonShowOff();
            disableAudioButton();
            disableLockScreenAudioButton();
        } else {
            if (ILTApplication.getProfileAudioOffSetting(this)) {
                audioButtonShowOff();
                lockScreenAudioButtonShowOff();
            } else {
                audioButtonShowOn();
                lockScreenAudioButtonShowOn();
            }
            enableAudioButton();
            enableLockScreenAudioButton();
        }
        // A book with no languages at all shows sound on but the button cannot be toggled.
        if (book.languages == null || book.languages.size() == 0) {
            audioButtonShowOn();
            lockScreenAudioButtonShowOn();
            disableAudioButton();
            disableLockScreenAudioButton();
        }

        boolean videoLanguageExists = false;
        if (book.videoLanguages != null) {
            if (book.videoLanguages.size() > 0) {
                videoLanguageExists = true;
            }
        }

        // Columns that fit in the long side less 16 dp, e.g. 1280 dp with 60 dp cells gives 21.
        int columnHeightToScreenSize = (int) ((getScreenWidthInDps() - 16) / LANGUAGE_SEGMENTED_CONTROL_CELL_WIDTH_DPS);

        // Rows are rounded up, then columns are spread evenly over them, e.g. 25 languages with 21
        // fitting columns give 2 rows of 13, and one blank cell fills the last row.
        int numberOfRows = availableLanguagesList.size() / columnHeightToScreenSize;
        if (availableLanguagesList.size() % columnHeightToScreenSize > 0) {
            numberOfRows += 1;
        }
        if (numberOfRows <= 1) {
            numberOfRows = 1;
        }

        int columnCount = availableLanguagesList.size() / numberOfRows;
        if (availableLanguagesList.size() % numberOfRows > 0) {
            columnCount += 1;
        }
        if (columnCount <= 1) {
            columnCount = 1;
        }

        // Count of cells already in the last row, not of blanks; the loop below adds columnCount
        // minus this many.
        int emptyCells = availableLanguagesList.size() % columnCount;

        if (numberOfRows > 1) {
            if ((availableLanguagesList.size() % columnCount > 0)) {
                // fill the last row up with blank cells
                for (int i = emptyCells; i < columnCount; i++ ) {
                    availableLanguagesList.add("");
                }

            }
        }

        // Sizes in dp: the control is as wide as its cells, the frame adds 24 dp to the rows'
        // height; the 76 and 136 added below are in pixels.
        float segmentedWidth = LANGUAGE_SEGMENTED_CONTROL_CELL_WIDTH_DPS * columnCount;
        float frameHeightAdditional = 24;
        float frameHeight = LANGUAGE_SEGMENTED_CONTROL_CELL_HEIGHT_DPS * numberOfRows + frameHeightAdditional;


        int widthInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    segmentedWidth, getResources().getDisplayMetrics());
        int heightInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                frameHeight, getResources().getDisplayMetrics());

        ConstraintLayout.LayoutParams paramsSegmentedControl = (ConstraintLayout.LayoutParams) segmentedControl.getLayoutParams();
        paramsSegmentedControl.width = widthInPx;
        if (langsSizeNoAudio <= 1 && !videoLanguageExists) {
            segmentedControl.setVisibility(View.GONE);
        } else {
            FrameLayout frame = findViewById(R.id.menu_top_frame);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) frame.getLayoutParams();
            params.height = heightInPx + 76;
            frame.requestLayout();
            ConstraintLayout.LayoutParams paramsFrame = (ConstraintLayout.LayoutParams) menuFrame.getLayoutParams();
            paramsFrame.height = heightInPx + 136;
            menuFrame.setLayoutParams(paramsFrame);
        }


        segmentedControl.setColumnCount(columnCount);
        segmentedControl.addSegments(availableLanguagesList);
        segmentedControl.notifyConfigIsChanged();

    }

    /**
     * Selects the first preferred language that has a segment, else the first segment; the
     * selection listener then updates highlighting and starts media.
     */
    private void checkAndSelectPreferredLanguage() {
        if (availableLanguagesList.size() == 0) return;
        if (preferredLanguageList != null) {
            int segmentedItemIndex;
            for (String preferredLanguage : preferredLanguageList) {
                String shortLang = ILTAPI.languagesCodeToShortMap.get(preferredLanguage);
                if ((segmentedItemIndex = availableLanguagesList.indexOf(shortLang)) >= 0) {
                    segmentedControl.setSelectedSegment(segmentedItemIndex);
                    return;
                }
            }
        }
        segmentedControl.setSelectedSegment(0);
    }

    private void setCloseButtonToChildModeOffButton() {
        Button button = menuFrame.findViewById((R.id.close_button));
        if (button != null) {
            button.setBackgroundResource(R.drawable.icon_childmode_off);
        }
    }

    private void setupProgressBar() {
        ProgressBar spinner = findViewById(R.id.progressBar);
        if (spinner != null) {
            spinner.setIndeterminate(false);
        }
    }

    /**
     * Switching to indeterminate is done while hidden, then the bar is shown again.
     */
    private void showProgressBar() {
        ProgressBar spinner = findViewById(R.id.progressBar);
        if (spinner != null) {
            if (!spinner.isIndeterminate()) {
                spinner.setVisibility(View.GONE);
                spinner.setIndeterminate(true);
            }
            spinner.setVisibility(View.VISIBLE);
            spinner.animate();
        }
    }
    private void showProgressBarWithProgress(int progress, int max) {
        ProgressBar spinner = findViewById(R.id.progressBar);
        if (spinner != null) {
            spinner.setIndeterminate(false);
            spinner.setMax(max);
            spinner.setProgress(progress, true);
        }
    }
    private void hideProgressBar() {
        ProgressBar spinner = findViewById(R.id.progressBar);
        if (spinner != null) {
            spinner.setIndeterminate(false);
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * The button's tag holds the state: a non-null tag means sound is off. The play/pause button
     * uses its tag the same way, non-null meaning it shows Play.
     */
    private boolean audioButtonIsOff() {
        Button button = menuFrame.findViewById(R.id.audio_button);
        if (button != null) {
            if (button.getTag() != null) {
                return true;
            }
        }
        return false;
    }
    private void audioButtonShowOff() {
        Button button = menuFrame.findViewById(R.id.audio_button);
        if (button != null) {
            button.setBackgroundResource(R.drawable.icon_sound_off);
            button.setTag("off");
        }
    }

    private void audioButtonShowOn() {
        Button button = menuFrame.findViewById(R.id.audio_button);
        if (button != null) {
            button.setBackgroundResource(R.drawable.icon_sound_on);
            button.setTag(null);
        }
    }

    private boolean audioButtonEnabled() {
        Button button = menuFrame.findViewById(R.id.audio_button);
        if (button == null) {
            return false;
        }
        return button.isEnabled();
    }

    private void disableAudioButton() {
        Button button = menuFrame.findViewById(R.id.audio_button);
        if (button != null) {
            button.setEnabled(false);
            button.setAlpha(0.7f);
        }
    }

    private void enableAudioButton() {
        Button button = menuFrame.findViewById(R.id.audio_button);
        if (button != null) {
            button.setEnabled(true);
            button.setAlpha(1f);
        }
    }

    private boolean isPlayPauseButtonShowingPlay() {
        Button button = findViewById(R.id.play_pause_button);
        if (button != null) {
            if (button.getTag() != null) {
                return true;
            }
        }
        return false;
    }

    private void playPauseButtonShowPlay() {
        Button button = findViewById(R.id.play_pause_button);
        if (button != null) {
            button.setBackgroundResource(Theme.getDrawable(this, R.attr.drawable_icon_play_large));
            button.setTag("selected");
        }
    }

    private void playPauseButtonShowPause() {
        Button button = findViewById(R.id.play_pause_button);
        if (button != null) {
            button.setBackgroundResource(Theme.getDrawable(this, R.attr.drawable_icon_pause_large));
            button.setTag(null);
        }
    }



    /**
     * Kept hidden on a locked screen. The enabled flag marks a button that is shown or fading in,
     * so calling again while visible does nothing.
     */
    private void showPlayPauseButton() {
        if (lockScreenEnabled) {
            return;
        }
        Button button = findViewById(R.id.play_pause_button);
        if (button != null) {
            if (!button.isEnabled()) {
                button.setEnabled(true);
                button.setVisibility(View.VISIBLE);
                ILTAnimations.alphaZeroToFullAnimateView(root, button);
            }
        }
    }

    private void hidePlayPauseButton() {
        Button button = findViewById(R.id.play_pause_button);
        if (button != null) {
            if (button.isEnabled()) {
                button.setEnabled(false);
                ILTAnimations.alphaFullToZeroAnimateView(root, button);
                mainLooperHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A button shown again within the 200 ms stays visible.
                        if (button.isEnabled()) return;
                        button.clearAnimation();
                        button.setVisibility(View.GONE);
                    }
                },200);
            }
        }
    }

    /**
     * The enabled flags of the menu frame and seekbar record whether each is shown, so the fades
     * run only when the state actually changes.
     */
    private void showMenu() {
        if (!menuFrame.isEnabled()) {
            menuFrame.setEnabled(true);
            ILTAnimations.alphaZeroToFullAnimateView(root, menuFrame);
        }
        if (!mSeekbar.isEnabled()) {
            mSeekbar.setEnabled(true);
            ILTAnimations.alphaZeroToFullAnimateView(root, mSeekbar);
        }
    }

    private void hideMenu() {
        if (menuFrame.isEnabled()) {
            menuFrame.setEnabled(false);
            ILTAnimations.alphaFullToZeroAnimateView(root, menuFrame);
            hideLanguageContainer();
        }
        if (mSeekbar.isEnabled()) {
            mSeekbar.setEnabled(false);
            mSeekbar.rightThumbnailImageView.setVisibility(View.GONE);
            mSeekbar.leftThumbnailImageView.setVisibility(View.GONE);
            mSeekbar.hidePopupMenu();
            mSeekbar.hidePlaybackSpeedSettingContainer();
            ILTAnimations.alphaFullToZeroAnimateView(root, mSeekbar);
        }
    }

    /**
     * Shown when autoplay is on, or when the current spread has clips and either a video language
     * is selected or sound is on; always hidden on a locked screen. The lock-screen play button
     * follows the same decision.
     */
    private void updatePlayPauseButtonVisibilityBasedOnSelectedLanguageAndAudioSetting() {
        boolean showButton = false;
        if ((bookView != null) && (!lockScreenEnabled)) {
            if (mSeekbar.autoPlayEnabled) {
                showButton = true;
            } else if (isVideoLanguage()) {
                showButton = currentPagesHasPlayableAudio();
            } else {
                if (!audioButtonIsOff()) {
                    showButton = currentPagesHasPlayableAudio();
                }
            }
        }
        if (showButton) {
            showPlayPauseButton();
            enableLockScreenPlayPauseButton();
        } else {
            hidePlayPauseButton();
            disableLockScreenPlayPauseButton();
        }
    }

    /**
     * The first tap shows the menu, pauses automatic turns and starts the 6 second hide timer; the
     * autoplay timer restarts when no media is playing or paused, but cannot turn while paused.
     * Later taps close an open popup or speed panel first, and only then hide the menu.
     */
    private void handleSingleTap() {
        if (lockScreenEnabled) {
            return;
        }
        if (!menuFrame.isEnabled()) {
            this.showMenu();
            updatePlayPauseButtonVisibilityBasedOnSelectedLanguageAndAudioSetting();
            invalidateAutoPlayRunnable();
            pauseAutoPlay();
            resetHideMenuRunnable();
            if (!isMediaPlayingOrPaused()) {
                startAutoPlayRunnable();
            }
        } else {
            if (mSeekbar.popupMenuIsVisible()) {
                mSeekbar.hidePopupMenu();
            } else if (mSeekbar.playbackSpeedSettingContainerIsVisible()) {
                mSeekbar.hidePlaybackSpeedSettingContainer();
            } else {
                hideMenuAndPlayPauseStopButtons();
            }
        }
    }

    private void hideMenuAndPlayPauseStopButtons() {
        unpauseAutoPlay();
        this.hideMenu();
        hidePlayPauseButton();
    }

    private void invalidateHideMenuRunnable() {
        mainLooperHandler.removeCallbacks(hideMenuRunnable);
    }

    private void resetHideMenuRunnable() {
        invalidateHideMenuRunnable();
        mainLooperHandler.postDelayed(hideMenuRunnable, 6000);
    }

    /**
     * Fires 6 seconds after the last menu interaction; hiding the menu also lifts the autoplay
     * pause.
     */
    private final Runnable hideMenuRunnable = new Runnable() {
        @Override
        public void run() {
            hideMenuAndPlayPauseStopButtons();
        }
    };
    /**
     * First page index whose chapter is at or after the given one, or -1 for chapter 0 or when
     * none is found, e.g. chapter 3 starting at page 5 gives 5.
     */
    private int pageNumberForChapterIndex(int index) {
        int pageIndex = -1;
        if (index == 0) {return pageIndex; }
        for (int aPageIndex = 0; aPageIndex < pageInfoList.size(); aPageIndex++) {
            Epub3PageInfo epub3PageInfo = pageInfoList.get(aPageIndex);
            if (epub3PageInfo == null) continue;
            if (epub3PageInfo.chapterIndex >= index) {
                pageIndex = aPageIndex;
                break;
            }
        }
        return pageIndex;
    }
    /**
     * Opens the contents list with the spine hrefs of the current spread's pages marked. On close,
     * the hide timer and autoplay resume; a found chapter also stops media and jumps to its first
     * page.
     */
    private void openTOC() {
        if (pageInfoList == null) {return; }
        invalidateHideMenuRunnable();
        pauseAutoPlay();
        TOCFragment tocFragment = new TOCFragment();
        tocFragment.epub3Content = this.epub3Content;
        ArrayList<String> hrefsForSelectedItems = new ArrayList<>();
        int currentPageIndex = bookView.getCurrentIndex() * 2;
        for (int i = currentPageIndex; i <= currentPageIndex + 1; i++) {
            if (i >= pageInfoList.size()) continue;
            Epub3PageInfo epub3PageInfo = pageInfoList.get(i);
            String href = this.epub3Content.hrefOfSpineIndex(epub3PageInfo.chapterIndex);
            if (href == null) { continue; }
            if (href.length() > 0) {
                hrefsForSelectedItems.add(href);
            }
        }
        tocFragment.hrefsForSelectedItems = hrefsForSelectedItems;
        tocFragment.setCallback(new TOCFragment.Callback() {

            @Override
            public void onClose(int selectedChapterIndex) {
                resetHideMenuRunnable();
                unpauseAutoPlay();
                int toPageIndex = pageNumberForChapterIndex(selectedChapterIndex);
                if (toPageIndex >= 0) {
                    stopMediaPlayer();
                    invalidateAutoPlayRunnable();
                    changeToPage(toPageIndex);
                    logGoToLocationWithPageNumber(toPageIndex);
                }

            }
        });
        tocFragment.show(getSupportFragmentManager().beginTransaction(), TOCFragment.TAG);
    }


    /**
     * The sound button toggles by its off tag and restarts the 6 second hide timer.
     */
    private void audioTogglePressed() {
        if (this.audioButtonIsOff()) {
            handleTurnSoundOn();
        } else {
            handleTurnSoundOff();
        }
        resetHideMenuRunnable();
    }

    /**
     * Sound on: a video language just unmutes, an audio language shows the play button; media for
     * the current spread then starts again from the beginning.
     */
    private void handleTurnSoundOn() {
        audioButtonShowOn();
        lockScreenAudioButtonShowOn();
        enableLockScreenPlayPauseButton();
        if (isVideoLanguage()) {
            videoView.unMuteVolume();
        } else {
            playPauseButtonShowPlay();
            lockScreenPlayPauseButtonShowPlay();
            showPlayPauseButton();
        }
        resumeAutoPlay();
        stopAndRestartMediaForCurrentPages();
    }

    /**
     * Sound off mutes a video but stops and drops the audio player, so turning sound back on
     * starts the clips over.
     */
    private void handleTurnSoundOff() {
        audioButtonShowOff();
        lockScreenAudioButtonShowOff();
        disableLockScreenPlayPauseButton();
        if (isVideoLanguage()) {
            videoView.muteVolume();
        } else {
            stopAudioPlayer();
            hidePlayPauseButton();
            playPauseButtonShowPlay();
            lockScreenPlayPauseButtonShowPlay();
        }
    }

    /**
     * The button's icon decides the action: Play lifts every autoplay block and resumes media;
     * Pause stops autoplay, so no later start happens, and pauses media.
     */
    private void playPauseButtonPressed() {
        if (isPlayPauseButtonShowingPlay()) {
            invalidateAutoPlayRunnable();
            unpauseAutoPlay();
            resumeAutoPlay();
            playPauseButtonShowPause();
            lockScreenPlayPauseButtonShowPause();
            continuePlayingMediaPlayer();
        } else {
            stopAutoPlay();
            playPauseButtonShowPlay();
            lockScreenPlayPauseButtonShowPlay();
            pauseMediaPlayer();
        }
        resetHideMenuRunnable();
    }

    /**
     * Each language type pauses its own player; the screen may then sleep.
     */
    private void pauseMediaPlayer() {
        if (isVideoLanguage()) {
            pauseVideoPlayer();
        } else {
            pauseAudioPlayer();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A video language without a visible video goes through the audio path, which starts media for
     * the spread when no audio player exists.
     */
    private void continuePlayingMediaPlayer() {
        if (isVideoLanguage()) {
            if (mIsShowingVideoPlayer) {
                continuePlayingVideoPlayer();
            } else {
                continuePlayingAudioPlayer();
            }
        } else {
            continuePlayingAudioPlayer();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void pauseVideoPlayer() {
        videoView.pause();
        logAudioPaused();
    }

    private void continuePlayingVideoPlayer() {
        videoView.start();
        logAudioStarted();
    }

    /**
     * The picture-in-picture geometry is stored before the view is reset.
     */
    private void resetVideoPlayer() {
        updatePiPVideoSettings();
        mIsShowingVideoPlayer = false;
        videoView.hideAndReset();
        logAudioPaused();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A video language is one whose code is in the cache's video-language list; needs epub3Cache
     * to be set up.
     */
    private boolean isVideoLanguage() {
        String languageCode = getLanguageSegmentedControlSelectedLanguageCode();
        if (languageCode != null) {
            return epub3Cache.bookVideoLanguages.contains(languageCode);
        }
        return false;
    }

    /**
     * True when the selected language is one of the book's picture-in-picture video languages;
     * false whenever metadata, list or selection is missing.
     */
    private boolean isPiPVideoLanguage() {
        boolean isPiPVideoLang = false;
        BookMetaData bookMetaData = ILTAPI.getInstance().getBookWithId(bookId);
        if (bookMetaData == null) {
            return isPiPVideoLang;
        }
        List<String> bookVideoPiPLanguages = bookMetaData.bookPiPVideoLanguages();
        if (bookVideoPiPLanguages == null) {
            return isPiPVideoLang;
        }
        if (bookVideoPiPLanguages.size() == 0) {
            return isPiPVideoLang;
        }
        String languageCode = getLanguageSegmentedControlSelectedLanguageCode();
        if (languageCode == null) {
            return isPiPVideoLang;
        }
        isPiPVideoLang =  bookVideoPiPLanguages.contains(languageCode);
        return isPiPVideoLang;
    }
    /**
     * Wires every touchable Button and ImageButton inside the view; only Buttons get the
     * long-click listener, used for removing bookmarks.
     */
    private void connectButtonsToListenerForView(View view) {
        if (view == null) return;
        List<View> views = view.getTouchables();
        for (View child : views) {
            if (child instanceof Button) {
                Button button = (Button) child;
                button.setOnClickListener(onClickListener);
                button.setOnLongClickListener(onLongClickListener);
            } else if (child instanceof ImageButton)  {
                ImageButton imageButton = (ImageButton) child;
                imageButton.setOnClickListener(onClickListener);
            }
        }
    }
    private void connectButtonsToListener() {
        connectButtonsToListenerForView(menuFrame);
        connectButtonsToListenerForView(findViewById(R.id.play_pause_button));
        connectButtonsToListenerForView(findViewById(R.id.center_touch_area_button));
        connectButtonsToListenerForView(findViewById(R.id.lockscreen_frame));
        connectButtonsToListenerForView(findViewById(R.id.lockscreen_unlock_button2_frame));
    }
    public boolean childModeEnabled;
    private boolean shouldShowChildModeCloseButton;



    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap arriving too soon after the previous one is ignored entirely.
            if (ILTApplication.shouldPreventDoubleClick()) {
                return;
            }
            int id = view.getId();
            if (id == R.id.close_button) {
                closePressed();
            } else if (id == R.id.toc_button) {
                openTOC();
            } else if (id == R.id.audio_button) {
                audioTogglePressed();
            } else if (id == R.id.play_pause_button) {
                playPauseButtonPressed();
            } else if (id ==  R.id.center_touch_area_button) {
                handleSingleTap();
            } else if (id == R.id.bookmark_button) {
                mSeekbar.changeBookMark(bookId);
                checkBookmark();
            } else if (id == R.id.lock_button) {
                lockButtonPressed();
            } else if (id == R.id.lockscreen_unlock_button) {
                lockScreenUnlockButtonPressed();
            } else if (id == R.id.lockscreen_unlock_button2) {
                lockScreenUnlockButton2Pressed();
            } else if (id == R.id.lockscreen_playpause_button) {
                playPauseButtonPressed();
            } else if (id == R.id.lockscreen_audio_button) {
                audioTogglePressed();
            } else {
                debug_log("onClick:unhandled button " + view.getId());
            }
        }
    };
    /**
     * A long press on the bookmark button asks before removing all of the book's bookmarks; the
     * menu timer and autoplay stay paused until the dialog is answered.
     */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view.getId() == R.id.bookmark_button) {
                invalidateHideMenuRunnable();
                pauseAutoPlay();
                presentDialogBox(getString(R.string.message_remove_bookmarks_title),
                        getString(R.string.message_remove_bookmarks_message), new DialogBoxFragment.Callback() {
                            @Override
                            public void okPressed(DialogBoxFragment dialogBoxFragment) {
                                super.okPressed(dialogBoxFragment);
                                removeBookmarks();
                                findViewById(R.id.bookmark_button).setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_bookmark_none));
                                unpauseAutoPlay();
                                resetHideMenuRunnable();
                            }

                            @Override
                            public void cancelPressed(DialogBoxFragment dialogBoxFragment) {
                                unpauseAutoPlay();
                                resetHideMenuRunnable();
                            }
                        });
            }
            // Returning true consumes the long press, so no click is delivered when the finger
            // lifts.
            return true;
        }
    };

    /**
     * Posts the next tick at once; the loop itself uses the delayed variant, so ticks run about
     * every 100 ms.
     */
    private void continueBasedOnState() {
        mainLooperHandler.post(stateRunnable);
    }

    private void delayedContinueBasedOnState() {
        mainLooperHandler.postDelayed(stateRunnable, 100);
    }

    /**
     * Chapter 0 and indices past the spine count as downloaded; others must be at or below
     * bookPagesReady.
     */
    private boolean chapterIndexIsDownloaded(int chapterIndex){
        if (chapterIndex <= 0) return true;
        if (chapterIndex >= epub3Content.spine.size()) return true;
        if (chapterIndex > epub3Cache.bookPagesReady) return false;
        return true;
    }

    /**
     * Empty and blank filler pages are always ready; content pages need their web view at
     * STATE_COMPLETED, which processWebViewList sets.
     */
    private boolean pageIsReadyForDisplay(int pageIndex) {
        if (pageInfoList == null) { return false; }
        if (pageIndex >= pageInfoList.size()) { return false; }
        Epub3PageInfo pageInfo = pageInfoList.get(pageIndex);
        if (pageInfo.isBlankPage() || pageInfo.isEmptyPage()) {
            return true;
        }
        if (!hasILTWebViewWithIndex(pageInfo.chapterIndex, pageInfo.chapterPageNumber)) {
            return false;
        }
        ILTWebView aWebView = getILTWebViewWithIndex(pageInfo.chapterIndex, pageInfo.chapterPageNumber);
        return aWebView.state >= ILTWebView.STATE_COMPLETED;
    }

    /**
     * Index 0 and indices past the list are skipped, so a spread holding only the placeholder
     * never shows the spinner.
     */
    private void showProgressBarIfPageNotReady() {
        int pageIndex1 = bookView.getCurrentIndex() * 2;
        int pageIndex2 = pageIndex1 + 1;
        boolean pageNotReady = false;
        if (pageInfoList != null) {
            if ((pageIndex1 > 0) && (pageIndex1 < pageInfoList.size())) {
                pageNotReady = !pageIsReadyForDisplay(pageIndex1);
            }
            if (!pageNotReady) {
                if ((pageIndex2 > 0) && (pageIndex2 < pageInfoList.size())) {
                    pageNotReady = !pageIsReadyForDisplay(pageIndex2);
                }
            }
        }
        if (pageNotReady) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
    }

    private void didChangeToSpread() {
        int toPageIndex = bookView.getCurrentIndex() * 2;
        didChangeToPage(toPageIndex);
    }

    /**
     * Runs after every page change: updates seekbar, spinner, bookmark, preview and caches, hides
     * the menu, starts media and logs. An odd index plays on its own and is logged as itself, e.g.
     * 7 logs page 7; an even index plays the current spread and logs index plus one, e.g. 6 logs
     * 7.
     */
    private void didChangeToPage(int toPageIndex) {
        int toSpreadIndex = toPageIndex / 2;
        int toPageNumberForLogging = toPageIndex + 1;
        int logMOD = toPageIndex % 2;
        if (logMOD == 1) {
            toPageNumberForLogging = toPageIndex;
        }
        hidePageCurlIndicator();
        mSeekbar.setSeekbarProgress(toSpreadIndex);
        showProgressBarIfPageNotReady();
        checkBookmark();
        checkLastPositionAndUpdateGoBackPreviewIfNeeded();
        preCacheNearbyAndRelatedPages();
        processWebViewList();
        hideMenuAndPlayPauseStopButtons();
        if (logMOD == 1) {
            playMediaForPagesIfReady(0, toPageIndex);
        } else {
            playMediaForCurrentPagesIfReady();
        }
        logNewPage(bookPageNumberForUsageLogging(toPageNumberForLogging));
        // Method and direction default to manual and forward; only the method is cleared after
        // logging, so a direction stays until the next animation sets one.
        if (activityStreamPageTurnEventMethod == null) {
            activityStreamPageTurnEventMethod = "manual";
        }
        if (activityStreamPageTurnEventDirection == null ) {
            activityStreamPageTurnEventDirection = "forward";
        }
        logPageTurned(toPageNumberForLogging, activityStreamPageTurnEventMethod, activityStreamPageTurnEventDirection);
        activityStreamPageTurnEventMethod = null;
    }

    private void changeToSpread(int toSpreadIndex) {
        bookView.setCurrentIndex(toSpreadIndex);
        didChangeToSpread();
    }

    private void changeToPage(int toPageIndex) {
        int toSpreadIndex = toPageIndex / 2;
        bookView.setCurrentIndex(toSpreadIndex);
        didChangeToPage(toPageIndex);
    }

    private void turnPageAnimated(int animationDirection) {
        bookView.turnPageAnimated(animationDirection);
    }

    /**
     * Marks the turn as automatic for the activity stream; right-to-left books turn in the
     * negative direction.
     */
    private void turnToNextPageAnimated() {
        activityStreamPageTurnEventMethod = "automatic";
        if (mSeekbar.bookIsRTL()) {
            turnPageAnimated(-1);
        } else {
            turnPageAnimated(1);
        }
    }

    /**
     * Requesting the web view creates it in STATE_INITIALIZED when missing, and processWebViewList
     * loads it later. Index 0 is the placeholder and is skipped.
     */
    private void preCachePageWithIndex(int pageIndex) {
        if (pageIndex < 1) return;
        if (pageIndex >= pageInfoList.size()) return;
        Epub3PageInfo pageInfo = pageInfoList.get(pageIndex);
        debug_log("preCachePageWithIndex:" + pageIndex + ":chapter,page:" + pageInfo.chapterIndex + "," + pageInfo.chapterPageNumber);
        getILTWebViewWithIndex(pageInfo.chapterIndex, pageInfo.chapterPageNumber);
    }

    /**
     * Creates web views for three pages on each side of the current spread and for the last-read
     * position's two pages, e.g. spread 4 gives centre 9, pages 10 to 12 and 6 to 8.
     */
    private void preCacheNearbyAndRelatedPages() {
        int currentPageIndex = bookView.getCurrentIndex() * 2 + 1;

        for (int i=1; i<= 3; i++) {
            preCachePageWithIndex(currentPageIndex+i);
        }
        for (int i=1; i<= 3; i++) {
            preCachePageWithIndex(currentPageIndex-i);
        }
        if (previouslyReadPageIndex > 0) {
            preCachePageWithIndex(previouslyReadPageIndex);
            preCachePageWithIndex(previouslyReadPageIndex + 1);
        }

    }

    /**
     * True when one of the curl view's page views carries this page index as its Integer tag, as
     * getEmptyView sets.
     */
    private boolean pageIndexInBookViews(int pageIndex, List<View> bookViews){
        if (bookViews == null) { return false; }
        for (View view : bookViews) {
            if (view == null) { continue; }
            Object tag = view.getTag();
            if (tag == null) { continue; }
            if (tag.getClass() != Integer.class) { continue; }
            if (((Integer)tag).intValue() == pageIndex) {
                return true;
            }
        }
        return false;
    }

    private final Runnable processWebViewListRunnable = new Runnable() {
        @Override
        public void run() {
            processWebViewList();
        }
    };

    /**
     * One pass over all web views: processed ones become completed, refreshing the spread when
     * shown and the thumbnails when previewed; one initialized view with its chapter downloaded is
     * loaded, only when none is loading. It re-posts itself every 100 ms while any view is
     * unfinished, and ends with one re-render.
     */
    private void processWebViewList() {
        int currentPageIndex = bookView.getCurrentIndex();
        boolean shouldRefreshIndex = false;
        boolean shouldRefreshCurrentPageThumbnail = false;
        boolean shouldAskForMorePages = false;
        boolean unfinishedPundingJobsExists = false;
        ILTWebView nextPagePendingStateStarts = null;
        boolean isUpdatingAndWaiting = false;
        List<View> bookViews = bookView.getAllFrontAndBackViews();

        for (ILTWebView aWebView : webViewList) {
            // Only this pass moves PROCESSED to COMPLETED, so the refresh work below happens once
            // per page.
            if (aWebView.state == ILTWebView.STATE_PROCESSED) {
                aWebView.state = ILTWebView.STATE_COMPLETED;
                int affectedPageIndex = pageIndexOfChapterIndexAndChapterPageIndex(aWebView.index, aWebView.page);
                if (affectedPageIndex > 0) {
                    if (pageIndexInBookViews(affectedPageIndex, bookViews)) {
                        debug_log("processWebViewList:affectedPageIndex = " + Integer.toString(affectedPageIndex));
                        shouldRefreshIndex = true;
                    }
                    if (aWebView.cacheThumbnailBitmap) {
                        aWebView.cacheThumbnailBitmap = false;
                        // Thumbnails are per spread, e.g. page 7 gives seekbar spread 3, which
                        // matches a preview of spread 3 or 4.
                        int seekbarPageIndex = (affectedPageIndex - 1) / 2;
                        if (seekbarPageIndex == currentPageThumbnail){
                            shouldRefreshCurrentPageThumbnail = true;
                        } else if (seekbarPageIndex == (currentPageThumbnail - 1)) {
                            shouldRefreshCurrentPageThumbnail = true;
                        }
                        if (previouslyReadPageIndex > 0) {
                            if (affectedPageIndex ==  previouslyReadPageIndex) {
                                debug_log("processWebViewList:lastPositionThumbnailRefreshNeeded:previouslyReadPageIndex = " + Integer.toString(previouslyReadPageIndex));
                                shouldAskForMorePages = true;
                            }
                        }
                    }
                }
            }

            // When several views qualify, the last one in list order is loaded.
            if (aWebView.state == ILTWebView.STATE_INITIALIZED) {
                if (chapterIndexIsDownloaded(aWebView.index)) {
                    nextPagePendingStateStarts = aWebView;
                }
            }

            if (aWebView.state == ILTWebView.STATE_LOADING) {
                isUpdatingAndWaiting = true;
            }

            if (aWebView.state < ILTWebView.STATE_COMPLETED) {
                unfinishedPundingJobsExists = true;
            }
        }

        if (shouldRefreshIndex) {
            debug_log("processWebViewList:setCurrentIndex = " + Integer.toString(currentPageIndex));
            bookView.updatePages();
            showProgressBarIfPageNotReady();
            playMediaForCurrentPagesIfReady();
        }

        if (shouldRefreshCurrentPageThumbnail) {
            debug_log("processWebViewList:seekbarThumbnailRefreshNeeded:currentPageThumbnail = " + Integer.toString(currentPageThumbnail));
            showAndUpdateSeekbarThumbnail();
        }

        if (shouldAskForMorePages) {
            showThumb(previouslyReadPageIndex, Book.BookStage.MIDDLE, mSeekbar.getPreviousLeftThumbnailImageView(), mSeekbar.getPreviousRightThumbnailImageView(), mSeekbar.previousLeftThumbnailProgressbar, mSeekbar.previousRightThumbnailProgressbar);
        }

        //start loading next pages
        if (!isUpdatingAndWaiting) { //wait until updating has completed
            if (nextPagePendingStateStarts != null) {
                ILTWebView aWebView = nextPagePendingStateStarts;
                aWebView.load(aWebView.url);
            }
        }
        if (unfinishedPundingJobsExists) {
            //keep running until all jobs have finished
            mainLooperHandler.removeCallbacks(processWebViewListRunnable);
            mainLooperHandler.postDelayed(processWebViewListRunnable, 100);
        } else {
            refreshBookView();
        }
    }

    /**
     * Rejects unknown books, shows an error for books with no availability, and otherwise records
     * the layout type and restriction and sets up the shared cache for this book. Later cache
     * errors show a box whose OK button finishes the activity.
     */
    private boolean initializeEpub3Cache() {
        BookMetaData book = ILTAPI.getInstance().getBookWithId(bookId);
        if (book == null) {
            debug_log("ReaderActivity:onCreate:did not receive valid bookId");
            return false;
        }
        if (book.availabilityIsNone()) {
            presentMessageBox(getString(R.string.error_fault_in_book_title),
                    getString(R.string.error_fault_in_book_message), new MessageBoxFragment.Callback(){
                        @Override
                        public void okPressed(MessageBoxFragment messageBoxFragment) {
                            finish();
                        }
                    });
            return false;
        }

        String defaultLanguageKey = book.getDefaultLanguageKeyForBook();
        renditionLayoutIsPrePaginated = !book.bookFormatIsReflowable();
        bookIsRestricted = book.availabilityIsRestricted();
        epub3Cache = Epub3Cache.getInstance(this);
        epub3Cache.bookUid = this.bookUid;
        epub3Cache.initWithBookId(book.bookId, defaultLanguageKey, book.audioLanguages, book.videoLanguages);
        epub3Cache.setCallback(new Epub3Cache.Callback() {
            @Override
            public void downloadPageComplete(Epub3Cache epub3Cache) {
                debug_log("downloadPageComplete:" + epub3Cache.bookPagesReady);
            }

            @Override
            public void failedWithError(Epub3Cache epub3Cache, String errorMessage) {
                debug_log("failedWithError:" + errorMessage);
                hideProgressBar();
                presentMessageBox(getString(R.string.error_fault_in_book_title),
                        getString(R.string.error_fault_in_book_message), new MessageBoxFragment.Callback(){
                    @Override
                    public void okPressed(MessageBoxFragment messageBoxFragment) {
                        finish();
                    }
                });
            }
        });
        return true;
    }

    /**
     * Set when unzipping of a downloaded epub starts and when it ends, whether it succeeded or
     * failed; the download check polls them on each tick.
     */
    private boolean epub3DownloadManager_unzip_started = false;
    private boolean epub3DownloadManager_unzip_completed = false;

    /**
     * Returns true once the cache has been told to fetch the book. A cached book goes straight on;
     * a downloaded epub is unzipped first, returning false each tick until the callback marks it
     * done; with neither, a connection and valid token are needed, else a message is shown and
     * STATE_DONE ends the loop.
     */
    private boolean checkBookCachedOrDownloaded() {
        if (epub3Cache == null) {
            debug_log("checkBookCachedOrDownloaded:epub3Cache should not be null - aborting");
            state = STATE_ERROR_ABORT;
            return false;
        }
        if (epub3Cache.isBookCached()) {
            epub3Cache.downloadAndCacheBook();
            return true;
        }

        if (epub3DownloadManager_unzip_started) {
            if (epub3DownloadManager_unzip_completed) {
                epub3Cache.downloadAndCacheBook();
                return  true;
            }
            return false;
        }
        Epub3DownloadManager epub3DownloadManager = Epub3DownloadManager.getInstance(this);
        if (epub3DownloadManager.bookEpubIsDownloaded(bookUid)) {
            epub3DownloadManager_unzip_started = true;
            epub3DownloadManager.unzip_async(bookUid,
                    new Epub3DownloadManager.Callback() {
                        @Override
                        public void unzipComplete(Epub3DownloadManager epub3DownloadManager, String bookId) {
                            epub3DownloadManager_unzip_completed = true;
                        }

                        @Override
                        public void failedWithError(Epub3DownloadManager epub3DownloadManager, String bookId, String errorMessage) {
                            debug_log("epub3DownloadManager:unzip_async:failedWithError:" + errorMessage);
                            state = STATE_ERROR_ABORT;
                            epub3DownloadManager_unzip_completed = true;
                        }
                    });
            return false;
        }
        if (!hasInternetConnection() || !hasValidAccessToken()) {
            presentMessageBox(getString(R.string.message_no_internet_connection),
                    getString(R.string.message_must_be_connected_to_the_internet_read_books_online), new MessageBoxFragment.Callback(){
                        @Override
                        public void okPressed(MessageBoxFragment messageBoxFragment) {
                            finish();
                        }
                    });
            state = STATE_DONE;
            return false;
        }

        epub3Cache.downloadAndCacheBook();
        return  true;
    }

    /**
     * Opens the book's package once its first chapter is cached and starts loading spine entry 1,
     * the first page, whose measured size sets the page size. Needs at least two spine entries.
     */
    private boolean initializeEpub3ContentAndLoadFirstPage() {
        if (epub3Cache == null) { return false; }
        if (epub3Cache.bookPagesReady < 1) { return  false; }
        File rootFile = epub3Cache.getBookRootFile();
        String rootFilePath = rootFile.getPath();
        epub3Content = new Epub3Content(this);
        epub3Content.initWithPaths("", rootFilePath);
        epub3Content.openWithLanguageKey(null);
        if (epub3Content.spine.size() < 2) {
            debug_log("loadFirstPage:epub3Content.spine does not contain pages");
            return false;
        }
        String firstPageUrl = epub3Content.urlForPageWithIndex(1);
        if ((firstPageUrl == null) || (firstPageUrl.length() == 0)) {
            debug_log("loadFirstPage:firstPageUrl is empty");
            return false;
        }


        pageWebView = new ILTWebView(this);
        pageWebView.index = 1;
        pageWebView.useImageForPageSizing = !renditionLayoutIsPrePaginated;
        debug_log("load firstPageWebView:" + firstPageUrl);
        pageWebView.load("file://" + firstPageUrl);
        mSeekbar.setBookIsRTL(epub3Content.pageProgressionDirectionIsRTL());
        bookView.setBookIsRTL(epub3Content.pageProgressionDirectionIsRTL());

        if (renditionLayoutIsPrePaginated != epub3Content.renditionLayoutIsPrePaginated()) {
            debug_log("epub.renditionLayoutIsPrePaginated differs from BookMetaData");
        }
        return true;
    }

    /**
     * Waits until the first page is measured, then fits the book into the view, or the display
     * when the view has no size yet, sizes the curl hint and margins, and makes thumbnails a fifth
     * of one page's height and width. The centre tap area gets 60% of the book's share of the
     * screen width.
     */
    private boolean scaledPageSizesBasedOnFirstPageSize() {
        if (pageWebView == null) { return false; } // webView has not been loaded yet - hence sizes has not been received
        if (pageWebView.state < ILTWebView.STATE_PROCESSED) { return false; }
        pageHeight = pageWebView.height;
        pageWidth = pageWebView.width;

        if (screenWidth > 0) {
            setScaledPageSizesBasedOnAvailableSize(screenWidth, screenHeight);
            // Margins are fractions of the view, e.g. a 1600 px book in a 2000 px view gives 0.1
            // on each side.
            double pageCurlXInset = ((float) screenWidth - scaledBookWidth) / screenWidth / 2;
            double pageCurlYInset = ((float) screenHeight - scaledBookHeight) / screenHeight / 2;
            placeCurlPageIndicator(scaledBookWidth, scaledBookHeight);
            bookView.setMargins(pageCurlXInset, pageCurlYInset, pageCurlXInset, pageCurlYInset);
        } else {
            setScaledPageSizesbasedScreenSize();
        }

        // Frees the field so populatePageInfoList can use it for chapter pagination.
        pageWebView = null;
        ConstraintLayout.LayoutParams leftThumbnailLayoutParams = (ConstraintLayout.LayoutParams) mSeekbar.leftThumbnailImageView.getLayoutParams();
        ConstraintLayout.LayoutParams rightThumbnailLayoutParams = (ConstraintLayout.LayoutParams) mSeekbar.rightThumbnailImageView.getLayoutParams();
        ConstraintLayout.LayoutParams leftThumbnailLayoutParamsLastPosition = (ConstraintLayout.LayoutParams) mSeekbar.previousLeftThumbnailImageView.getLayoutParams();
        ConstraintLayout.LayoutParams rightThumbnailLayoutParamsLastPosition = (ConstraintLayout.LayoutParams) mSeekbar.previousRightThumbnailImageView.getLayoutParams();

        leftThumbnailLayoutParams.height = (int) (scaledBookHeight / 5);
        leftThumbnailLayoutParams.width = (int) (scaledBookWidth / 2 / 5);
        rightThumbnailLayoutParams.height = (int) (scaledBookHeight / 5);
        rightThumbnailLayoutParams.width = (int) (scaledBookWidth / 2 / 5);

        leftThumbnailLayoutParamsLastPosition.height = (int) (scaledBookHeight / 5);
        leftThumbnailLayoutParamsLastPosition.width = (int) (scaledBookWidth / 2 / 5);
        rightThumbnailLayoutParamsLastPosition.height = (int) (scaledBookHeight / 5);
        rightThumbnailLayoutParamsLastPosition.width = (int) (scaledBookWidth / 2 / 5);

        mSeekbar.leftThumbnailImageView.setLayoutParams(new ConstraintLayout.LayoutParams(leftThumbnailLayoutParams));
        mSeekbar.previousLeftThumbnailImageView.setLayoutParams(new ConstraintLayout.LayoutParams(leftThumbnailLayoutParamsLastPosition));

        mSeekbar.rightThumbnailImageView.setLayoutParams(new ConstraintLayout.LayoutParams(rightThumbnailLayoutParams));
        mSeekbar.previousRightThumbnailImageView.setLayoutParams(new ConstraintLayout.LayoutParams(rightThumbnailLayoutParamsLastPosition));

        Button centerTouchArea = findViewById(R.id.center_touch_area_button);
        if (centerTouchArea != null) {
            ConstraintLayout.LayoutParams centerTouchAreaLayoutParams = (ConstraintLayout.LayoutParams) centerTouchArea.getLayoutParams();
            centerTouchAreaLayoutParams.matchConstraintPercentWidth = ((float) scaledBookWidth / screenWidth) * 0.6f;
        }

        return true;
    }
    /**
     * Sizes the curl-hint wrapper to the scaled book area in pixels.
     */
    private void placeCurlPageIndicator(double bookWidth, double bookHeight) {
        ViewGroup.LayoutParams layoutParams = mPageCurlIndicatorWrapperView.getLayoutParams();
        layoutParams.width  = (int) bookWidth;
        layoutParams.height = (int) bookHeight;
        mPageCurlIndicatorWrapperView.setLayoutParams(layoutParams);
    }

    private void showPageCurlIfThereAreMorePages() {
        fadeInAndShowPageCurlIndicator();
    }
    /**
     * Shown only when a later spread exists; the hint sits on the left for right-to-left books and
     * fades in over 500 ms.
     */
    private void fadeInAndShowPageCurlIndicator() {
        if (bookView.getCurrentIndex() + 1 < pageProvider.getPageCount()) {
            mConstraintSet.clone(mPageCurlIndicatorWrapperView);
            AutoTransition transition = new AutoTransition();
            transition.setDuration(500);
            TransitionManager.beginDelayedTransition(mPageCurlIndicatorWrapperView, transition);
            if (mSeekbar.bookIsRTL()) {
                mConstraintSet.setVisibility(R.id.left_curl_page_img_view, View.VISIBLE);
            } else {
                mConstraintSet.setVisibility(R.id.curl_page_img_view, View.VISIBLE);
            }
            mConstraintSet.applyTo(mPageCurlIndicatorWrapperView);
        }
    }

    private void hidePageCurlIndicator() {
        // No animation here
        mPageCurlImageView.setVisibility(View.GONE);
        mLeftPageCurlImageView.setVisibility(View.GONE);
    }

    private void hideSeekbarThumnail() {
        mSeekbar.hideLeftThumbnailProgressBar();
        mSeekbar.hideRightThumbThumbnailProgressBar();
        mSeekbar.leftThumbnailImageView.setVisibility(View.GONE);
        mSeekbar.rightThumbnailImageView.setVisibility(View.GONE);
    }

    /**
     * Spread 0 shows only the right thumbnail, the last spread only the left one, and any other
     * spread both.
     */
    private void showAndUpdateSeekbarThumbnail() {
        int totalSeekbarPages = mSeekbar.getSeekbarMax();
        if (currentPageThumbnail == 0) {
            showThumb(currentPageThumbnail * 2, Book.BookStage.FIRST, mSeekbar.leftThumbnailImageView, mSeekbar.rightThumbnailImageView, mSeekbar.leftThumbnailProgressbar, mSeekbar.rightThumbnailProgressbar);
            mSeekbar.rightThumbnailImageView.setVisibility(View.VISIBLE);
            mSeekbar.leftThumbnailImageView.setVisibility(View.GONE);
            mSeekbar.hideLeftThumbnailProgressBar();
        } else if (currentPageThumbnail >= totalSeekbarPages) {
            showThumb(currentPageThumbnail * 2, Book.BookStage.LAST, mSeekbar.leftThumbnailImageView, mSeekbar.rightThumbnailImageView, mSeekbar.leftThumbnailProgressbar, mSeekbar.rightThumbnailProgressbar);
            mSeekbar.hideRightThumbThumbnailProgressBar();
            mSeekbar.leftThumbnailImageView.setVisibility(View.VISIBLE);
            mSeekbar.rightThumbnailImageView.setVisibility(View.GONE);
        } else {
            showThumb(currentPageThumbnail * 2, Book.BookStage.MIDDLE, mSeekbar.leftThumbnailImageView, mSeekbar.rightThumbnailImageView, mSeekbar.leftThumbnailProgressbar, mSeekbar.rightThumbnailProgressbar);
            mSeekbar.leftThumbnailImageView.setVisibility(View.VISIBLE);
            mSeekbar.rightThumbnailImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on each page change. A showing preview is dismissed once the reader reaches that page
     * or passes page 8. At the first call, with -1, the stored spread is read; a positive one
     * becomes the preview, and tapping it jumps there.
     */
    private void checkLastPositionAndUpdateGoBackPreviewIfNeeded() {
        if (previouslyReadPageIndex == 0) { return; } // no position available
        if (previouslyReadPageIndex > 0) { // has arrived at previous position or beyond - dont show previous position preview anymore
            int pageIndex1 = bookView.getCurrentIndex() * 2;
            if ((pageIndex1 >= previouslyReadPageIndex) || (pageIndex1 > 8)) {
                mSeekbar.hidePreviousReadContainer();
                previouslyReadPageIndex = 0;
            }
            return;
        }

        //check previous position
        int storedPreviouslyReadPositionSpreadIndex = ILTApplication.retrievePreviousVisited(getBaseContext(), bookId);
        if (storedPreviouslyReadPositionSpreadIndex > 0) {
            resetHideMenuRunnable();
            previouslyReadPageIndex = storedPreviouslyReadPositionSpreadIndex * 2;
            showThumb(previouslyReadPageIndex, Book.BookStage.MIDDLE, mSeekbar.getPreviousLeftThumbnailImageView(), mSeekbar.getPreviousRightThumbnailImageView(), mSeekbar.previousLeftThumbnailProgressbar, mSeekbar.previousRightThumbnailProgressbar);
            mSeekbar.updatePreviouslyReadPosition(storedPreviouslyReadPositionSpreadIndex);
            mSeekbar.showPreviousReadContainer();
            mSeekbar.previousReadContainer.setOnClickListener(view -> {
                stopMediaPlayer();
                changeToSpread(storedPreviouslyReadPositionSpreadIndex);
                logGoToLocationWithPageNumber(previouslyReadPageIndex);
                hideSeekbarThumnail();
                mSeekbar.hidePreviousReadContainer();
                previouslyReadPageIndex = 0;
            });
        }
    }

    /**
     * Loads the first content page, list index 1, and waits until processed, then marks it
     * completed directly, as processWebViewList would.
     */
    private boolean cacheInitialPages() {
        if (epub3Cache.bookPagesReady < 1) { return false; }
        if (pageInfoList == null) { return false; }
        if (pageInfoList.size() < 2) { return  false; }
        Epub3PageInfo pageInfo = pageInfoList.get(1);
        ILTWebView aWebView = getAndLoadILTWebViewWithIndex(pageInfo.chapterIndex, pageInfo.chapterPageNumber);
        if (aWebView.state < ILTWebView.STATE_PROCESSED) { return false; }
        aWebView.state = ILTWebView.STATE_COMPLETED;
        return true;
    }

    /**
     * Fixed-layout books get their full list at once, one page per chapter; reflowable books get
     * the saved list if one exists, else the placeholder, chapter 1 as one page and a blank, with
     * the rest added later.
     */
    private boolean createPageInfoList() {
        if (renditionLayoutIsPrePaginated) {
            processFixedPages();
        } else {
            populatePageInfoList();
        }
        return true;
    }

    /**
     * The seekbar counts spreads, while the end label shows twice that as the page count, on the
     * left for right-to-left books.
     */
    private void updateSeekbarTotalPages() {
        mSeekbar.setSeekbarMax(pageProvider.getPageCount());
        if (!mSeekbar.bookIsRTL()) {
            mRightPageTextView.setText(String.format(Locale.US,"%d", pageProvider.getPageCount() * 2));
        } else {
            mLeftPageTextView.setText(String.format(Locale.US,"%d", pageProvider.getPageCount() * 2));
        }
    }



    /**
     * Sets up the seekbar, speed slider, logging and language, then opens at spread 0. When a
     * last-read preview is showing, the menu is opened so it can be seen.
     */
    private boolean startBookView() {
        updateSeekbarTotalPages();
        if (!mSeekbar.bookIsRTL()) {
            mSeekbar.setSeekbarProgress(0);
            mLeftPageTextView.setText("1");
        } else {
            mSeekbar.setSeekbarProgress(0);
            mRightPageTextView.setText("1");
        }
        updateTextHighlightingSettings();
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, the thumbnails follow the spread under the thumb, and preloading
                // for it waits until the thumb has rested for 1 second.
                if (fromUser) {
                    int newPageThumbnail = mSeekbar.getSeekbarProgress();
                    if (currentPageThumbnail != newPageThumbnail) {
                        currentPageThumbnail = newPageThumbnail;
                        showAndUpdateSeekbarThumbnail();
                        mainLooperHandler.removeCallbacks(preCacheSeekbarThumbnailRunnable);
                        mainLooperHandler.postDelayed(preCacheSeekbarThumbnailRunnable, 1000);
                        invalidateHideMenuRunnable();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                currentPageThumbnail = -1;
                invalidateHideMenuRunnable();
                invalidateAutoPlayRunnable();
                pauseMediaPlayer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                stopMediaPlayer();
                changeToSpread(mSeekbar.getSeekbarProgress());
                int pageIndex1 = mSeekbar.getSeekbarProgress() * 2;
                logGoToLocationWithPageNumber(pageIndex1);
                currentPageThumbnail = -1;
            }
        });

        mSeekbar.playbackSpeedSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                // Values are clamped to 0.5 to 2.0 and applied to both players at once; the value
                // is stored only when the touch ends.
                if (!fromUser) { return; }
                if (value < 0.5f) { value = 0.5f;}
                if (value > 2.0f) {value = 2.0f; }
                playbackRate = value;
                if (audioPlayer != null) {
                    audioPlayer.setPlaybackRate(playbackRate);
                }
                if (videoView != null) {
                    videoView.setPlaybackRate(playbackRate);
                }
                logAudioRateSet(playbackRate);
            }
        });

        mSeekbar.playbackSpeedSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {


            @Override
            public void onStartTrackingTouch(Slider slider) {
                invalidateHideMenuRunnable();
                invalidateAutoPlayRunnable();
            }

            @Override
            public void onStopTrackingTouch(Slider slider) {
                resetHideMenuRunnable();
                startAutoPlayRunnable();
                ILTApplication.storeProfilePlaybackSpeedSetting(ReaderActivity.this, playbackRate);
            }
        });

        hideProgressBar();
        hidePageCurlIndicator();

        logNewSession();
        logContentSessionStarted();
        changeToSpread(0);

        checkAndSelectPreferredLanguage();

        if (previouslyReadPageIndex > 0) {
            if (!menuFrame.isEnabled()) {
                handleSingleTap();
            }
        }

        // Loaded only after the page sizes are known, since the defaults are derived from the
        // scaled book.
        loadSavedPiPVideoSettings();

        return true;
    }


    /**
     * Child mode uses its own toggle and disables highlighting when it is off; books without
     * sentence highlighting always have it off. The setting is hidden in any non-main language, as
     * highlights are drawn only for the main language.
     */
    private void updateTextHighlightingSettings() {
        boolean isTextHiglightOn = false;
        boolean textHighlightingDisabled = false;
        boolean textHighlightingEnabled = false;
        boolean hideTextHighlightingSetting;

        if (childModeEnabled) {
            isTextHiglightOn = ILTApplication.getProfileChildModeTextHiglightToggleEnabledSetting();
            textHighlightingDisabled = !isTextHiglightOn;
        } else {
            isTextHiglightOn = ILTApplication.getProfileTextHiglightToggleEnabledSetting();
            textHighlightingDisabled = false;
        }

        boolean bookHasSentenceHighlighting = ILTAPI.getInstance().getBookWithId(bookId).bookHasSentenceHighlighting();
        if (!bookHasSentenceHighlighting) {
            textHighlightingDisabled = true;
        } else {
            textHighlightingEnabled = isTextHiglightOn;
        }

        if (mainLanguageIsSelected()) {
            hideTextHighlightingSetting = textHighlightingDisabled;
        } else {
            hideTextHighlightingSetting = true;
        }

        mSeekbar.textHighlightingEnabled = textHighlightingEnabled;
        mSeekbar.updateTextHighlightingSetting();
        if (hideTextHighlightingSetting) {
            mSeekbar.hideTextHighlightingSetting();
        } else {
            mSeekbar.showTextHighlightingSetting();
        }
    }

    /**
     * Creates web views for the previewed spread's two pages and runs one polling pass so they
     * start loading.
     */
    private Runnable preCacheSeekbarThumbnailRunnable = new Runnable() {
        @Override
        public void run() {
            int pageIndex1 = currentPageThumbnail * 2;
            preCachePageWithIndex(pageIndex1);
            preCachePageWithIndex(pageIndex1+1);
            processWebViewList();
        }
    };

    /**
     * Returns 0 when the package information cannot be read.
     */
    private int getVersionCode() {
        int version = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
            debug_log("getVersionCode:" + exception.getMessage());
        }
        return version;
    }

    /**
     * Keyed by profile, book and app version code, so a list from another version is not reused,
     * e.g. profile 5, book 42, version 130 gives pageInfoList_5_42_130.data.
     */
    private String pageInfoListNameForBookId(int aBookId) {
        int profileId = ILTApplication.selectedUserProfile != null ? ILTApplication.selectedUserProfile.profileId : 0;
        return String.format(Locale.US, "pageInfoList_%d_%d_%d.data",
                profileId, aBookId, getVersionCode());
    }

    /**
     * A chapter counter at or past the spine size makes later populate calls report the list as
     * finished.
     */
    private boolean loadSavedPageInfoIfAvailable(){
        String savedPageInfoListID = pageInfoListNameForBookId(bookId);
        if (epub3Cache.isBookDataCached(savedPageInfoListID)) {
            pageInfoList = epub3Cache.cachedBookDataListWithName(savedPageInfoListID);
            if (pageInfoList == null) {
                return false;
            }
            debug_log("loadSavedPageInfoIfAvailable:loaded pages = " + pageInfoList.size());
            pageInfoChapterCounter = pageInfoList.size() + 1;
            return true;
        }
        return false;
    }

    /**
     * Called on each tick until true. For reflowable books each call does one step: load the next
     * chapter into a web view, wait until processed, then add one entry per page it reports. The
     * list is saved when the last chapter is added. Fixed-layout books and saved lists only enable
     * bookmarks.
     */
    private boolean populatePageInfoList() {
        if (renditionLayoutIsPrePaginated) {checkAndEnableBookmarks(); return true; }

        if (pageInfoList == null) {
            if (loadSavedPageInfoIfAvailable()) {
                updateSeekbarTotalPages();
                checkAndEnableBookmarks();
                return true;
            }
        }

        if (pageInfoChapterCounter < 0) { return false; }
        if (epub3Content == null) {return false; }

        if (pageInfoChapterCounter >= epub3Content.spine.size()) {
            return true;
        }


        // First call: page 0 is the placeholder, chapter 1 is added as one page and a blank page
        // follows, so chapter 2 starts at index 3.
        if (pageInfoChapterCounter == 0) {
            Epub3PageInfo pageInfo = Epub3PageInfo.createEmptyPage();
            addPageInfoToPageInfoList(pageInfo);

            addPagesToPageInfoArrayForChapter(++pageInfoChapterCounter, 0);
            pageInfoChapterCounter +=1;
            addPageInfoToPageInfoList(Epub3PageInfo.createBlankPage());

            return false;
        }

        // The last spine entry is added as one page, preceded by a blank when the list length is
        // odd so it lands on an even index.
        if (pageInfoChapterCounter == epub3Content.spine.size() - 1) {
            if ((pageInfoList.size() % 2) == 1) {
                addPageInfoToPageInfoList(Epub3PageInfo.createBlankPage());
            }
            addPagesToPageInfoArrayForChapter(pageInfoChapterCounter, 0);
            pageInfoChapterCounter += 1;
            String savedPageInfoListID = pageInfoListNameForBookId(bookId);
            epub3Cache.cacheBookDataList(pageInfoList, savedPageInfoListID);
            updateSeekbarTotalPages();
            checkAndEnableBookmarks();
            return true;
        }


        // Waits until this chapter has been downloaded.
        if (pageInfoChapterCounter > epub3Cache.bookPagesReady) { return false; }

        if (pageWebView == null) {
            pageWebView = getAndLoadILTWebViewWithIndex(pageInfoChapterCounter, 0);
            pageWebView.getElementIDStrings = true;
            return false;
        }

        if (pageWebView.state < ILTWebView.STATE_PROCESSED) {
            return false;
        }
        // The add loop runs from 0 to totalPages inclusive, so a reported 3 adds four entries.
        addPagesToPageInfoArrayForChapter(pageInfoChapterCounter, pageWebView.totalPages);
        pageWebView = null;
        pageInfoChapterCounter += 1;
        updateSeekbarTotalPages();
        return false;
    }

    private boolean preCacheInitialPages() {
        preCacheNearbyAndRelatedPages();
        return true;
    }

    /**
     * Shows the bookmark button and gives the seekbar one bookmark entry per spread.
     */
    private void checkAndEnableBookmarks() {
        // Bookmark
        if (bookmarksEnabled) {
            showBookmarkButton();
            mSeekbar.addBookMarkDataToList(createListOfPages());
            checkBookmark();
        }
    }

    private void checkBookmark() {
        // Change background of bookmark if marked
        if (!bookmarksEnabled) {
            return;
        }
        if (mSeekbar.isBookMarkMarked()) {
            findViewById(R.id.bookmark_button).setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_bookmark_white));
        } else {
            findViewById(R.id.bookmark_button).setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_bookmark_none));
        }
    }

    /**
     * Stored bookmarks for the book, or one unmarked entry per spread when none are stored.
     */
    private ArrayList<BookmarkData> createListOfPages() {
        ArrayList<BookmarkData> pages = ILTApplication.getStoredBookmarks(getBaseContext(), bookId);
        if (pages.size() == 0) {
            for (int i = 0; i < pageProvider.getPageCount(); i++) {
                pages.add(new BookmarkData(false, null));
            }
        }
        return pages;
    }

    private void addPageInfoToPageInfoList(Epub3PageInfo pageInfo) {
        if (pageInfoList == null) {
            pageInfoList = new ArrayList<>();
        }
        pageInfoList.add(pageInfo);
    }

    /**
     * Adds pages 0 through totalPages of a chapter. With totalPages 0 the single page gets the
     * chapter's whole clip list. Otherwise clips are taken from the front while pageWebView places
     * their element on this page, and the first clip on another page ends the run.
     */
    private void addPagesToPageInfoArrayForChapter(int chapterIndex, int totalPages){
        List<SmilAudioText> smilAudioTextList = epub3Content.smilAudioTextListForChapterWithIndex(chapterIndex);
        for (int chapterPageIndex = 0; chapterPageIndex <= totalPages; chapterPageIndex++) {
            Epub3PageInfo pageInfo = new Epub3PageInfo(chapterIndex, chapterPageIndex, null);
            if (totalPages == 0) {
                pageInfo.smilList = smilAudioTextList;
            } else {
                if (smilAudioTextList == null) {
                    pageInfo.smilList = null;
                } else {
                    if (pageWebView != null) {
                        if (pageWebView.elementIDStringArray != null) {
                            ArrayList<SmilAudioText> smilList = new ArrayList<>();
                            while(smilAudioTextList.size() > 0) {
                                SmilAudioText smilAudioText = smilAudioTextList.get(0);
                                int cmpPage = pageWebView.pageNumberForElementWithId(smilAudioText.getTextTag());
                                if (cmpPage != chapterPageIndex) { break; }
                                smilAudioTextList.remove(0);
                                smilList.add(smilAudioText);
                            }
                            pageInfo.smilList = smilList;
                        }
                    }

                }
            }
            addPageInfoToPageInfoList(pageInfo);
        }
    }

    /**
     * Linear search for the first entry with this chapter and page, or -1.
     */
    public int pageIndexOfChapterIndexAndChapterPageIndex(int chapterIndex, int chapterPageIndex) {
        if (pageInfoList == null) { return -1; }
        int totalPageCount = pageInfoList.size();
        for (int pageIndex = 0; pageIndex < totalPageCount; pageIndex++) {
            Epub3PageInfo pageInfo = pageInfoList.get(pageIndex);
            if (pageInfo.chapterIndex == chapterIndex) {
                if (pageInfo.chapterPageNumber == chapterPageIndex) {
                    return pageIndex;
                }
            }
        }
        return -1;
    }

    /**
     * Fixed layout: page 0 is the placeholder and each spine entry from 1 on becomes one page,
     * e.g. a spine of 5 gives pages 0 to 4; the seekbar total is set after the last.
     */
    public void processFixedPages() {
        if (epub3Content == null) {return;}
        addPageInfoToPageInfoList(Epub3PageInfo.createEmptyPage());
        for (int chapterIndex = 1; chapterIndex < epub3Content.spine.size(); chapterIndex++) {
            if (chapterIndex == epub3Content.spine.size() - 1) {
                addPagesToPageInfoArrayForChapter(chapterIndex, 0);
                updateSeekbarTotalPages();
                break;
            }
            addPagesToPageInfoArrayForChapter(chapterIndex, 0);
        }
    }

    /**
     * New web view sized to one page of the scaled book. The first and last spine entries use one
     * column and, in reflowable books, image-based sizing; entries between use several columns
     * only in reflowable books. It starts INITIALIZED and does not load yet.
     */
    private ILTWebView createILTWebViewWithIndex(int index, int page){
        String filePath1 = epub3Content.urlForPageWithIndex(index);
        String filePath = "file://" + filePath1;
        ILTWebView webView = new ILTWebView(this);
        webView.index = index;
        webView.page = page;
        webView.width = (int) (scaledBookWidth / 2);
        webView.height = (int) scaledBookHeight;
        webView.cacheThumbnailBitmap = true;
        if (index <= 1) {
            webView.enableMultiColumns = false;
            webView.useImageForPageSizing = !renditionLayoutIsPrePaginated;
        } else if (index >= epub3Content.spine.size() - 1) {
            webView.enableMultiColumns = false;
            webView.useImageForPageSizing = !renditionLayoutIsPrePaginated;
        } else {
            webView.enableMultiColumns = renditionLayoutIsPrePaginated ? false:true;
            webView.useImageForPageSizing = false;
        }
        webView.url = filePath;
        webView.state = ILTWebView.STATE_INITIALIZED;
        return webView;
    }

    /**
     * Returns the existing view for the chapter, matching any page when page is negative, else
     * creates and registers one, so callers always get a view and repeated calls never duplicate
     * it.
     */
    private ILTWebView getILTWebViewWithIndex(int index, int page){
        ILTWebView aWebView;
        for (ILTWebView iteratingWebView : webViewList) {
            aWebView = iteratingWebView;
            if (aWebView.index == index) {
                if ((page < 0) || (aWebView.page == page)) {
                    debug_log("getILTWebViewWithIndex:" + Integer.toString(index) + "-" + Integer.toString(page) + " found");
                    return aWebView;
                }
            }
        }
        aWebView = createILTWebViewWithIndex(index, page);
        debug_log("getILTWebViewWithIndex:" + Integer.toString(index) + "-" + Integer.toString(page) + " created and added");
        webViewList.add(aWebView);
        return aWebView;
    }

    private ILTWebView getAndLoadILTWebViewWithIndex(int index, int page){
        ILTWebView aWebView = getILTWebViewWithIndex(index, page);
        if (aWebView.state == ILTWebView.STATE_INITIALIZED) {
            String filePath = aWebView.url;
            aWebView.load(filePath);
        }
        return aWebView;
    }

    private boolean hasILTWebViewWithIndex(int chapterIndex, int page) {
        if (webViewList == null) { return false; }
        ILTWebView aWebView;
        for (ILTWebView iteratingWebView : webViewList) {
            aWebView = iteratingWebView;
            if (aWebView.index == chapterIndex) {
                if ((page < 0) || (aWebView.page == page)) {
                    return true;
                }
            }
        }
        return false;
    }

    private View getEmptyView(int pageIndex) {
        View view = new View(this);
        view.layout(0,0, (int) (scaledBookWidth / 2),(int) scaledBookHeight);
        view.setBackgroundColor(Color.WHITE);
        view.setTag(pageIndex);
        return view;
    }
    private boolean isBookThumbnailCachedForPageWithIndex(int pageIndex) {
        if (pageInfoList == null) return false;
        if ((pageIndex < 1) || (pageIndex >= pageInfoList.size())) return false;
        Epub3PageInfo pageInfo = pageInfoList.get(pageIndex);
        return epub3Cache.isBookThumbnailCached(pageInfo.thumbnailFilename());
    }

    /**
     * Falls back to the thumbnail named 1.png when the list is missing or the index is outside it.
     */
    private File bookThumbnailFileForPageWithIndex(int pageIndex) {
        if (pageInfoList == null) return epub3Cache.bookThumbnailFileForName("1.png");
        if ((pageIndex < 1) || (pageIndex >= pageInfoList.size())) return epub3Cache.bookThumbnailFileForName("1.png");
        Epub3PageInfo pageInfo = pageInfoList.get(pageIndex);
        return epub3Cache.bookThumbnailFileForName(pageInfo.thumbnailFilename());
    }

    /**
     * NO_CACHE and NO_STORE tell Picasso not to read from or write to its disk cache for this
     * request.
     */
    private void loadThumbnailForPageIndexIntoImageView(int pageIndex, ImageView imageView) {
        File file = bookThumbnailFileForPageWithIndex(pageIndex);
        Picasso.get().load(file)
            .noFade()
            .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
            .into(imageView);
    }

    private void clearThumbnailInImageView(ImageView imageView) {
        Picasso.get().cancelRequest(imageView);
        imageView.setImageResource(R.drawable.white_rectangle);
    }

    /**
     * Fills two thumbnail views, swapping sides for right-to-left books; a page without a cached
     * thumbnail shows a white rectangle and its spinner. FIRST uses page 1, MIDDLE pages pageIndex
     * and pageIndex + 1, LAST only pageIndex.
     */
    private void showThumb(int pageIndex, Book.BookStage bookStage, ImageView mLeftThumbnailImage, ImageView mRightThumbnailImage, ProgressBar mLeftThumbnailProgressBar, ProgressBar mRightThumbnailProgressBar) {
        switch (bookStage) {
            case FIRST:
                if (mSeekbar.bookIsRTL()) {
                    if (isBookThumbnailCachedForPageWithIndex(1)) {
                        loadThumbnailForPageIndexIntoImageView(1, mLeftThumbnailImage);
                        mLeftThumbnailProgressBar.setVisibility(View.GONE);
                    } else {
                        clearThumbnailInImageView(mLeftThumbnailImage);
                        mLeftThumbnailProgressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (isBookThumbnailCachedForPageWithIndex(1)) {
                        loadThumbnailForPageIndexIntoImageView(1, mRightThumbnailImage);
                        mRightThumbnailProgressBar.setVisibility(View.GONE);
                    } else {
                        clearThumbnailInImageView(mRightThumbnailImage);
                        mRightThumbnailProgressBar.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case MIDDLE:
                if (mSeekbar.bookIsRTL()) {
                    if (isBookThumbnailCachedForPageWithIndex(pageIndex +1)) {
                        loadThumbnailForPageIndexIntoImageView(pageIndex + 1, mLeftThumbnailImage);
                        mLeftThumbnailProgressBar.setVisibility(View.GONE);
                    } else {
                        clearThumbnailInImageView(mLeftThumbnailImage);
                        mLeftThumbnailProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (isBookThumbnailCachedForPageWithIndex(pageIndex)) {
                        loadThumbnailForPageIndexIntoImageView(pageIndex, mRightThumbnailImage);
                        mRightThumbnailProgressBar.setVisibility(View.GONE);
                    } else {
                        clearThumbnailInImageView(mRightThumbnailImage);
                        mRightThumbnailProgressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (isBookThumbnailCachedForPageWithIndex(pageIndex +1)) {
                        loadThumbnailForPageIndexIntoImageView(pageIndex + 1, mRightThumbnailImage);
                        mRightThumbnailProgressBar.setVisibility(View.GONE);
                    } else {
                        clearThumbnailInImageView(mRightThumbnailImage);
                        mRightThumbnailProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (isBookThumbnailCachedForPageWithIndex(pageIndex)) {
                        loadThumbnailForPageIndexIntoImageView(pageIndex, mLeftThumbnailImage);
                        mLeftThumbnailProgressBar.setVisibility(View.GONE);
                    } else {
                        clearThumbnailInImageView(mLeftThumbnailImage);
                        mLeftThumbnailProgressBar.setVisibility(View.VISIBLE);
                    }

                }
                break;
            case LAST:
                if (mSeekbar.bookIsRTL()) {
                    if (isBookThumbnailCachedForPageWithIndex(pageIndex)) {
                        loadThumbnailForPageIndexIntoImageView(pageIndex, mSeekbar.rightThumbnailImageView);
                        mRightThumbnailProgressBar.setVisibility(View.GONE);
                    } else {
                        clearThumbnailInImageView(mRightThumbnailImage);
                        mRightThumbnailProgressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (isBookThumbnailCachedForPageWithIndex(pageIndex)) {
                        loadThumbnailForPageIndexIntoImageView(pageIndex, mSeekbar.leftThumbnailImageView);
                        mLeftThumbnailProgressBar.setVisibility(View.GONE);
                    } else {
                        clearThumbnailInImageView(mLeftThumbnailImage);
                        mLeftThumbnailProgressBar.setVisibility(View.VISIBLE);
                    }

                }
                break;
        }
    }

    /**
     * Built from the base names of the two pages' audio files, joined by an underscore when both
     * exist, e.g. p4.mp3 and p5.mp3 with sv give OEBPS/pg_video/sv/p4_p5.mp4; null when neither
     * page has audio.
     */
    private String videoFileNameForPageWithIndex(int pageIndex1, int pageIndex2) {
        PageAudioHolder audioHolder1 = epub3Content.audioUrlForPageWithIndex(pageIndex1);
        PageAudioHolder audioHolder2 = epub3Content.audioUrlForPageWithIndex(pageIndex2);
        String pageName1 = null;
        String pageName2 = null;
        String videoFileName;
        if ((audioHolder1 != null) && (audioHolder1.getAudioPath() != null)) {
            pageName1 = FilenameUtils.getBaseName(audioHolder1.getAudioPath());
        }
        if ((audioHolder2 != null) && (audioHolder2.getAudioPath() != null)) {
            pageName2 = FilenameUtils.getBaseName(audioHolder2.getAudioPath());
        }
        if ((pageName1 != null) && (pageName2 != null)) {
            videoFileName = String.format("%s_%s", pageName1, pageName2);
        } else {
            videoFileName = pageName1;
            if (videoFileName == null) {
                videoFileName = pageName2;
            }
        }
        if (videoFileName == null) { return null; }
        String languageCode = getLanguageSegmentedControlSelectedLanguageCode();
        return String.format(Locale.US, "OEBPS/pg_video/%s/%s.mp4", languageCode, videoFileName);
    }

    /**
     * Picture-in-picture uses the saved width and top margin and the side in placePiPVideoToLeft;
     * full mode fills one page of the book. The sound button's state decides muting.
     */
    private void playVideoWithFullPath(String pathName, boolean pipModeEnabled) {
        try {
            videoView.setVideoPath(pathName);
        } catch (IOException e) {
            debug_log(e.getMessage());
            return;
        }
        hideProgressBar();
        playPauseButtonShowPause();
        lockScreenPlayPauseButtonShowPause();

        if (pipModeEnabled) {
            int width = getPiPVideoSettingWidth();
            int topMargin = getPiPVideoSettingTopMargin();
            videoView.setPipModeWithWidthAndTopMargin(width, topMargin);
            if (placePiPVideoToLeft) {
                videoView.movePlayerViewToLeft();
            } else {
                videoView.movePlayerViewToRight();
            }
        } else {
            videoView.setLayoutSize(scaledBookWidth / 2, scaledBookHeight);
        }
        if (audioButtonIsOff()) {
            videoView.muteVolume();
        } else {
            videoView.unMuteVolume();
        }
        mIsShowingVideoPlayer = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoView.fadeInAndStart();
        logAudioStarted();
    }

    /**
     * Without a connection or token only cached videos can play. Otherwise the file is fetched
     * into the cache and played when done, unless another video was requested meanwhile, which
     * pathOfVideoWaitingToBePlayed shows.
     */
    private void downloadAndPlayVideoWithPath(String pathName, boolean pipModeEnabled){
        if ((!hasInternetConnection() || !hasValidAccessToken()) && (!epub3Cache.isVideoFileCached(pathName))) {
            invalidateAutoPlayRunnable();
            presentMessageBox(getString(R.string.message_no_internet_connection),
                    getString(R.string.message_must_be_connected_to_the_internet_watch_videos), new MessageBoxFragment.Callback());
            return;
        }

        showProgressBar();
        pathOfVideoWaitingToBePlayed = pathName;
        epub3Cache.downloadAndCacheVideoFile(pathName, new Epub3Cache.Callback() {
            @Override
            public void downloadComplete(Epub3Cache epub3Cache) {
                if (!pathName.equals(pathOfVideoWaitingToBePlayed)) { return; }
                String videoFileName = epub3Cache.getBookRootFile().getPath() + "/" + pathName;
                playVideoWithFullPath(videoFileName, pipModeEnabled);
            }

            @Override
            public void failedWithError(Epub3Cache epub3Cache, String errorMessage) {
                hideProgressBar();
                debug_log("ReaderActivity playVideoForCurrentPages downloadAndCacheVideoFile error: " + errorMessage);
                presentMessageBox(getString(R.string.error_fault_in_book_title),
                        getString(R.string.error_fault_in_book_message), new MessageBoxFragment.Callback(){
                            @Override
                            public void okPressed(MessageBoxFragment messageBoxFragment) {
                            }
                        });
            }
        });
    }

    /**
     * Shows the spinner and waits while the second page is beyond bookPagesReady and not past the
     * book's end; with no video for the spread, it shows the curl hint and starts the autoplay
     * timer.
     */
    private void playVideoForCurrentPages() {
        if (epub3Cache == null) {
            return;
        }

        int pageIndex1 = bookView.getCurrentIndex() * 2;
        int pageIndex2 = (bookView.getCurrentIndex() * 2) + 1;
        int lastPageIndex = pageProvider.getPageCount() * 2;
        if (pageIndex2 > epub3Cache.bookPagesReady) {
            if (lastPageIndex > pageIndex2) {
                showProgressBar();
                return;
            }
        }

        String pathName = videoFileNameForPageWithIndex(pageIndex1, pageIndex2);
        if (pathName == null) {
            fadeInAndShowPageCurlIndicator();
            startAutoPlayRunnable();
            return;
        }
        boolean pipModeEnabled = false;
        downloadAndPlayVideoWithPath(pathName, pipModeEnabled);
    }

    /**
     * Plays the first page's video and queues the second page for after it; when the first page
     * has none, the second page's plays at once on the other side with nothing queued.
     */
    private void playPiPVideoForPageWithIndex(int pageIndex1, int pageIndex2) {
        int chapterIndex1 = chapterIndexForPageIndex(pageIndex1);
        int chapterIndex2 = chapterIndexForPageIndex(pageIndex2);
        if (epub3Cache == null) {
            return;
        }

        if (chapterIndex1 > epub3Cache.bookPagesReady) {
            return;
        }

        if (chapterIndex2 > epub3Cache.bookPagesReady) {
            return;
        }

        String pathName = videoFileNameForPageWithIndex(pageIndex1, 0);
        if (pathName == null) {
            pathName = videoFileNameForPageWithIndex(pageIndex2, 0);
            if (pathName == null) {
                fadeInAndShowPageCurlIndicator();
                startAutoPlayRunnable();
                return;
            }
            placePiPVideoToLeft = !placePiPVideoToLeft;
            pageIndex2 = 0;
        }
        pageIndexOfQueuedPiPVideo = pageIndex2;
        boolean pipModeEnabled = true;
        downloadAndPlayVideoWithPath(pathName, pipModeEnabled);
    }

    private void playPiPVideoForPageWithIndex(int pageIndex) {
        playPiPVideoForPageWithIndex(pageIndex, 0);
    }

    /**
     * The first video goes on the left in right-to-left books and on the right otherwise.
     */
    private void playPiPVideoForCurrentPages() {
        int pageIndex1 = bookView.getCurrentIndex() * 2;
        int pageIndex2 = pageIndex1 + 1;
        placePiPVideoToLeft = mSeekbar.bookIsRTL();
        playPiPVideoForPageWithIndex(pageIndex1, pageIndex2);
    }


    /**
     * Uses a fixed settings version 1 in place of the app version, so saved geometry survives app
     * updates, e.g. pipVideoSettings_5_42_1.data.
     */
    private String pipVideoSettingsNameForBookId(int aBookId) {
        int profileId = ILTApplication.selectedUserProfile != null ? ILTApplication.selectedUserProfile.profileId : 0;
        int pipVideoSettingVersion = 1;
        return String.format(Locale.US, "pipVideoSettings_%d_%d_%d.data",
                profileId, aBookId, pipVideoSettingVersion);
    }

    /**
     * Defaults when nothing is saved: top margin a quarter of the book height, width half the book
     * width, which is one page.
     */
    private void loadSavedPiPVideoSettings(){
        String savedPipDataListName = pipVideoSettingsNameForBookId(bookId);
        if (epub3Cache.isBookDataCached(savedPipDataListName)) {
            pipVideoSettingsList = epub3Cache.cachedBookDataIntegerListWithName(savedPipDataListName);
            if (pipVideoSettingsList != null) {
                return;
            }
        }
        pipVideoSettingsList = new ArrayList<>();
        pipVideoSettingsList.add((int) scaledBookHeight / 4);
        pipVideoSettingsList.add((int) scaledBookWidth / 2);
    }

    private void updatePiPVideoSettings() {
        if (videoView == null) { return; }
        if (!videoView.pipMode) { return; }
        setPiPVideoSettingWidth(videoView.videoWidth);
        setPiPVideoSettingTopMargin(videoView.videoTopMargin);
    }

    /**
     * Called only from close, so geometry changes are written when the reader is closed.
     */
    private void savePiPVideoSettings(){
        if (pipVideoSettingsList == null) {
            return;
        }
        String savedPipDataListName = pipVideoSettingsNameForBookId(bookId);
        epub3Cache.cacheBookDataIntegerList(pipVideoSettingsList, savedPipDataListName);
    }

    /**
     * Index 0 is the top margin, 1 the width; returns 0 when the list is missing.
     */
    private int getPiPVideoIntegerSettingAtIndex(int indexPointer) {
        if (pipVideoSettingsList == null) {return 0;}
        if (pipVideoSettingsList.size() < indexPointer) {return 0;}
        return pipVideoSettingsList.get(indexPointer);
    }

    private void setPiPVideoIntegerSettingAtIndex(int indexPointer, int value) {
        if (pipVideoSettingsList == null) {return;}
        if (pipVideoSettingsList.size() < indexPointer) {return;}
        pipVideoSettingsList.set(indexPointer, value);
    }

    private int getPiPVideoSettingTopMargin() {
        return getPiPVideoIntegerSettingAtIndex(0);
    }

    private void setPiPVideoSettingTopMargin(int aPiPVideoSettingTopMargin) {
        setPiPVideoIntegerSettingAtIndex(0, aPiPVideoSettingTopMargin);
    }

    private int getPiPVideoSettingWidth() { return getPiPVideoIntegerSettingAtIndex(1); }

    private void setPiPVideoSettingWidth(int aPiPVideoSettingWidth) { setPiPVideoIntegerSettingAtIndex(1, aPiPVideoSettingWidth); }

    /**
     * Static, so shared across instances; availableLanguagesList holds short names, filler blanks
     * included, in segment order.
     */
    public static List<String> availableLanguagesList;
    public static List<String> preferredLanguageList;
    public static List<String> selectedLanguageList;
    private String previousSelectedLanguageCode = "";

    /**
     * Runs for every selection, including the first programmatic one: shows the language's long
     * name when the menu is visible, updates highlighting and the play button, and restarts media
     * in the new language.
     */
    private void languageSegmentedControlSelectionChanged(SegmentViewHolder<String> baseSegment) {
        if ((segmentedControl.getVisibility() == View.VISIBLE) && menuFrame.isEnabled()) {
            placeLanguageContainer(baseSegment);
            setDetailedLanguageText(baseSegment.getSegmentData());
            showLanguageContainer();
        }
        updateTextHighlightingSettings();
        updatePlayPauseButtonVisibilityBasedOnSelectedLanguageAndAudioSetting();
        hidePageCurlIndicator();

        if (autoPlayStoppedInitialized) {
            resumeAutoPlay();
        } else {
            autoPlayStoppedInitialized = true;
        }

        stopAndRestartMediaForCurrentPages();
        logAudioLanguageChanged();
        resetHideMenuRunnable();
    }

    /**
     * Maps the selected segment's short name back to a language code; with no control or no
     * selection the service default is returned.
     */
    private String getLanguageSegmentedControlSelectedLanguageCode() {
        String defaultAudioLanguage = getDefaultAudioLanguage();
        String languageCode = defaultAudioLanguage;
        if (segmentedControl == null) { return languageCode; }
        int selectedAbsolutePosition = segmentedControl.getLastSelectedAbsolutePosition();
        if (selectedAbsolutePosition < 0) { return languageCode; }
        SegmentViewHolder<String> viewHolder = segmentedControl.findSegmentByAbsolutePosition(selectedAbsolutePosition);
        if (viewHolder == null) { return languageCode; }
        String shortLanguageCode = viewHolder.getSegmentData();
        languageCode = ILTAPI.languagesGetCodeFromShortName(shortLanguageCode);
        return languageCode;
    }

    private String localizedTopLevelVersionOfAudioUrl(String audioSrcUrl, String languageIdentifier) {
        return null;
    }

    /**
     * Looks for the same file name in a subfolder named by the language, e.g. /book/audio/p4.mp3
     * with fr gives /book/audio/fr/p4.mp3, and returns that path only if the file exists.
     */
    private String localizedVersionOfAudioUrl(String audioSrcUrl, String languageIdentifier) {
        String localizedPathName = localizedTopLevelVersionOfAudioUrl(audioSrcUrl, languageIdentifier);
        String localizedFilePathName;
        String defaultAudioFilename = FilenameUtils.getName(audioSrcUrl);
        localizedFilePathName = FilenameUtils.getFullPath(audioSrcUrl);
        localizedFilePathName = FilenameUtils.concat(localizedFilePathName, languageIdentifier);
        localizedFilePathName = FilenameUtils.concat(localizedFilePathName, defaultAudioFilename);
        File file = new File(localizedFilePathName);
        if (file != null) {
            if (file.exists()) {
                localizedPathName = localizedFilePathName;
            }
        }
        return localizedPathName;
    }

    private void stopAndRestartMediaForCurrentPages() {
        stopMediaPlayer();
        hideProgressBar();
        invalidateAutoPlayRunnable();
        playMediaForCurrentPagesIfReady();
        resetHideMenuRunnable();
    }

    /**
     * Nothing starts while autoplay is stopped or while either page is not complete;
     * processWebViewList calls again once the visible pages complete.
     */
    private void playMediaForPagesIfReady(int pageIndex1, int pageIndex2) {
        if (this.autoPlayStopped) { return; }
        if (pageIsReadyForDisplay(pageIndex1)) {
            if (pageIsReadyForDisplay(pageIndex2)) {
                playMediaForPages(pageIndex1, pageIndex2);
            }
        }
    }

    private void playMediaForCurrentPagesIfReady() {
        int pageIndex1 = bookView.getCurrentIndex() * 2;
        playMediaForPagesIfReady(pageIndex1, pageIndex1 + 1);
    }

    /**
     * Video languages play the spread's video, picture-in-picture or full; other languages play
     * the audio clips.
     */
    private void playMediaForPages(int pageIndex1, int pageIndex2) {
        if (isVideoLanguage()) {
            if (isPiPVideoLanguage()) {
                playPiPVideoForCurrentPages();
            } else {
                playVideoForCurrentPages();
            }
        } else {
            playAudioForPageWithIndex(pageIndex1, pageIndex2);
        }
        logAudioStarted();
    }

    private void stopMediaPlayer() {
        if (mIsShowingVideoPlayer) {
            resetVideoPlayer();
        } else {
            stopAudioPlayerAndRemoveHighlights();
        }
    }
    public boolean audioPlayerIsPlaying() {
        if (audioPlayer == null) { return false; }
        return audioPlayer.isPlaying();
    }

    /**
     * Besides the player, the queue and the current spread's highlights are cleared.
     */
    private void stopAudioPlayerAndRemoveHighlights() {
        stopAudioPlayer();
        smilAudioTextQueue.clear();
        removeAllAudioTextHighlights();
    }

    /**
     * Stops and releases the player entirely; the next start creates a new one.
     */
    private void stopAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.reset();
            audioPlayer.release();
            audioPlayer = null;
            logAudioPaused();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseVideoPlayer() {
        if (videoView != null) {
            videoView.release();
        }
    }

    private void pauseAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.pause();
            logAudioPaused();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Fits the page, doubled in width for a landscape area, into the area less a padding of (w +
     * h) / 160 per side on sw600dp devices. E.g. 2000 by 1200 with 800 by 1000 pages: padding 20,
     * box 1960 by 1160, spread 1600 by 1000, scale min(1.225, 1.16) = 1.16, giving 1856 by 1160.
     */
    private void setScaledPageSizesBasedOnAvailableSize(int availableScreenWidth, int availableScreenHeight) {
        int padding = (availableScreenWidth + availableScreenHeight) / 160;
        int paddingX2 = 2 * (!ILTApplication.deviceSupportsSw600Dp() ? 0 : padding);

        double paddedScreenWidth = availableScreenWidth - paddingX2;
        double paddedScreenHeight = availableScreenHeight - paddingX2;

        double scaleFactor;
        double bookPageWidth = this.pageWidth;
        double bookPageHeight = this.pageHeight;

        if (availableScreenWidth > availableScreenHeight) {
            bookPageWidth *= 2.0f;
        }

        // fall back to the unpadded screen size when the page size is unknown
        if (bookPageWidth == 0) {
            bookPageWidth = availableScreenWidth;
        }

        if (bookPageHeight == 0) {
            bookPageHeight = availableScreenHeight;
        }

        scaleFactor = Math.min(paddedScreenWidth / bookPageWidth, paddedScreenHeight / bookPageHeight);

        scaledBookWidth = bookPageWidth * scaleFactor;
        scaledBookHeight = bookPageHeight * scaleFactor;
    }

    private void setScaledPageSizesbasedScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        debug_log("displayMetrics - width:" + width + " height:" + height);

        setScaledPageSizesBasedOnAvailableSize(width, height);
    }

    /**
     * Locking hides the menu and play button, shows the lock-screen controls and disables input on
     * the curl view.
     */
    private void lockButtonPressed() {
        if (lockScreenEnabled) {
            return;
        }
        lockScreenEnabled = true;
        hideMenu();
        hidePlayPauseButton();
        invalidateHideMenuRunnable();
        showLockScreenControls();
        if (bookView != null) {
            bookView.setEnabled(false);
        }
    }

    /**
     * Unlocking takes two taps: the first shows a second unlock button for 3 seconds, and a tap on
     * either while it shows unlocks.
     */
    private void lockScreenUnlockButtonPressed(){
        if (lockScreenUnlockButtonIsSelected()) {
            lockScreenUnlockButton2Pressed();
        } else {
            showLockScreenUnlockButton2Frame();
            delayedHideUnlockScreenLockButton2();
        }
    }

    /**
     * The lock flag is cleared before handleSingleTap, which ignores taps while locked, so the
     * menu comes back.
     */
    private void lockScreenUnlockButton2Pressed(){
        lockScreenEnabled = false;
        handleSingleTap();
        hideLockScreenControls();
        mainLooperHandler.removeCallbacks(hideUnlockScreenLockButton2Runnable);
        hideLockScreenUnlockButton2Frame();
        setLockScreenUnlockButtonSelected(false);
        bookView.setEnabled(true);
    }

    /**
     * Only VISIBLE and GONE are handled; both animate over 600 ms, and hiding sets GONE only when
     * the fade ends.
     */
    private void setLockScreenUnlockButton2FrameVisibilty(int visibility) {
        ConstraintLayout lockscreenUnlockButton2Frame = findViewById(R.id.lockscreen_unlock_button2_frame);
        if (lockscreenUnlockButton2Frame == null) { return; }

        if (visibility ==  View.VISIBLE) {
            lockscreenUnlockButton2Frame.setAlpha(0f);
            lockscreenUnlockButton2Frame.setScaleX(0.5f);
            lockscreenUnlockButton2Frame.setScaleY(0.5f);
            lockscreenUnlockButton2Frame.setVisibility(View.VISIBLE);
            lockscreenUnlockButton2Frame.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(600);
        } else if (visibility == View.GONE) { // hide
            lockscreenUnlockButton2Frame.animate().alpha(0f).scaleX(0.5f).scaleY(0.5f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    lockscreenUnlockButton2Frame.setVisibility(View.GONE);
                }
            }).setDuration(600);
        }
    }

    private void hideLockScreenUnlockButton2Frame() {
        setLockScreenUnlockButtonSelected(false);
        setLockScreenUnlockButton2FrameVisibilty(View.GONE);
    }

    private void showLockScreenUnlockButton2Frame() {
        setLockScreenUnlockButtonSelected(true);
        setLockScreenUnlockButton2FrameVisibilty(View.VISIBLE);
    }

    private void delayedHideUnlockScreenLockButton2() {
        mainLooperHandler.removeCallbacks(hideUnlockScreenLockButton2Runnable);
        mainLooperHandler.postDelayed(hideUnlockScreenLockButton2Runnable, 3000);
    }

    private final Runnable hideUnlockScreenLockButton2Runnable = new Runnable() {
        @Override
        public void run() {
            hideLockScreenUnlockButton2Frame();
        }
    };


    /**
     * Disabled buttons stay visible at 70% opacity.
     */
    private void setLockScreenButtonEnabled(int buttonId, boolean enabled) {
        Button button = findViewById(buttonId);
        if (button == null) {
            return;
        }
        button.setAlpha(enabled ? 1.0f : 0.7f);
        button.setEnabled(enabled);
    }
    private void disableLockScreenAudioButton() {
        setLockScreenButtonEnabled(R.id.lockscreen_audio_button, false);
    }
    private void enableLockScreenAudioButton() {
        setLockScreenButtonEnabled(R.id.lockscreen_audio_button, true);
    }
    private void disableLockScreenPlayPauseButton() {
        setLockScreenButtonEnabled(R.id.lockscreen_playpause_button, false);
    }
    private void enableLockScreenPlayPauseButton() {
        setLockScreenButtonEnabled(R.id.lockscreen_playpause_button, true);
    }

    private void lockScreenButtonSetBackgroundResource(int buttonId, int backgroundResource) {
        Button button = findViewById(buttonId);
        if (button != null) {
            button.setBackgroundResource(backgroundResource);
        }
    }

    private void lockScreenPlayPauseButtonShowPlay() {
        lockScreenButtonSetBackgroundResource(R.id.lockscreen_playpause_button, R.drawable.icon_play_circle_outline);
    }

    private void lockScreenPlayPauseButtonShowPause() {
        lockScreenButtonSetBackgroundResource(R.id.lockscreen_playpause_button, R.drawable.icon_pause_circle_outline);
    }

    private void lockScreenAudioButtonShowOn() {
        lockScreenButtonSetBackgroundResource(R.id.lockscreen_audio_button, R.drawable.icon_volume_high);
    }

    private void lockScreenAudioButtonShowOff() {
        lockScreenButtonSetBackgroundResource(R.id.lockscreen_audio_button, R.drawable.icon_volume_off);
    }
    private void setLockScreenFrameVisibility(int visibility) {
        ConstraintLayout lockScreenFrame = findViewById(R.id.lockscreen_frame);
        if (lockScreenFrame == null) { return; }
        lockScreenFrame.setVisibility(visibility);
    }

    private void hideLockScreenControls() {
        setLockScreenFrameVisibility(View.GONE);
    }

    private void showLockScreenControls() {
        setLockScreenFrameVisibility(View.VISIBLE);
    }

    private boolean lockScreenUnlockButtonIsSelected() {
        Button button = findViewById(R.id.lockscreen_unlock_button);
        if (button == null) { return false; }
        return button.isSelected();
    }
    private void setLockScreenUnlockButtonSelected(boolean selected) {
        Button button = findViewById(R.id.lockscreen_unlock_button);
        if (button == null) { return; }
        button.setSelected(selected);
        if (selected) {
            lockScreenButtonSetBackgroundResource(R.id.lockscreen_unlock_button, R.drawable.icon_lock_open_outline);
        } else {
            lockScreenButtonSetBackgroundResource(R.id.lockscreen_unlock_button, R.drawable.icon_lock_outline);
        }
    }

    /**
     * Starts a usage session and forgets the last logged page, so the first page is logged again.
     */
    private void logNewSession() {
        ILTUsageLogger.getInstance(this).startNewSession();
        lastPageLogged = -1;
    }

    private void logNewPage(int pageNumber) {
        if (pageNumber == lastPageLogged) { return; }
        lastPageLogged = pageNumber;
        UsageLog usageLog = new UsageLog();
        usageLog.bookId = bookId;
        usageLog.bookUid = bookUid;
        usageLog.pageNumber = pageNumber;
        ILTUsageLogger.getInstance(this).logUsage(usageLog);
    }

    private void logContentSessionStarted() {
        String sessionID = ILTUsageLogger.getInstance(this).getCurrentSessionID();
        ILTActivicyStream.getInstance().startNewSession(sessionID);
        ILTActivicyStream.ContentSessionStartedEventV1(bookUid);
    }

    private void logContentSessionEnded() {
        ILTActivicyStream.ContentSessionEndedEventV1();
    }

    /**
     * Logs only with sound on and when the code differs from the last one logged.
     */
    private void logAudioLanguageChanged() {
        if (audioButtonIsOff()) { return; }
        String languageCode = getLanguageSegmentedControlSelectedLanguageCode();
        if (languageCode.equals(previousSelectedLanguageCode)) { return; }
        this.previousSelectedLanguageCode = languageCode;
        if ((languageCode == null) || (languageCode.length() == 0)) { return; }
        ILTActivicyStream.AudioLanguageChangedEventV1(languageCode);
    }

    /**
     * Method and direction of the next page-turn event: automatic turns set the method, and
     * animations set the direction.
     */
    private String activityStreamPageTurnEventMethod;
    private String activityStreamPageTurnEventDirection;
    private void logPageTurned(int pageNumber, String method, String direction) {
        if (method == null) { method = "manual";}
        ILTActivicyStream.PageTurnedEventV1(pageNumber, "", "FixedBookLocation", direction, method, !renditionLayoutIsPrePaginated);
    }

    /**
     * The active flag pairs start and pause events, so repeated starts or pauses send one event
     * each.
     */
    private void logAudioStarted() {
        if (activityStreamAudioStartedEventIsActive) {return;}
        this.activityStreamAudioStartedEventIsActive = true;
        ILTActivicyStream.AudioStartedEventV1();
    }

    private boolean activityStreamAudioStartedEventIsActive = false;
    private void logAudioPaused() {
        if (!this.activityStreamAudioStartedEventIsActive) {return;}
        this.activityStreamAudioStartedEventIsActive = false;
        ILTActivicyStream.AudioPausedEventV1();
    }

    private void logGoToLocationWithPageNumber(int pageNumber) {
        ILTActivicyStream.GoToLocationEventV1(pageNumber, "", "FixedBookLocation");
    }

    private void logAudioRateSet(float audioRate) {
        ILTActivicyStream.AudioRateSetEventV1(audioRate);
    }


    /**
     * Left and right arrows move the seekbar and turn one spread, Enter acts as right, Space opens
     * the menu and toggles play, and Escape, Back and Delete close the reader.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        debug_log("onKeyUp:keyCode = " + keyCode);
        if (bookView == null)  {
            return super.onKeyUp(keyCode, event);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mSeekbar.setSeekbarProgress(mSeekbar.getSeekbarProgress()-1);
                checkBookmark();
                turnPageAnimated(-1);
                return true;
            case KeyEvent.KEYCODE_SPACE:
                showMenu();
                showPlayPauseButton();
                playPauseButtonPressed();
                resetHideMenuRunnable();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_ENTER:
                mSeekbar.setSeekbarProgress(mSeekbar.getSeekbarProgress()+1);
                checkBookmark();
                turnPageAnimated(1);
                return true;
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DEL:
                closePressed();
                return true;
            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * In child mode with the close button shown, closing needs the unlock box, and media pauses
     * while it is up.
     */
    private void closePressed() {
        if (childModeEnabled && shouldShowChildModeCloseButton) {
            invalidateHideMenuRunnable();
            pauseAutoPlay();
            pauseMediaPlayer();
            playPauseButtonShowPlay();
            lockScreenPlayPauseButtonShowPlay();
            showUnlockBox();
        } else {
            close();
        }
    }

    /**
     * Ends the content session, cancels all main-handler timers, stops media, saves
     * picture-in-picture geometry and, if the sound button is usable, its setting, then finishes.
     */
    private void close() {
        logContentSessionEnded();
        showProgressBar();
        mainLooperHandler.removeCallbacksAndMessages(null);
        stopAudioPlayer();
        stopMediaPlayer();
        savePiPVideoSettings();
        if (audioButtonEnabled()) {
            ILTApplication.storeProfileAudioOffSetting(this, audioButtonIsOff());
        }
        finish();
    }

    /**
     * Closes only when the box reports a close request; the menu timer and autoplay resume either
     * way.
     */
    private void showUnlockBox() {
        UnlockBoxFragment unlockBoxFragment = new UnlockBoxFragment();
        unlockBoxFragment.setCallback(new UnlockBoxFragment.Callback() {
            @Override
            public void unlockPressed(UnlockBoxFragment unlockBoxFragment, boolean closeRequested) {
                if (closeRequested) { close();}
                resetHideMenuRunnable();
                unpauseAutoPlay();
            }
        });
        unlockBoxFragment.show(getSupportFragmentManager().beginTransaction(), UnlockBoxFragment.TAG);
    }

    /**
     * Restricted books are not kept: their cache and downloaded epub are deleted when the reader
     * is destroyed.
     */
    private void checkForAndCleanUpBookCacheIfNeeded() {
        if (!bookIsRestricted) {return;}
        Epub3Cache epub3Cache  = Epub3Cache.getInstance(this);
        epub3Cache.clearEpubCacheForBookUid(bookUid);
        Epub3DownloadManager epub3DownloadManager = Epub3DownloadManager.getInstance(this);
        epub3DownloadManager.deleteBookEpubForBookWithUid(bookUid);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Removes the pending state-loop tick. onStart restarts it while loading is unfinished,
     * together with the two repeating tasks.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mainLooperHandler.removeCallbacks(stateRunnable);
        stopAuthorizationRepeatingTask();
        stopUploadUsageLogsRepeatingTask();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Audio is stopped, not paused, so returning starts clips over; video is only paused.
        stopAudioPlayer();
        videoView.pause();
        hideMenu();
        hidePlayPauseButton();
        hideProgressBar();
        invalidateHideMenuRunnable();
    }

    /**
     * Cancels cache work and timers, releases players, removes restricted books and stores the
     * seekbar's spread as the last-read position, or 0 when past the final spread, so a finished
     * book reopens at the start.
     */
    @Override
    protected void onDestroy() {
        pageWebView = null;
        if (epub3Cache != null) {
            epub3Cache.cancelAllAndReset();
        }

        if (mainLooperHandler != null) {
            mainLooperHandler.removeCallbacksAndMessages(null);
        }
        releaseAudioPlayer();
        releaseVideoPlayer();
        checkForAndCleanUpBookCacheIfNeeded();
        if (bookView.getCurrentIndex() < pageProvider.getPageCount()) { // We only store position between 0 and total pages. If finished then 0.
            ILTApplication.storePreviousVisited(getBaseContext(), bookId, mSeekbar.getSeekbarProgress());
        } else {
            ILTApplication.storePreviousVisited(getBaseContext(), bookId, 0);
        }
        if (webViewList != null) {
            webViewList.clear();
        }
        if (smilAudioTextQueue != null) {
            smilAudioTextQueue.clear();
        }
        super.onDestroy();
    }

    private int bookPageNumberForUsageLogging(int pageIndex) {
        return pageIndex;
    }

    /**
     * Supplies page views to the curl view by spread index and reacts to its turn animations.
     */
    private class PageProvider implements CurlPageView.PageProvider {

        @Override
        public int getPageCount() {

            // Spreads are (pages - 1) / 2, since page 0 is the placeholder, e.g. 11 list entries
            // give 5 spreads.
            if (pageInfoList == null) { return 0;}
            if (pageInfoList.size() < 1) { return 0;}

            return (pageInfoList.size() -1)/2;
        }

        private View getViewForIndex(int index) {
            int pageIndex = index;
            Epub3PageInfo pageInfo = pageInfoList.get(index);
            int chapterIndex = pageInfo.chapterIndex;
            int pageNumber = pageInfo.chapterPageNumber;

            if (chapterIndex < 1) {
                return getEmptyView(pageIndex);
            }

            ILTWebView aWebView = getILTWebViewWithIndex(chapterIndex, pageNumber);
            if (aWebView.state < ILTWebView.STATE_COMPLETED) {
                return getEmptyView(pageIndex);
            }

            return aWebView;
        }

        @Override
        public void updatePage(CurlPage page, int width, int height, int index) {
            debug_log("updatePage:index:" + Integer.toString(index));

            // Spread i shows list entries 2i + 1 and 2i + 2, e.g. spread 0 shows pages 1 and 2;
            // right-to-left books swap front and back.
            int chapterIndex = index * 2 + 1;
            View frontView = getViewForIndex(chapterIndex);
            int pageIndex2 = chapterIndex + 1;
            View backView = getViewForIndex(pageIndex2);
            if (mSeekbar.bookIsRTL()) {
                page.setBackView(frontView);
                page.setFrontView(backView);
            } else {
                page.setFrontView(frontView);
                page.setBackView(backView);
            }
            checkBookmark();
        }

        /**
         * Spread index when an animation starts, used to tell a forward turn from a backward one
         * when it ends.
         */
        private int previousSpreadIndex = -1;
        @Override
        public void willAnimateFromPageWithIndex(int index) {
            stopMediaPlayer();
            hideMenuAndPlayPauseStopButtons();
            hideProgressBar();
            invalidateAutoPlayRunnable();
            hidePageCurlIndicator();
            previousSpreadIndex = index;
        }

        @Override
        public void didAnimateToPageWithIndex(int index) {
            if (index < previousSpreadIndex) {
                activityStreamPageTurnEventDirection = "backward";
            } else {
                activityStreamPageTurnEventDirection = "forward";
            }
            didChangeToSpread();
        }
    }
    /**
     * Only the first size change counts. A landscape view shows two pages, a portrait view one,
     * and the book is fitted and centred with margins given as fractions of the view.
     */
    private class SizeChangedObserver implements CurlPageView.SizeChangedObserver {
        private boolean sizeAlreadySet = false;
        @Override
        public void onSizeChanged(int w, int h){
            if (sizeAlreadySet) {
                return;
            }
            sizeAlreadySet = true;
            screenHeight = h;
            screenWidth = w;
            if (w > h) {
                bookView.setViewMode(2); // two pages
            } else {
                bookView.setViewMode(1); // one page
            }
            setScaledPageSizesBasedOnAvailableSize(w, h);
            double pageCurlXInset = ((float) w - scaledBookWidth) / w / 2;
            double pageCurlYInset = ((float) h - scaledBookHeight) / h/ 2;
            bookView.setMargins(pageCurlXInset, pageCurlYInset, pageCurlXInset, pageCurlYInset);
        }
    }


    /**
     * Each tick raises the progress, runs the current step and re-posts after 100 ms unless done;
     * a step returning false is retried next tick. The early returns on cache failure or error end
     * the loop without re-posting.
     */
    private final Runnable stateRunnable = new Runnable() {
        boolean done = false;

        @Override
        public void run() {
            if (progress < state) {
                progress = state;
            }
            progress+=0.1;
            showProgressBarWithProgress((int) progress, 100);
            switch (state) {
                case STATE_CHECK_AUTHORIZATION:
                    // Waits while a sign-in already in progress has not finished.
                    if (ILTOpenId.getInstance().isAuthorizing) { break; }
                    state = STATE_INITIALIZE_EPUB3CACHE;
                    break;
                case STATE_INITIALIZE_EPUB3CACHE:
                    if (!initializeEpub3Cache()) {
                        debug_log("Could not initializeEpub3Cache - exiting loop");
                        return;
                    }
                    state = STATE_CHECK_BOOK_CACHED_OR_DOWNLOADED;
                    break;
                case STATE_CHECK_BOOK_CACHED_OR_DOWNLOADED:
                    if (checkBookCachedOrDownloaded()) {
                        state = STATE_INITIALIZE_EPUB3CONTENT_AND_LOAD_FIRST_PAGE;
                    }
                    break;
                case STATE_INITIALIZE_EPUB3CONTENT_AND_LOAD_FIRST_PAGE:
                    if (initializeEpub3ContentAndLoadFirstPage()) {
                        state = STATE_SCALE_PAGE_SIZES_BASED_ON_FIRST_PAGE_SIZE;
                    }
                    break;
                case STATE_SCALE_PAGE_SIZES_BASED_ON_FIRST_PAGE_SIZE:
                    if (scaledPageSizesBasedOnFirstPageSize()) { state = STATE_CREATE_PAGEINFO_LIST; }
                    break;
                case STATE_CREATE_PAGEINFO_LIST:
                    if (createPageInfoList()) {
                        state = STATE_CACHE_INITIAL_PAGES;
                    }
                    break;
                case STATE_CACHE_INITIAL_PAGES:
                    if (cacheInitialPages()) { state = STATE_START_BOOKVIEW; }
                    break;
                case STATE_START_BOOKVIEW:
                    if (startBookView()) {
                        state = STATE_POPULATE_PAGEINFO_LIST;
                    }
                    break;
                case STATE_POPULATE_PAGEINFO_LIST:
                    if (populatePageInfoList()) {
                        state = STATE_LOAD_ALL_PAGES;
                    }
                    break;
                case STATE_LOAD_ALL_PAGES:
                    if (preCacheInitialPages()) { state = STATE_DONE; }
                    break;
                case STATE_DONE:
                    done = true;
                    break;
                case STATE_ERROR_ABORT:
                    presentMessageBox(getString(R.string.error_fault_in_book_title), getString(R.string.error_fault_in_book_message),
                            new MessageBoxFragment.Callback(){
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

    public boolean hasInternetConnection() {
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    /**
     * Shows a message fragment with the given callback; the plain callback used for missing videos
     * leaves the reader open.
     */
    private void presentMessageBox(String title, String message, MessageBoxFragment.Callback callback) {
        MessageBoxFragment messageBoxFragment = new MessageBoxFragment();
        messageBoxFragment.title = title;
        messageBoxFragment.message = message;
        messageBoxFragment.setCallback(callback);
        messageBoxFragment.show(getSupportFragmentManager().beginTransaction(), MessageBoxFragment.TAG);
    }

    private void presentDialogBox(String title, String message, DialogBoxFragment.Callback callback) {
        DialogBoxFragment dialogBoxFragment = new DialogBoxFragment();
        dialogBoxFragment.title = title;
        dialogBoxFragment.message = message;
        if (callback != null) {
            dialogBoxFragment.setCallback(callback);
        }
        dialogBoxFragment.show(getSupportFragmentManager().beginTransaction(), DialogBoxFragment.TAG);
    }

    private final Handler authorizationHandler = new Handler(Looper.getMainLooper());
    private final int authorizationRepeatingTaskDelayMillis = 300000; // every 300 seconds (5 minutes) - check authorization
    /**
     * Runs every 5 minutes while the activity is started. When offline with offline authorization
     * it only posts the next check.
     */
    private final Runnable authorizationRunnable = new Runnable() {
        @Override
        public void run() {
            debug_log("ReaderActivity:authorize");
            ILTOpenId openId = ILTOpenId.getInstance();
            if (openId == null) {return; }
            if (!openId.hasInternetConnection() && openId.isAuthorizedForOfflineUse()) { // we can proceed
                authorizationHandler.postDelayed(this, authorizationRepeatingTaskDelayMillis);
                return;
            }
            if (openId.shouldRefreshAuthentication()){
                openId.authorize(ReaderActivity.this);
            }
            if (authorizationHandler == null)  {return;}
            authorizationHandler.postDelayed(this, authorizationRepeatingTaskDelayMillis);
        }
    };

    private void startAuthorizationRepeatingTask() {
        if (authorizationHandler == null) {return;}
        authorizationHandler.post(authorizationRunnable);
    }

    private void stopAuthorizationRepeatingTask() {
        if (authorizationHandler == null) {return;}
        authorizationHandler.removeCallbacks(authorizationRunnable);
    }
    /**
     * Uploads usage logs and activity stream events every 60 seconds while started, the first
     * upload one minute after start.
     */
    private final Handler uploadUsageLogsHandler = new Handler(Looper.getMainLooper());
    private Runnable uploadUsageLogsRepeatingRunnable = new Runnable() {
        @Override
        public void run() {
            ILTUsageLogger.getInstance(ReaderActivity.this).uploadLogsToServer();
            ILTActivicyStream.getInstance().uploadEventsToServer();
            if (uploadUsageLogsHandler == null)  {return;}
            uploadUsageLogsHandler.postDelayed(this, 60000);
        }
    };

    private void startUploadUsageLogsRepeatingTask() {
        if (uploadUsageLogsHandler == null) {return;}
        uploadUsageLogsHandler.postDelayed(uploadUsageLogsRepeatingRunnable, 60000);
    }

    private void stopUploadUsageLogsRepeatingTask() {
        if (uploadUsageLogsHandler == null) {return;}
        uploadUsageLogsHandler.removeCallbacks(uploadUsageLogsRepeatingRunnable);
    }

    /**
     * When focus returns after dialogs or system overlays, the immersive flags are applied again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if ((bookView != null) && (hasFocus)) {
            //send call to system on gain focus
            bookView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    private final int logLanguageAndBookIdToFlurryDelayMillis = 5000;
    public void loadWebViewsUpToIndex(int chapterIndex) {

    }

    public void removeBookmarks() {
        mSeekbar.removeAllBookmarks(bookId);
    }

    /**
     * Logs at debug level, tagged with the simple class name.
     */
    private void debug_log(String message){
        Log.d(this.getClass().getSimpleName(), message);
    }
}
