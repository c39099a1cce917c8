/*
 * Downloads an EPUB 3 book file by file into a per-book folder under the app cache and reports
 * progress through a callback on the main thread. One shared instance, prepared by initWithBookId,
 * holds the parsed manifest, spine, pending-download list and page counters for a single book.
 * downloadAndCacheBook drives the work and is re-posted to the main looper after each file
 * settles. It fetches container.xml, then each root file, then the table of contents and each
 * spine page with the stylesheets, images, scripts and SMIL audio those files refer to. OkHttp
 * handlers stream bodies to disk on background threads and hand control back to the main thread.
 * Other helpers check cache completeness, fetch single video files, and store thumbnails and
 * serialized page data.
 */
package se.calbedex.polyglutt.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.models.Epub3PageInfo;

/**
 * Every per-book field is reset by initWithBookId. Because these fields exist once on the shared
 * instance, starting a second book overwrites the state of the first.
 */
public class Epub3Cache {
    /**
     * Base API URL, overwritten from the selected service on every getInstance call. Only
     * getDownloadBookResourceRequestForPath reads it, and that method appends
     * "books/<id>/resources/<path>" directly, with no separator added.
     */
    private static String kEndpoint;

    /**
     * Refreshed on every getInstance call. When it is non-null and the service uses the resources
     * URL manager, requests are looked up by book UID instead of by book id.
     */
    private String contentRegistryEndpoint;

    /**
     * volatile so that, under the double-checked locking in getInstance, other threads see a fully
     * built instance with its httpClient already set.
     */
    private static volatile Epub3Cache sharedInstance;

    /**
     * When true, assertOnMainThread throws on any other thread; with false those checks do
     * nothing.
     */
    private static final boolean DEBUG_THREADS = false;
    /**
     * Copied once from ILTAPI in the constructor and sent as the User-Agent header on every
     * request built here.
     */
    private String userAgentString;
    /**
     * Set by initWithBookId from the book metadata. A Frog book downloads every uncached manifest
     * file in one batch, and gets empty placeholder files for resources that answer 403 or 404.
     */
    private boolean isFrog;

    /**
     * Listener with empty default methods, so callers override only the events they need.
     * downloadComplete is used only by the video download path. Events posted here go through the
     * main-looper handler. downloadAndCacheBook and parseEpubRootFile also call failedWithError
     * directly on whatever thread runs them.
     */
    public static class Callback {
        // runs on UI thread
        public void downloadComplete(Epub3Cache epub3Cache) {}
        /**
         * Fired after each resource of the main book download is written to disk, before parseFile
         * scans it for further references.
         */
        public void downloadFileComplete(Epub3Cache epub3Cache) {}
        /**
         * Fired by downloadAndCacheBook on every pass after the first that finds nothing in
         * flight, which is once per finished page.
         */
        public void downloadPageComplete(Epub3Cache epub3Cache) {}
        /**
         * Fired in cover-only mode once the main-language cover exists on disk.
         */
        public void downloadPageCoverComplete(Epub3Cache epub3Cache) {}
        public void failedWithError(Epub3Cache epub3Cache, String errorString) {}
    }

    /**
     * Single listener for the book download. downloadAndCacheVideoFile takes its own callback and
     * does not use this one.
     */
    private Callback callback;

    /**
     * Goes into the fallback resource URL and into the id-keyed resources URL lookup.
     */
    public int bookId;
    /**
     * Names the book's cache folder and its .epub file; when it is null both use "unknown". The
     * UID-keyed request builder returns null without it.
     */
    public String bookUid;
    /**
     * Manifest ids in reading order, as built by spineOfDocument. Index 0 always holds the spine's
     * toc attribute, or an empty string, so the spine index equals the page index and page 0 is
     * the toc item.
     */
    private List<String> spine;

    /**
     * Audio for this language sits at the path the SMIL names; other languages live in a
     * subfolder. It is also the fallback key for rootfiles without rendition:language, and it
     * picks which cover ends cover-only mode.
     */
    public String mainLanguage;
    /**
     * When non-empty, SMIL audio references are expanded per language by the two-argument
     * referredFilesInSmilWithPath.
     */
    public List<String> bookAudioLanguages;
    public List<String> bookVideoLanguages;

    /**
     * Frog books only. It is set once the whole-manifest batch has been started, or by
     * isBookCached once that batch is confirmed on disk, so downloadAndCacheBook starts the batch
     * at most once per initWithBookId.
     */
    public boolean referredFilesInManifestDownloadingOrDownloaded = false;

    /**
     * Set by downloadAndCacheBookCover. It makes parseEpubRootFile record only the cover path and
     * makes downloadAndCacheBook fetch only covers. It is cleared once the main-language cover is
     * on disk.
     */
    private boolean justDownloadCover;
    /**
     * Cover path per rootfile language, relative to the book folder. A value is null when the root
     * file names no cover.
     */
    public Map<String, String> bookCoverPathMap;

    /**
     * Equal to spine.size(), so it counts the toc entry at index 0 as a page.
     */
    public int bookPages;
    /**
     * Starts at -1 and rises by one on each driver pass that finds nothing in flight with a parsed
     * spine. Example: the first such pass makes it 0 and queues the toc plus page 1. When those
     * finish, the next pass makes it 1, fires downloadPageComplete and queues page 2.
     */
    public int bookPagesReady;

    /**
     * Paths whose download has been requested or whose parse is pending. downloadAndCacheBook
     * returns at once while this is non-empty, so a page and everything it refers to finish before
     * the next page starts. Entries are removed on the main thread after parse, failure or error.
     */
    private LinkedList<String> filelist;

    /**
     * Set once in getInstance. Its dispatcher caps calls at 10 in total and 5 per host, and extra
     * enqueued calls wait.
     */
    private OkHttpClient httpClient;

    /**
     * Every hand-off from OkHttp threads and every rescheduled driver pass goes through this
     * handler. cancelAllAndReset empties its whole queue.
     */
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());

    /**
     * Container-relative path of the last root file that parsed with a non-empty manifest and
     * spine. Its folder is the base for resolving manifest hrefs. While it is null, the page and
     * toc helpers return empty lists.
     */
    private String rootfilePath;
    /**
     * Maps a manifest item id to a map with the keys href, media-type and media-overlay. Values
     * are null when the attribute is absent.
     */
    private Map<String, Map<String, String>> manifest;

    /**
     * Created by getXMLDocumentBuilder on first use and reused for every later parse.
     */
    private DocumentBuilder xmlDocumentBuilder = null;

    /**
     * getInstance replaces it whenever a different non-null context is passed.
     */
    private Context context;

    /**
     * Set by cancelAllAndReset and cleared only by initWithBookId. Download steps and the success
     * handlers check it, so a late response writes nothing to disk.
     */
    private boolean cancelled = false;

    private Epub3Cache(Context context) {
        // Rejects construction once the shared instance exists; getInstance is the only path that
        // builds one.
        if (sharedInstance != null) {
            throw new RuntimeException("Epub3Cache: use getInstance() method to get the singleton instance of this class");
        }
        this.context = context;

        // The user agent is read once here, so later changes in ILTAPI do not reach requests made
        // by this instance.
        userAgentString = ILTAPI.getInstance().userAgentString;
    }

    /**
     * On the first call it creates the shared instance. On every call it refreshes the context and
     * both endpoints from ILTApplication.selectedService, and it throws if no service is selected.
     * The refresh also runs when the instance already exists, so switching services between calls
     * changes where later requests go.
     */
    public static Epub3Cache getInstance(Context context) {
        if (sharedInstance == null) {
            // Check for the sharedInstance twice (double locking) because another thread
            // might get past the first check while the current thread is inside the synchronized block:
            synchronized (Epub3Cache.class) {
                if (sharedInstance == null) {
                    // The client is attached before the instance is published below, so no thread
                    // can see a shared instance whose httpClient is still null.
                    Epub3Cache instance = new Epub3Cache(context);

                    Dispatcher dispatcher = new Dispatcher();
                    // At most 10 concurrent calls in total and 5 to any single host. Further
                    // enqueued downloads wait in the dispatcher.
                    dispatcher.setMaxRequests(10);
                    dispatcher.setMaxRequestsPerHost(5);
                    // 60-second connect, read and write timeouts. A timeout reaches the onFailure
                    // handlers as an IOException.
                    instance.httpClient = new OkHttpClient.Builder()
                            .dispatcher(dispatcher)
                            .connectTimeout(60, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .build();
                    // Assigning the volatile field last publishes the fully configured instance.
                    sharedInstance = instance;
                } // end if (sharedInstance == null) inside
            } // end synchronized (Epub3Cache.class) block
        } // end if (sharedInstance == null) outside
        // if we have been de-serialized or previous instance context have exited and another one set ...
        if ((context != null) && (sharedInstance.context != context)) {
            // Keeps the newest context so cache paths and asset access follow the caller that is
            // currently active.
            sharedInstance.context = context;
        }
        // This check comes after creation, so the instance can exist even when the call throws.
        if (ILTApplication.selectedService == null) throw new RuntimeException("Epub3Cache called without service selected");
        kEndpoint = ILTApplication.selectedService.endpoint;
        sharedInstance.contentRegistryEndpoint = ILTApplication.selectedService.contentRegistryEndpoint;
        return sharedInstance;
    } // end method getInstance

    // Make singleton from serialize and deserialize operation.
    protected Epub3Cache readResolve() {
        // check that instance is not null
        if (sharedInstance != null) {
            throw new RuntimeException("Epub3Cache: cannot be created through serialization");
        }
        return sharedInstance;
    } // end method readResolve

    // Callback

    public void setCallback(Callback callback) {
        this.callback = callback;
    } // end method setCallback

    private boolean callbackSet() {
        // The UI-side helpers use this check to skip reporting when no listener is set.
        return (callback != null);
    } // end method callbackSet

    private void runOnUiThread(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs on a later loop turn and
        // never inline.
        mainLooperHandler.post(runnable);
    } // end method runOnUiThread

    private void callbackOnUIThreadFailedWithError(final String errorString) {
        // Nothing is posted when no callback is set. The callback field is read when the runnable
        // runs, not when it is posted.
        if (!callbackSet()) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.failedWithError(Epub3Cache.this, errorString);
            }
        });
    } // end method callbackOnUIThreadFailedWithError

    // public

    public File getCacheRootDir() {
        // The epubCache folder under the app's cache directory; every book folder and .epub file
        // sits directly inside it.
        return new File(context.getCacheDir(), "epubCache");
    } // end method getCacheRootDir

    public void setupAndCleanupEpubCacheFolder() {
        File epubCacheFolder = getCacheRootDir();
        // mkdirs returns false when the folder already exists, so the nested check logs only when
        // the folder really could not be made.
        if (!epubCacheFolder.mkdirs()) {
            if (!epubCacheFolder.exists() || !epubCacheFolder.isDirectory()) {
                // Oops
                debug_log("Could not create epubCacheFolder");
            }
        }
    } // end method setupAndCleanupEpubCacheFolder

    public File getBookEpub3File() {
        String epub3FileName;
        if (bookUid == null) {
            epub3FileName = "unknown.epub";
        } else {
            epub3FileName = bookUid + ".epub";
        }
        // Built from bookUid alone; only cacheBookThumbnail consults it in this class.
        return new File(getCacheRootDir(), epub3FileName);
    } // end method getBookEpub3File

    public File getBookRootFile() {
        String bookPath;
        if (bookUid == null) {
            bookPath = "unknown";
        } else {
            bookPath = bookUid;
        }
        // Each book's resources, thumbnails and bookdata live under this folder, keyed by bookUid.
        return new File(getCacheRootDir(), bookPath);
    } // end method getBookRootFile

    public String getEpub3RootFilePath() {
        // Returns an empty string instead of null before any root file has been parsed.
        return (rootfilePath == null ? "" : rootfilePath);
    } // end method getEpub3RootFilePath

    public void cancelAllAndReset() {
        // Drops every pending main-looper message, including a scheduled driver pass and posted
        // callbacks. HTTP calls already in flight keep running, but their success handlers see the
        // flag and skip the disk write. Per-book state stays as it is until the next
        // initWithBookId.
        cancelled = true;
        mainLooperHandler.removeCallbacksAndMessages(null);
    } // end method cancelAllAndReset

    /**
     * Resets all per-book state for a new download and creates the _thumbnails and _bookdata
     * folders. bookUid is neither set nor cleared here, so those folders are created under
     * whatever bookUid holds when this runs. Frog format comes from the book metadata; it stays
     * false when the metadata is missing.
     */
    public Epub3Cache initWithBookId(int bookId, String mainLanguage, List<String> audioLanguages, List<String> videoLanguages) {
        this.bookId = bookId;
        this.bookAudioLanguages = audioLanguages;
        this.bookVideoLanguages = videoLanguages;

        this.bookPages = 0;
        // -1 so that the first driver pass with a parsed spine brings it to 0.
        this.bookPagesReady = -1;
        this.mainLanguage = mainLanguage;

        this.bookCoverPathMap = new HashMap<>();

        this.rootfilePath = null;
        this.manifest = new HashMap<>();
        this.spine = new ArrayList<>();
        this.justDownloadCover = false;
        this.filelist = new LinkedList<>();
        // Restarts the 30000-pass limit enforced in downloadAndCacheBook.
        this.loopCounter = 0;

        // Cleared last among the resets, so a book started after a cancel downloads normally.
        this.cancelled = false;

        setupBookThumbnailFolder();
        setupBookDataFolder();

        BookMetaData bmd = ILTAPI.getInstance().getBookWithId(bookId);
        isFrog = false;
        referredFilesInManifestDownloadingOrDownloaded = false;
        if (bmd != null) {
            if (bmd.bookFormatIsFrog()) {
                isFrog = true;
            }
        }

        return this;
    } // end method initWithBookId

    public Epub3Cache initWithBookId(int bookId) {
        // With null languages there is no per-language audio expansion, and rootfiles without
        // rendition:language fall back to the service's default audio language.
        return initWithBookId(bookId, null, null, null);
    } // end method initWithBookId

    public boolean hasCachedContent() {
        // only one depth of search
        File epub3Folder = getCacheRootDir();
        // Looks only one level deep. Any subfolder, meaning any book folder, counts as cached
        // content, while loose .epub files do not. A missing cache root makes listFiles return
        // null and the method return false.
        File[] files = epub3Folder.listFiles();
        if (files == null) return false;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                return true;
            }
        }
        return false;
    } // end method hasCachedContent

    private void deleteFilesRecursive(File fileOrDirectory) {
        // Depth-first: children are deleted before their folder because File.delete fails on a
        // non-empty directory. Failures are not reported.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteFilesRecursive(child);
        fileOrDirectory.delete();
    } // end method deleteFilesRecursive

    public void clearEpubCache() {
        // Empties the cache root but keeps the folder itself.
        File epub3Folder = getCacheRootDir();
        File[] files = epub3Folder.listFiles();
        for (File file : files) {
            deleteFilesRecursive(file);
        }
    } // end method clearEpubCache

    public void clearEpubCacheForBookUid(String deleteBookUid) {
        if (deleteBookUid == null) return;
        // Removes that book's folder only; its <uid>.epub file in the cache root stays.
        File deleteBookRootFile = new File(getCacheRootDir(), deleteBookUid);
        deleteFilesRecursive(deleteBookRootFile);
    } // end method clearEpubCacheForBookUid


    // Private methods

    private void createFolderStructureIfNeededForFile(File file) {
        // Creates only the missing parent directories. The file itself is created later by
        // whatever writes it. Returns early when the file or its parent already exists, or when
        // there is no parent.
        if (file == null) return;

        // side-note File.exists() returns true if normal file or directory
        if (file.exists()) return;

        if (file.isDirectory()) return;

        File folder = file.getParentFile(); // folder or null if :/foobar
        if (folder == null) return;

        if (folder.exists()) return;

        folder.mkdirs();
    } // end method createFolderStructureIfNeededForFile

    /**
     * Resolves a path against the book folder and throws IOException when the canonical result
     * lies outside it. For example, "a/../../x" leaves the folder and is rejected. The trailing
     * separator on the root keeps a sibling folder such as "<uid>2" from passing the prefix test.
     */
    private File bookFileForPath(String path) throws IOException {
        File bookRootFile = getBookRootFile();
        File file = new File(bookRootFile, path);
        String rootPath = bookRootFile.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(rootPath)) {
            throw new IOException("Path is outside book folder: " + path);
        }
        return file;
    } // end method bookFileForPath

    /**
     * UID-keyed request: the path is added as path segments to the resources URL held by the
     * manager. Without a UID or a stored URL it returns null, and the caller then falls back to
     * the API URL.
     */
    private Request getContentRegistryResourcesUrlManagerRequestForPath(String path) {
        if (bookUid == null) {
            return null;
        }
        String resourcesUrl = ILTResourcesUrlManager.getInstance(context).getResourcesUrlForBookWithUid(bookUid);
        if ((resourcesUrl == null) || (resourcesUrl.length() == 0)) {
            debug_log("getContentRegistryResourcesUrlManagerRequestForPath:resourcesUrl is empty or null");
            return null;
        }
        HttpUrl.Builder urlBuilder = HttpUrl.parse(resourcesUrl).newBuilder();
        urlBuilder.addPathSegments(path);
        HttpUrl url = urlBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgentString)
                .build();
        return request;
    }


    /**
     * Id-keyed request: the stored URL must contain exactly one "?", and the path is spliced
     * between its path and its query. Example: a stored URL "B/?Q" with the path "EPUB/a+b.xhtml"
     * gives "B/EPUB/a%2Bb.xhtml?Q". Any other shape returns null, so the caller falls back.
     */
    private Request getDownloadBookResourceWithResourcesUrlManagerRequestForPath(String path) {
        String resourcesUrl = ILTResourcesUrlManager.getInstance(context).getResourcesUrlForBookWithId(bookId);
        if ((resourcesUrl == null) || (resourcesUrl.length() == 0)) {
            debug_log("getDownloadBookResourceWithResourcesUrlManagerRequestForPath:resourcesUrl is empty or null");
            return null;
        }
        // insert path between the url path and its query
        String[] parts = resourcesUrl.split("\\?");
        if (parts.length != 2) {
            debug_log("getDownloadBookResourceWithResourcesUrlManagerRequestForPath:resourcesUrl looks wrong:" + resourcesUrl);
            return null;
        }
        String resourcePath = parts[0];
        String resourceQueryParam = parts[1];
        resourcePath = resourcePath + path.replace("+", "%2B") + "?" + resourceQueryParam;

        Request request = new Request.Builder()
                .url(resourcePath)
                .header("User-Agent", userAgentString)
                .build();
        return request;
    }


    /**
     * Fallback request against the API endpoint, authorised with the current OpenID access token
     * as a Bearer header.
     */
    private Request getDownloadBookResourceRequestForPath(String path) {
        // /books/:id/resources/:resourcePath
        path = path.replace("+", "%2B");
        String urlPath = kEndpoint + "books/" + Integer.toString(bookId) + "/resources/" + path;
        String accessToken = ILTOpenId.getInstance().getAccessToken();
        String authHeader = "Bearer " + accessToken;
        // no error check here

        Request request = new Request.Builder()
                .url(urlPath)
                .addHeader("Authorization", authHeader)
                .addHeader("Content-Type","application/json")
                .header("User-Agent", userAgentString)
                .build();
        return request;
    }


    /**
     * Builds the request with the UID-keyed builder when a content registry endpoint is set,
     * otherwise the id-keyed one, and each only if the service uses the resources URL manager.
     * When neither yields a request it uses the API URL. Handlers run on an OkHttp thread. A
     * success streams the body to the book folder and posts parseFile. Any failure posts removal
     * from filelist plus a rescheduled driver, so the driver is not left waiting on that path.
     */
    private void downloadBookResourceWithPath(String path) {
        // No request is made after cancellation.
        if (cancelled) return;

        boolean useIltResourceUrlManager = (ILTApplication.selectedService != null ? ILTApplication.selectedService.useILTResourcesUrlManager : false);

        Request nonNullRequest = null;
        if (useIltResourceUrlManager) {
            if (contentRegistryEndpoint != null) {
                nonNullRequest = getContentRegistryResourcesUrlManagerRequestForPath(path);
            } else {
                nonNullRequest = getDownloadBookResourceWithResourcesUrlManagerRequestForPath(path);
            }
        }

        if (nonNullRequest == null) {
            // Our endpoint for the request did not include a resourcesUrl manager or something went wrong
            // let's try with last straw
            nonNullRequest = getDownloadBookResourceRequestForPath(path);
        }

        httpClient.newCall(nonNullRequest).enqueue(new okhttp3.Callback() {

            @Override public void onResponse(Call call, final Response response) throws IOException {
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful())
                    {
                        // bomb
                        {
                            // Only the error report needs a callback. The path is always removed
                            // from filelist and the next pass is scheduled.
                            runOnUiThread(() -> {
                                String errorString = "downloadBookResourceWithPath:error in response:"+response;
                                if (callbackSet()) callback.failedWithError(Epub3Cache.this, errorString);

                                filelist.remove(path);
                                // Only 403 and 404 get the placeholder treatment. For Frog books
                                // an empty file is left at the path, so existence checks such as
                                // isBookFileCached and isBookManifestReferredFilesCached then
                                // count it as present. Other codes leave nothing on disk.
                                if ((response.code() == HttpURLConnection.HTTP_FORBIDDEN) || (response.code() == HttpURLConnection.HTTP_NOT_FOUND)) {
                                    // Some book file of Frog books are not available for the book.
                                    // So just create missing file in bookRoot to avoid infinite loop.
                                    if (isFrog) {
                                        // bookFileForPath keeps the placeholder inside the book
                                        // folder; any error creating it is ignored.
                                        try {
                                            File frogExtFile = bookFileForPath(path);
                                            createFolderStructureIfNeededForFile(frogExtFile);
                                            frogExtFile.createNewFile();
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                                // Runs after the path has left filelist, so the next pass is not
                                // blocked by it.
                                mainLooperDelayedDownloadAndCacheBook();
                            } );
                        }
                    } else {

                        // A success that arrives after cancellation writes nothing and schedules
                        // nothing.
                        if (cancelled) return;

                        // Book file download is now done but let's save it in cache and let
                        // UI get the content:
                        try {
                            // An escaping path throws here and takes the same error route as a
                            // failed write below.
                            File fileObject = bookFileForPath(path);

                            // Seems better to create the file so if somethings crashes now we an
                            // notice that something went wrong, which should not matter as better to
                            // download things again than it does to crash continuously:
                            createFolderStructureIfNeededForFile(fileObject);

                            // The body is streamed to disk, not held in memory. A failure part way
                            // through removes the partial file, since later checks take any
                            // existing file as cached.
                            try (BufferedSink sink = Okio.buffer(Okio.sink(fileObject))) {
                                sink.writeAll(response.body().source());
                            } catch (Exception writeEx) {
                                fileObject.delete();
                                // Rethrown after the partial file is removed, so the outer catch
                                // reports the error and unblocks the driver.
                                throw writeEx;
                            }
                        } catch (Exception ex) {
                            debug_log(ex.getMessage());
                            // The error is posted to the listener, and then the path is dropped
                            // and the driver rescheduled, the same handling as a failed response.
                            callbackOnUIThreadFailedWithError(ex.getMessage());
                            runOnUiThread(() -> {
                                filelist.remove(path);
                                mainLooperDelayedDownloadAndCacheBook();
                            });
                            return;
                        }

                        // Back on the main thread the listener hears about the file first, and
                        // then parseFile queues its references, removes the path and reschedules.
                        runOnUiThread(() -> {
                            if (callbackSet()) {
                                callback.downloadFileComplete(Epub3Cache.this);
                            }
                            parseFile(path);
                        });
                    }
                    response.close();
                }
            }


            // Network-level failures, such as a timeout or no connection, are reported with the
            // request URL. Handling then matches a failed response, except that no Frog
            // placeholder is written.
            @Override public void onFailure(Call call, final IOException e) {
                // bomb
                String errorString = call.request().url().toString()+" - "+e.getMessage();
                debug_log(e.getMessage());
                callbackOnUIThreadFailedWithError(errorString);
                runOnUiThread(() -> {
                    filelist.remove(path);
                    mainLooperDelayedDownloadAndCacheBook();
                });
            } // end method onFailure

        } ); // end anonymous class Okhttp3 Callback

    } // end method downloadBookResourceWithPath



    /**
     * Uses the same request choice and disk write as downloadBookResourceWithPath, but reports
     * only to the passed callback: downloadComplete on success and failedWithError otherwise. It
     * never touches filelist or the driver, so it can run alongside a book download. Every posted
     * report checks cancelled first.
     */
    private void downloadBookVideoResourceWithPath(String path, final Callback callback) {
        if (cancelled) return;

        boolean useIltResourceUrlManager = (ILTApplication.selectedService != null ? ILTApplication.selectedService.useILTResourcesUrlManager : false);

        Request nonNullRequest = null;
        if (useIltResourceUrlManager) {
            if (contentRegistryEndpoint != null) {
                nonNullRequest = getContentRegistryResourcesUrlManagerRequestForPath(path);
            } else {
                nonNullRequest = getDownloadBookResourceWithResourcesUrlManagerRequestForPath(path);
            }
        }

        if (nonNullRequest == null) {
            // Our endpoint for the request did not include a resourcesUrl manager or something went wrong
            // let's try with last straw
            nonNullRequest = getDownloadBookResourceRequestForPath(path);
        }

        httpClient.newCall(nonNullRequest).enqueue(new okhttp3.Callback() {

            @Override public void onResponse(Call call, final Response response) throws IOException {
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful())
                    {
                        // bomb
                        String errorString = "downloadBookVideoResourceWithPath:error in response:"+response;
                        // A non-success response is logged and reported to the passed callback.
                        debug_log(errorString);
                        runOnUiThread(() -> {
                            // Checked on the main thread, so a report that arrives after
                            // cancelAllAndReset is dropped.
                            if (cancelled) return;
                            callback.failedWithError(Epub3Cache.this, errorString);
                        });
                    } else {

                        if (cancelled) return;

                        // Book file download is now done but let's save it in cache and let
                        // UI get the content:
                        try {
                            File fileObject = bookFileForPath(path);

                            // Seems better to create the file so if somethings crashes now we an
                            // notice that something went wrong, which should not matter as better to
                            // download things again than it does to crash continuously:
                            createFolderStructureIfNeededForFile(fileObject);

                            try (BufferedSink sink = Okio.buffer(Okio.sink(fileObject))) {
                                sink.writeAll(response.body().source());
                            } catch (Exception writeEx) {
                                fileObject.delete();
                                throw writeEx;
                            }
                        } catch (Exception ex) {
                            debug_log(ex.getMessage());
                            runOnUiThread(() -> {
                                if (cancelled) return;
                                callback.failedWithError(Epub3Cache.this, ex.getMessage());
                            });
                            return;
                        }

                        // Logged only after the body is fully on disk, so downloadComplete never
                        // sees a partial file.
                        debug_log("downloadBookVideoResourceWithPath:"+bookId+":"+path);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Check if we are still valid
                                if (cancelled) return;

                                // We should now be able to get movie for viewController and start it:
                                callback.downloadComplete(Epub3Cache.this);
                            }
                        });
                    }
                    response.close();
                }
            }


            @Override public void onFailure(Call call, final IOException e) {
                // bomb
                String errorString = e.getMessage();
                debug_log(errorString);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) return;
                        callback.failedWithError(Epub3Cache.this, e.getMessage());
                    }
                });
            } // end method onFailure

        } ); // end anonymous class Okhttp3 Callback

    } // end method downloadBookVideoResourceWithPath



    /**
     * Scans the cached file for references, choosing the scanner by extension exactly as parseFile
     * does. Any other extension has no references and counts as complete. Combined with
     * isBookFileCached this recurses through the reference graph, for example page xhtml, then its
     * stylesheet, then a font it names.
     */
    private boolean areBookFileReferredFilesCached(String path) {
        if (path == null) return true;   // Shouldn't happen code: hopefully parseEPubRootFile returned error at first rootfilelist check

        List<String> fileList = null;

        // The switch compares case-sensitively, so an extension such as "XHTML" falls through with
        // no references.
        String fileExtension = FilenameUtils.getExtension(path);
        switch(fileExtension) {
            case "smil":
                if (bookAudioLanguages != null && bookAudioLanguages.size() > 0) {
                    fileList = referredFilesInSmilWithPath(path, bookAudioLanguages);
                } else {
                    fileList = referredFilesInSmilWithPath(path);
                }
                break;
            case "css":
                fileList = referredFilesInCSSWithPath(path);
                break;
            case "html":
            case "xhtml":
                fileList = referredFilesInXHtmlWithPath(path);
                break;
        } // end switch

        if (fileList == null) return true;
        if (fileList.size() == 0) return true;

        return isBookFilelistCached(fileList);
    } // end method areBookFileReferredFilesCached


    /**
     * A null path counts as cached. Otherwise the file must exist and, recursively, every file it
     * refers to must be cached as well.
     */
    private boolean isBookFileCached(String path) {
        if (path == null) return true;

        File bookRootFile = getBookRootFile();
        File testFile = new File(bookRootFile,  path);

        if (!testFile.exists()) return false;

        return areBookFileReferredFilesCached(path);
    }


    /**
     * A null or empty list counts as cached; the loop stops at the first path that is not.
     */
    private boolean isBookFilelistCached(List<String> fileList) {
        // TODO too rigorous, try with string to file comparisons instead ?
        // if all the filelist items exists as files, then we should be OK but then css and xhtml things aren't considered
        if (fileList == null) return true;
        if (fileList.size() == 0) return true;

        for (String path : fileList) {
            if (!isBookFileCached(path)) return false;
        }
        return true;
    } // end method isBookFilelistCached



    /**
     * Logging-only counterpart of areBookFileReferredFilesCached. It walks the whole reference
     * tree instead of stopping at the first miss. Unlike that method it always scans SMIL without
     * the per-language audio expansion.
     */
    private void checkBookFileReferredFilesCached(String path) {
        if (path == null) return;

        List<String> fileList = null;

        String fileExtension = FilenameUtils.getExtension(path);
        switch(fileExtension) {
            case "smil":
                fileList = referredFilesInSmilWithPath(path);
                break;
            case "css":
                fileList = referredFilesInCSSWithPath(path);
                break;
            case "html":
            case "xhtml":
                fileList = referredFilesInXHtmlWithPath(path);
                break;
        } // end switch

        if (fileList == null) return;
        if (fileList.size() == 0) return;

        checkBookFilelistCached(fileList);
    } // end method checkBookFileReferredFilesCached


    private void checkBookFileCached(String path) {
        if (path == null) return;
        File bookRootFile = getBookRootFile();
        File testFile = new File(bookRootFile,  path);
        // A missing file is only logged. The walk still tries its references, and the scanners
        // then return empty lists because the file cannot be opened.
        if (!testFile.exists()) debug_log("checkBookFilelistCached:NotCached:" + path);
        checkBookFileReferredFilesCached(path);
    } // end method checkBookFileCached

    private void checkBookFilelistCached(List<String> fileList) {
        if (fileList == null) return;
        if (fileList.size() == 0) return;

        for (String path : fileList) {
            checkBookFileCached(path);
        }
    } // end method checkBookFilelistCached



    private boolean isBookPageCached(int pageIndex) {
        // A page is its xhtml file plus its media-overlay SMIL, each with everything those files
        // refer to.
        List<String> fileList = referredFilesInBookForPage(pageIndex);
        return isBookFilelistCached(fileList);
    } // end method isBookPageCached


    public boolean isVideoFileCached(String path) {
        // Checks existence only. Video files are never scanned for references, and a null path
        // counts as not cached, unlike isBookFileCached.
        if (path == null) return false;
        File bookRootFile = getBookRootFile();
        File testFile = new File(bookRootFile, path);
        return testFile.exists();
    } // end method isVideoFileCached

    private boolean isBookManifestReferredFilesCached() {
        // referredFilesInManifest already leaves out cached entries, and every entry it keeps
        // fails isBookFileCached, so this is true exactly when that list is empty.
        return isBookFilelistCached(referredFilesInManifest());
    } // end method isBookManifestReferredFilesCached


    private void checkBookManifestReferredFilesCached() {
        // Because the manifest list holds only uncached entries, this logs the missing files and
        // whatever their scans turn up.
        checkBookFilelistCached(referredFilesInManifest());
    } // end method checkBookManifestReferredFilesCached

    private boolean isBookRootFileReferredFilesCached() {
        // Covers the toc file found by referredFilesInRootFile, and its references.
        return isBookFilelistCached(referredFilesInRootFile());
    } // end method isBookRootFileReferredFilesCached

    /**
     * Re-reads container.xml and every root file from disk. That overwrites manifest, spine,
     * bookPages and rootfilePath, or fills bookCoverPathMap in cover-only mode. It then checks the
     * Frog manifest batch, the toc and every page. A root file that exists but yields no spine or
     * manifest still passes parseEpubRootFile, so the emptiness checks below catch it.
     */
    public boolean isBookCached() {
        Map<String, String> rootfiles = referredFilesInEpubContainerFile();
        if (rootfiles == null) return false;
        if (rootfiles.size() == 0) return false;
        for (String language : rootfiles.keySet()) {
            String rootfilePath = rootfiles.get(language);
            if (!parseEpubRootFile(rootfilePath, language)) return false;
        }
        if (spine == null) return false;
        if (spine.size() == 0) return false;
        if (manifest == null) return false;
        if (manifest.size() == 0) return false;

        if (isFrog) {
            if (!isBookManifestReferredFilesCached()) return false;
            // Setting the flag here stops downloadAndCacheBook from starting a manifest batch for
            // a book already known to be complete.
            referredFilesInManifestDownloadingOrDownloaded = true;
        }

        if (!isBookRootFileReferredFilesCached()) return false;

        // i runs up to bookPages inclusive. The last index gets an empty list from
        // referredFilesInBookForPage, which counts as cached.
        for (int i = 0; i <= bookPages; i++) {
            if (!isBookPageCached(i)) return false;
        }
        return true;
    } // end method isBookCached

    /**
     * Driver passes since initWithBookId, including passes that return early while files are in
     * flight.
     */
    private int loopCounter;

    /**
     * One fixed Runnable, so removeCallbacks can find and drop a pending pass before another is
     * posted.
     */
    private Runnable downloadAndCacheBookRunnable = new Runnable() {
        @Override
        public void run() {
            if (cancelled) return;
            downloadAndCacheBook();
        }
    }; // end anonymous class Runnable downloadAndCacheBook


    /**
     * Debounces the driver: any pending pass is removed before a new one is posted. Many files
     * finishing within 100 ms therefore trigger a single pass.
     */
    private void mainLooperDelayedDownloadAndCacheBook() {
        if ((mainLooperHandler == null)) return; // TODO check this, probably unnecessary but feels like it could crash
        mainLooperHandler.removeCallbacks(downloadAndCacheBookRunnable);
        // delay 100 ms: very short
        mainLooperHandler.postDelayed(downloadAndCacheBookRunnable, 100);
    } // end method mainLooperDelayedDownloadAndCacheBook

    /**
     * Runs on the main thread once a file is on disk. It scans the file for references and queues
     * them through downloadAndCacheFiles, which calls back into parseFile for files already
     * present. The path is removed only after that queueing, so filelist never empties while
     * dependent downloads are still being added. Other extensions, such as container.xml, are only
     * removed and rescheduled.
     */
    private void parseFile(String path) {
        assertOnMainThread();

        if (path == null) return;

        List<String> fileList = null;

        String fileExtension = FilenameUtils.getExtension(path);
        switch(fileExtension) {
            case "smil":
                if (bookAudioLanguages != null && bookAudioLanguages.size() > 0) {
                    fileList = referredFilesInSmilWithPath(path, bookAudioLanguages);
                } else {
                    fileList = referredFilesInSmilWithPath(path);
                }
                break;
            case "css":
                fileList = referredFilesInCSSWithPath(path);
                break;
            case "html":
            case "xhtml":
                fileList = referredFilesInXHtmlWithPath(path);
                break;
        } // end switch

        if (fileList != null && fileList.size() > 0) {
            downloadAndCacheFiles(fileList);
        }

        // We intended to download the file, now it's done:
        filelist.remove(path);

        mainLooperDelayedDownloadAndCacheBook();
    } // end method parseFile


    /**
     * If the file already exists, downloadComplete is called at once on the calling thread.
     * Otherwise, when the resources URL manager has no stored URL for the book under the 900 it is
     * given, the URL is fetched first and the download starts from the manager's callback. That
     * callback's argument goes unused because the request builders ask the manager again.
     */
    public void downloadAndCacheVideoFile(String videoFile, final Callback callback) {
        if (null == videoFile) return;
        File bookRootFile = getBookRootFile();
        File testFile = new File(bookRootFile, videoFile);
        if (testFile.exists()) {
            callback.downloadComplete(Epub3Cache.this);
            return;
        }

        boolean useIltResourceUrlManager = (ILTApplication.selectedService != null ? ILTApplication.selectedService.useILTResourcesUrlManager : false);
        if (useIltResourceUrlManager) {
            if (contentRegistryEndpoint != null) {
                if (!ILTResourcesUrlManager.getInstance(context).hasResourcesUrlForBookWithUid(bookUid, 900)) {
                    // resourceUrlManager needs to get resourceUrl, let's get it first and retry later
                    ILTResourcesUrlManager.getInstance(context).getResourcesUrlForBookWithUid(bookUid, new ILTResourcesUrlManager.Callback() {
                        @Override
                        public void resourcesUrlStringValue(String resourcesUrl) {
                            downloadBookVideoResourceWithPath(videoFile, callback);
                        }
                    });
                    return; // exit for now
                }
            } else {
                if (!ILTResourcesUrlManager.getInstance(context).hasResourcesUrlForBookWithId(bookId, 900)) {
                    // resourceUrlManager needs to get resourceUrl, let's get it first and retry later
                    ILTResourcesUrlManager.getInstance(context).getResourcesUrlForBookWithId(bookId, new ILTResourcesUrlManager.Callback() {
                        @Override
                        public void resourcesUrlStringValue(String resourcesUrl) {
                            downloadBookVideoResourceWithPath(videoFile, callback);
                        }
                    });
                    return; // exit for now
                }
            }
        }

        downloadBookVideoResourceWithPath(videoFile, callback);
    } // end method downloadAndCacheVideoFile


    // duplicate-ish but without callback

    private void downloadAndCacheFile(String path) {
        // A file already on disk goes straight to parseFile, so its references are still followed.
        // A missing file is added to filelist before its request, so the driver waits for it.
        assertOnMainThread();

        if (path == null) return;

        File bookRootFile = getBookRootFile();
        File testFile = new File(bookRootFile,  path);

        if (testFile.exists()) {
            parseFile(path);
            return;
        }

        filelist.add(path);
        downloadBookResourceWithPath(path);
    } // end method downloadAndCacheFile



    private void downloadAndCacheFiles(List<String> fileList) {
        // Paths are queued in list order; a null list does nothing.
        if (fileList == null) return;
        for (String path : fileList) {
            downloadAndCacheFile(path);
        }
    } // end method downloadAndCacheFiles

    /**
     * Main-thread driver, re-posted through mainLooperDelayedDownloadAndCacheBook after each file
     * settles. It first makes sure the resources URL manager has a URL, deferring itself until it
     * does. Then, with nothing in flight, it either advances one page when spine and manifest are
     * parsed, or works through setup: container.xml, each language's root file, the covers in
     * cover-only mode, and the manifest batch for Frog books.
     */
    public void downloadAndCacheBook() {
        assertOnMainThread();

        if (cancelled) return;

        boolean useIltResourceUrlManager = (ILTApplication.selectedService != null ? ILTApplication.selectedService.useILTResourcesUrlManager : false);
        if (useIltResourceUrlManager) {
            if (contentRegistryEndpoint != null) {
                // The manager's callback re-enters this method, and loopCounter is not advanced on
                // this path.
                if (!ILTResourcesUrlManager.getInstance(context).hasResourcesUrlForBookWithUid(bookUid, 900)) {
                    // resourceUrlManager needs to get resourceUrl, let's get it first and retry later
                    ILTResourcesUrlManager.getInstance(context).getResourcesUrlForBookWithUid(bookUid, new ILTResourcesUrlManager.Callback() {
                        @Override
                        public void resourcesUrlStringValue(String resourcesUrl) {
                            downloadAndCacheBook();
                        }
                    });
                    return; // exit for now
                }
            } else {
                if (!ILTResourcesUrlManager.getInstance(context).hasResourcesUrlForBookWithId(bookId, 900)) {
                    // resourceUrlManager needs to get resourceUrl, let's get it first and retry later
                    ILTResourcesUrlManager.getInstance(context).getResourcesUrlForBookWithId(bookId, new ILTResourcesUrlManager.Callback() {
                        @Override
                        public void resourcesUrlStringValue(String resourcesUrl) {
                            downloadAndCacheBook();
                        }
                    });
                    return; // exit for now
                }
            }
        }

        // the caller of downloadAndCacheBook is responsible for ensuing that it doesn't get called too often

        loopCounter += 1;
        // Hard stop after 30000 passes. Early returns while files are in flight count too. The
        // failure is reported directly, not posted.
        if (loopCounter > 30000) {
            String errorString = "downloadAndCacheBook:Too many calls to downloadAndCacheBook loop";
            debug_log(errorString);
            if (callbackSet()) callback.failedWithError(this, "Too many calls to downloadAndCacheBook loop");
            return;
        }

        // Waits while any queued file is unfinished; the handler that settles the last one
        // reschedules the driver.
        if (filelist.size() > 0) return;

        if ((spine != null) && (manifest != null) && (spine.size() > 0) && (manifest.size() > 0)) {
            // A little bit ugly code structure below but works planned flow first time as well as
            // nested check that things are downloaded and if not: call same method again.

            // Do it so that book seems ready if user asks for page 1 (index 0) only when parsed and ready:
            bookPagesReady = bookPagesReady + 1;

            // Skipped on the first pass, when bookPagesReady has just become 0; after that it
            // fires once per finished page.
            if ((bookPagesReady > 0) && callbackSet()) {
                callback.downloadPageComplete(this);
            } // end if bookPagesReady > 0 inside

            // We know we have page 0 when we get here:
            if (bookPagesReady == 0) {
                // Also download stuff from rootfile (all pages should need it)
                List<String> rootFileList = referredFilesInRootFile();
                // On the first pass the toc file is queued along with page 1. It also covers page
                // 0, whose spine entry is the toc item.
                if ((rootFileList != null) && (rootFileList.size() > 0)) {
                    downloadAndCacheFiles(rootFileList);
                }
            } // end if bookPagesReady == 0 inside

            // Queues the next page. Once bookPagesReady + 1 reaches bookPages the list is empty,
            // nothing is queued and nothing reschedules, which ends the loop.
            List<String> fileList = referredFilesInBookForPage(bookPagesReady + 1);
            if ((fileList != null) && (fileList.size() > 0)) {
                downloadAndCacheFiles(fileList);
            }
        } else {
            // We don't have content but perhaps we have wiped and checked onto old spine or something
            Map<String, String> rootfiles = referredFilesInEpubContainerFile();
            // container.xml is missing, unparsable or lists no rootfile, so it is fetched first.
            if ((rootfiles == null) || (rootfiles.size() == 0)) {
                // Requested directly rather than through downloadAndCacheFile, so it never enters
                // filelist. Its response handler reschedules the driver, and the next pass parses
                // it.
                downloadBookResourceWithPath("META-INF/container.xml");
                return;
            }
            boolean rootfileFailedDownload = false;
            for (String language : rootfiles.keySet()) {
                String rootfilePath = rootfiles.get(language);
                // parseEpubRootFile returns false only when the root file is absent or cannot be
                // read or parsed, and such root files are downloaded. All languages are requested
                // in the same pass.
                if (!parseEpubRootFile(rootfilePath, language)) {
                    // rootFilePath wasn't parsed, let's download it
                    downloadBookResourceWithPath(rootfilePath);
                    rootfileFailedDownload = true;
                }
            } // end for language rootfiles.keySet inside
            // Waits for those root-file downloads; their handlers reschedule the driver.
            if (rootfileFailedDownload) {
                return;
            }
            // In cover-only mode parseEpubRootFile stored cover paths instead of the manifest and
            // spine, so this branch runs on every pass. Each language's cover is downloaded unless
            // it is the main language's and already on disk. That case posts
            // downloadPageCoverComplete and leaves cover-only mode.
            if (justDownloadCover) {
                for (String language : bookCoverPathMap.keySet()) {
                    final String coverPath = bookCoverPathMap.get(language);
                    if ((coverPath != null) && (coverPath.length() != 0)) {
                        if (language.equals(mainLanguage) && bookFileExistsAtPath(coverPath))
                        {
                            if (callbackSet()) {
                                mainLooperHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // only download cover stuff
                                        callback.downloadPageCoverComplete(Epub3Cache.this);
                                    }
                                });
                            }
                            justDownloadCover = false;
                        } else {
                            downloadBookResourceWithPath(coverPath);
                        }
                    } else { // (coverPath == null || coverPath.length == 0)
                        String errorString = "downloadAndCacheBook:epub root file does not contain book cover metadata";
                        debug_log(errorString);
                        if (callbackSet()) {
                            // The error is reported directly rather than posted, because this runs
                            // on the driver's thread.
                            callback.failedWithError(this, "epub root file does not contain book cover metadata");
                        }
                    }
                }
                // No reschedule here; the cover downloads' handlers bring the driver back.
                return;
            } // end if justDownloadCover inside else for parsed rootfiles

            if (isFrog) {
                // Frog books fetch every uncached manifest file in one batch before page-by-page
                // work. The flag keeps it to one batch, and the return leaves rescheduling to
                // those downloads.
                if (!referredFilesInManifestDownloadingOrDownloaded) {
                    List<String> manifestFileList = referredFilesInManifest();
                    if ((manifestFileList != null) && (manifestFileList.size() > 0)) {
                        downloadAndCacheFiles(manifestFileList);
                    }
                    referredFilesInManifestDownloadingOrDownloaded = true;
                    return;
                } // end if !referredFilesInManifestDownloadingOrDownloaded inside
            }

            // Got another go at all but we knew nothing previously about missing content
            mainLooperDelayedDownloadAndCacheBook();
        }
    } // end method downloadAndCacheBook

    /**
     * The flag is set before the driver runs, so parseEpubRootFile takes its cover branch while
     * the root files are parsed.
     */
    public void downloadAndCacheBookCover() {
        justDownloadCover = true;
        downloadAndCacheBook();
    } // end method downloadAndCacheBookCover

    /**
     * Reads the file as text with the platform default charset. Each line ending becomes "\n", and
     * one is added after the last line. The path goes through openInputStream, so asset paths work
     * too.
     */
    public String stringWithContentsOfFile(String filePath) throws Exception {
        InputStream inputStream = openInputStream(filePath);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line).append("\n");
        }
        reader.close();
        inputStream.close();
        return builder.toString();
    } // end method stringWithContentsOfFile

    /**
     * A path starting with /android_asset/ is opened from the app assets with that prefix removed:
     * "/android_asset/x.css" opens the asset "x.css". Any other path is opened as a plain file.
     */
    private InputStream openInputStream(String filePath) throws IOException {
        final String kAssetPath = "/android_asset/";
        InputStream is;
        // paths under /android_asset/ are read from the app assets
        if (filePath.startsWith(kAssetPath)) {
            filePath = filePath.substring(kAssetPath.length());
            is = context.getAssets().open(filePath);
        } else {
            is = new FileInputStream(filePath);
        }
        return is;
    } // end method openInputStream



    private String appendPathToPathString(String pathStr, String str) {
        File f = new File(pathStr);
        f = new File(f, str);
        return f.getPath();
    } // end method appendPathToPathString



    /**
     * Returns null for nodes that are not elements, and when the attribute is absent. With
     * namespace handling off, prefixed names such as rendition:language are matched as literal
     * strings.
     */
    private String getNodeAttributeValue(Node aNode, String attributeName) {
        String nodeAttributeValue = null;
        if (aNode.getNodeType() == Node.ELEMENT_NODE) {
            Node n = aNode.getAttributes().getNamedItem(attributeName);
            if ((n != null) && (n.getNodeType() == Node.ATTRIBUTE_NODE)) {
                nodeAttributeValue = n.getNodeValue();
            }
        }
        return nodeAttributeValue;
    } // end method getNodeAttributeValue


    private String getFirstNodeAttributeValue(Node aNode) {
        String nodeAttributeValue = null;
        if (aNode.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap nodeMap = aNode.getAttributes();
            if ((nodeMap != null) && (nodeMap.getLength() > 0)) {
                Node n = nodeMap.item(0);
                if ((n != null) && (n.getNodeType() == Node.ATTRIBUTE_NODE)) {
                    nodeAttributeValue = n.getNodeValue();
                }
            }
        }
        return nodeAttributeValue;
    } // end method getFirstNodeAttributeValue



    /**
     * Built on first use and then reused. Namespace handling and validation are switched off, and
     * failing to do so is fatal. The external-entity switches are best effort, because a parser
     * that lacks those features throws and the error is ignored.
     */
    private DocumentBuilder getXMLDocumentBuilder() throws Epub3CacheException {
        if (xmlDocumentBuilder == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            try {
                factory.setFeature("http://xml.org/sax/features/namespaces", false);
                factory.setFeature("http://xml.org/sax/features/validation", false);
            } catch (ParserConfigurationException e) {
                debug_log(e.getMessage());
                throw new Epub3CacheException("getXMLDocumentBuilder:"+e.getMessage());
            }
            try {
                // do not resolve external entities in downloaded documents
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            try {
                xmlDocumentBuilder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                debug_log(e.getMessage());
                throw new Epub3CacheException("getXMLDocumentBuilder:"+e.getMessage());
            }
        } // end if xmlDocumentBuilder == null
        return xmlDocumentBuilder;
    } // end method getXMLDocumentBuilder



    /**
     * Any parse or read error becomes an Epub3CacheException carrying the cause's message. The
     * callers in this class catch it and return empty or failed results.
     */
    private Document parseXMLDocument(InputStream inputStream) throws Epub3CacheException {
        Document document;
        try {
            document = getXMLDocumentBuilder().parse(inputStream);
        } catch (Exception e) { // IOException, SAXException
            debug_log(e.getMessage());
            throw new Epub3CacheException("parseXMLDocument:error:"+e.getMessage());
        }
        return document;
    } // end method parseXMLDocument


    /**
     * Tries two lookups. The first is an item whose properties attribute, compared
     * case-insensitively, equals cover-image as a whole; "cover-image nav" would not match. The
     * second is a meta with name cover, whose content is an item id; that item's href is returned.
     * The result is relative to the root file's folder, or null when neither lookup finds one.
     */
    private String coverpathOfDocument(Document document) {

        // find node 'item' with attribute 'properties' attribute value contains 'cover-image'
        // get attribute value 'href'
        NodeList nodeList = document.getElementsByTagName("item");
        String coverItemRef = null;

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node aNode = nodeList.item(i);
            if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                String attributeValue = getNodeAttributeValue(aNode, "properties");
                if (attributeValue != null) {
                    if (attributeValue.equalsIgnoreCase("cover-image")) {
                        coverItemRef = getNodeAttributeValue(aNode, "href");
                        break; // break for loop, coverItemRef is now OK
                    }
                } // end if attributeValue != null
            }
        } // end for i inside

        if (coverItemRef == null) {
            // find node 'meta' with attribute 'name' attribute value 'cover'
            // get attribute value 'content'
            nodeList = document.getElementsByTagName("meta");
            String coverItemId = null;
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node aNode = nodeList.item(i);
                if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                    String attributeValue = getNodeAttributeValue(aNode, "name");
                    if (attributeValue != null) {
                        if (attributeValue.equalsIgnoreCase("cover")) {
                            coverItemId = getNodeAttributeValue(aNode, "content");
                            break;
                        }
                    } // end if attributeValue != null
                }
            } // end for i inside
            if (coverItemId == null) return null;
            // Fine we know which item we are looking for, let's locate it in manifest-ish
            // find node 'item' with attribute 'id' attribute value 'coverItemId'
            // get attribute value 'href'
            nodeList = document.getElementsByTagName("item");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node aNode = nodeList.item(i);
                if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                    String attributeValue = getNodeAttributeValue(aNode, "id");
                    if (attributeValue == null) continue;
                    if (attributeValue.equalsIgnoreCase(coverItemId)) {
                        coverItemRef = getNodeAttributeValue(aNode, "href");
                        return coverItemRef;
                    }
                } // end if ELEMENT_NODE
            } // end for i inside
        } // end if coverItemRef == null
        return coverItemRef;
    } // end method coverpathOfDocument

    /**
     * Requires exactly one manifest element and returns null otherwise. Each direct child element
     * with an id becomes an entry, and a later duplicate id replaces the earlier entry. Children
     * without an id are skipped.
     */
    private Map<String, Map<String, String>> manifestOfDocument(Document document) {
        Map<String, Map<String, String>> manifestMap = new HashMap<>();

        // Get manifest (should only be one)
        NodeList manifestNodeList = document.getElementsByTagName("manifest");
        Node manifestNode = null; // manifestNodeList contains one instance or none
        if (manifestNodeList != null && manifestNodeList.getLength() == 1) {
            manifestNode = manifestNodeList.item(0); // extracts manifest node
        } else {
            debug_log("Invalid manifest data in epub");
            return null;
        }

        NodeList manifestItemNodeList = manifestNode.getChildNodes();

        for (int j = 0; j < manifestItemNodeList.getLength(); j++) {
            Node aNode = manifestItemNodeList.item(j);
            if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                String idAttributeValue = getNodeAttributeValue(aNode, "id");
                String hrefAttributeValue = getNodeAttributeValue(aNode, "href");
                String mediaTypeAttributeValue = getNodeAttributeValue(aNode, "media-type");
                String mediaOverlayAttributeValue = getNodeAttributeValue(aNode, "media-overlay");

                if (idAttributeValue != null) {
                    Map<String, String> manifestFiles = new HashMap<>();

                    manifestFiles.put("href", hrefAttributeValue);
                    manifestFiles.put("media-type", mediaTypeAttributeValue);

                    manifestFiles.put("media-overlay", mediaOverlayAttributeValue);

                    manifestMap.put(idAttributeValue, manifestFiles);
                }
            }
        } // end for j inside
        return manifestMap;
    }


    /**
     * Requires exactly one spine element and returns null otherwise. Example: a spine with toc
     * "ncx" and itemrefs c1 and c2 gives ["ncx", "c1", "c2"], so bookPages is 3 and page 0 is the
     * toc.
     */
    private List<String> spineOfDocument(Document document) {
        List<String> spineArray = new ArrayList<>();

        // Get spine (should only be one)
        NodeList spineNodeList = document.getElementsByTagName("spine");
        Node spineNode = null; // spineNodeList contains one instance or none
        if (spineNodeList != null && spineNodeList.getLength() == 1)
            spineNode = spineNodeList.item(0); // extracts spine node
        else {
            debug_log("Invalid spine data in epub");
            return null;
        }

        String tocItemRef = getNodeAttributeValue(spineNode, "toc");
        if (tocItemRef != null) {
            spineArray.add(tocItemRef);
        } else {
            // The placeholder keeps the real itemrefs starting at index 1 even without a toc
            // attribute.
            spineArray.add("");
        }

        NodeList spineItemNodeList = spineNode.getChildNodes();

        // Add spine ids to spineArray
        for (int j = 0; j < spineItemNodeList.getLength(); j++) {
            Node aNode = spineItemNodeList.item(j);
            if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                String idRefAttributeValue = getNodeAttributeValue(aNode, "idref");
                if (idRefAttributeValue != null) {
                    spineArray.add(idRefAttributeValue);
                }
            }
        }
        return spineArray;
    } // end method spineOfDocument

    // tries to remove leading ../ or / or ~/
    private String standardizePath(String path) {
        // Resolves "." and ".." with FilenameUtils.normalize. A relative path gets a temporary
        // leading "/" so it is normalised against a root, and that slash is then stripped.
        // Example: "OEBPS/text/../css/a.css" gives "OEBPS/css/a.css". Paths starting with "/" or
        // "~" are normalised as they are.
        if (path == null) return path;
        if (path.length() == 0) return path;
        if (path.charAt(0) != '/' && path.charAt(0) != '~') {
            path = FilenameUtils.normalize("/" + path);
            return path.substring(1);
        }
        return FilenameUtils.normalize(path);
    } // end method standardizePath


    /**
     * Maps each rootfile in META-INF/container.xml to its full-path. The key is
     * rendition:language, else mainLanguage, else the service's default audio language, so two
     * rootfiles with the same key keep only the last. Returns null when the container is missing
     * or unparsable, and an empty map when it lists no rootfile.
     */
    private Map<String, String> referredFilesInEpubContainerFile() {
        File bookRootFile = getBookRootFile();

        File containerFile = new File(bookRootFile, "META-INF/container.xml");
        InputStream inputStream;
        try {
            inputStream = openInputStream(containerFile.getPath());
        } catch (Exception e) {
            String errorString = "referredFilesInEpubContainerFile:file:"+containerFile.getPath()+" error:"+e.getMessage();
            debug_log(errorString);
            return null;
        }
        // Turn file content into xml document TODO error handling
        Document document;
        try {
            document = parseXMLDocument(inputStream);
        } catch (Exception e) { // IOException, SAXException
            String errorString = "referredFilesInEpubContainerFile:error:"+e.getMessage();
            debug_log(errorString);
            return null;
        }
        NodeList rootNodeList = document.getElementsByTagName("rootfile");

        int rootFileCount = 0;
        String defaultAudioLanguageString = ((ILTApplication.selectedService != null ? ILTApplication.selectedService.defaultAudioLanguage : ""));
        Map<String, String> theDictionary = new HashMap<>();
        for (int i = 0; i < rootNodeList.getLength(); i++) {
            Node aNode = rootNodeList.item(i);
            if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                rootFileCount++;
                // <rootfile full-path="EPUB/package.opf" media-type="application/oebps-package+xml"/>
                // key is rendition:language, else book main language, else service default audio language
                String languageAttributeValue = getNodeAttributeValue(aNode, "rendition:language");
                if (languageAttributeValue == null || languageAttributeValue.length() == 0) {
                    languageAttributeValue = mainLanguage;
                }
                if (languageAttributeValue == null || languageAttributeValue.length() == 0) {
                    languageAttributeValue = defaultAudioLanguageString;
                }
                theDictionary.put(languageAttributeValue, getNodeAttributeValue(aNode, "full-path"));
            }
        } // end for i inside

        if (rootFileCount < 1 || theDictionary.size() <= 0) {
            if (rootFileCount == 0) debug_log("No rootfile found in container.xml");
            return theDictionary;
        } // end if rootFileCount
        return theDictionary;
    } // end method referredFilesInEpubContainerFile



    /**
     * Returns false only when the root file is absent or cannot be opened or parsed; the driver
     * reads that as "download it". In cover-only mode it records the cover path for the language
     * and stops. Otherwise it replaces manifest and spine, and sets bookPages and rootfilePath
     * when both are non-empty. With several languages, the one parsed last leaves its manifest and
     * spine in place.
     */
    private boolean parseEpubRootFile(String rootfilePathFromContainer, String language) {
        File bookRootFile = getBookRootFile();
        File rootfile = new File(bookRootFile, rootfilePathFromContainer);
        if (!rootfile.exists()) return false;

        InputStream inputStream;
        try {
            inputStream = openInputStream(rootfile.getPath());
        } catch (Exception e) {
            String errorString = "parseEpubRootFile:file:"+rootfile.getPath()+" error:"+e.getMessage();
            debug_log(errorString);
            return false;
        }
        // Turn file content into xml document TODO error handling
        Document document;
        try {
            document = parseXMLDocument(inputStream);
        } catch (Exception e) { // IOException, SAXException
            String errorString = "parseEpubRootFile:error:"+e.getMessage();
            debug_log(errorString);
            return false;
        }

        if (document == null) {
            // nothing more to read deeper
            // simply fall through to error at end of method
        } else {
            // when only the cover is wanted, just look for the cover path
            if (justDownloadCover) {
                // found document, let's see if we can get cover
                String rootFilePathPath = FilenameUtils.getPath(rootfilePathFromContainer);
                String coverRootFileRelativePath = coverpathOfDocument(document);
                String coverAbsoluteFilePath = coverRootFileRelativePath;
                // The href is relative to the root file, so it is joined to the root file's
                // folder. Example: "EPUB/package.opf" with "images/cover.jpg" gives
                // "EPUB/images/cover.jpg".
                if (coverRootFileRelativePath != null) coverAbsoluteFilePath = FilenameUtils.concat(rootFilePathPath, coverRootFileRelativePath);

                bookCoverPathMap.put(language, coverAbsoluteFilePath);
                return true;
            }

            // all sections stored in memory as raw data
            manifest = manifestOfDocument(document);
            // Either result may be null here. The check below and the null checks in the driver
            // and in isBookCached handle that.
            spine = spineOfDocument(document);

            if ((spine != null) && (manifest != null) && (spine.size() > 0) && (manifest.size() > 0)) {
                bookPages = spine.size();
                this.rootfilePath = rootfilePathFromContainer;
                return true; // OK
            }
        } // end if document != null inside else
        String errorString = "parseEpubRootFile:Could not parse epub root file";
        debug_log(errorString);
        // Called directly on the current thread, which is the main thread when the driver runs
        // this.
        if (callbackSet()) callback.failedWithError(this, "Could not parse epub root file");
        return true; // not really but we don't want our caller to re-download the file

    } // end method parseEpubRootFile




    /**
     * The toc file: the manifest item with id "toc", else the one with id "ncx", resolved against
     * the root file's folder. The list holds at most one path and is empty before a root file has
     * been parsed.
     */
    private List<String> referredFilesInRootFile() {
        ArrayList<String> fileList = new ArrayList<String>();
        if (rootfilePath == null) return fileList;

        Map<String, String> tocDict = manifest.get("toc");
        if (tocDict == null) {
            tocDict = manifest.get("ncx");
            if (tocDict == null) return fileList;
        }

        String rootPath = FilenameUtils.getPath(rootfilePath);

        String tocHref = tocDict.get("href");
        if (tocHref != null) fileList.add(standardizePath(FilenameUtils.concat(rootPath, tocHref)));
        return fileList;
    } // end method referredFilesInRootFile


    /**
     * Every non-empty manifest href, resolved against the root file's folder. Entries that
     * isBookFileCached accepts, including all their references, are left out. These paths do not
     * go through standardizePath.
     */
    private List<String> referredFilesInManifest() {
        // Does not return cached files
        ArrayList<String> fileList = new ArrayList<String>();
        String rootPath = FilenameUtils.getPath(rootfilePath);
        for (Map.Entry<String, Map<String, String>> mapEntry : manifest.entrySet()) {
            Map<String, String> entryDict = mapEntry.getValue();
            String hrefItem = entryDict.get("href");
            if ((hrefItem == null) || (hrefItem.isEmpty())) continue;

            String bookFilePath = FilenameUtils.concat(rootPath, hrefItem);
            if (!isBookFileCached(bookFilePath)) fileList.add(bookFilePath);
        }
        return fileList;
    } // end method referredFilesInManifest



    /**
     * The xhtml of spine entry pageIndex and, when that entry names a media-overlay item, that
     * item's SMIL, both resolved against the root file's folder. Example: root "EPUB/package.opf"
     * with an item href "text/c3.xhtml" whose overlay href is "smil/c3.smil" gives
     * "EPUB/text/c3.xhtml" and "EPUB/smil/c3.smil". An index at or past bookPages, or an unknown
     * id, gives an empty list.
     */
    private List<String> referredFilesInBookForPage(int pageIndex) {
        ArrayList<String> fileList = new ArrayList<String>();

        if (bookPages == 0) return fileList;
        if (pageIndex >= bookPages) return fileList;
        if (pageIndex >= spine.size()) return fileList;
        if (rootfilePath == null) return fileList;

        String spine_itemref = spine.get(pageIndex);
        if (spine_itemref == null) return fileList;

        Map<String, String> spineDict = manifest.get(spine_itemref);
        if (spineDict == null) return fileList;

        String rootPath = FilenameUtils.getPath(rootfilePath);

        String href = spineDict.get("href");

        if (href != null) fileList.add(standardizePath(FilenameUtils.concat(rootPath, href)));
        String mediaOverlay_id = spineDict.get("media-overlay");
        if (mediaOverlay_id == null) return fileList;

        Map<String,String> mediaOverlayDict = manifest.get(mediaOverlay_id);
        if (mediaOverlayDict == null) return fileList;

        String mediaOverlayHref = mediaOverlayDict.get("href");
        if (mediaOverlayHref != null) fileList.add(standardizePath(FilenameUtils.concat(rootPath, mediaOverlayHref)));
        return fileList;
    } // end method referredFilesInBookForPage

    private boolean bookFileExistsAtPath(String filePath) {
        // Null counts as not present; only existence is checked, with no reference scan.
        if (null == filePath) return false;
        File bookRootFile = getBookRootFile();
        File testFile = new File(bookRootFile, filePath);
        return testFile.exists();
    } // end method bookFileExistsAtPath

    /**
     * Parses the page as XML and collects link href, img src and script src, resolved against the
     * page's folder and de-duplicated in document order. Only those three tags are read, so the
     * page must be well-formed XML to yield anything. An unreadable or unparsable file gives an
     * empty list.
     */
    private List<String> referredFilesInXHtmlWithPath(String filePathFromBookRoot) {

        File bookRootFile = getBookRootFile();
        File htmlFile = new File(bookRootFile,  filePathFromBookRoot);

        String filePathFolder = FilenameUtils.getPath(filePathFromBookRoot);

        ArrayList<String> fileList = new ArrayList<String>();

        InputStream inputStream;
        try {
            inputStream = openInputStream(htmlFile.getPath());
        } catch (Exception e) {
            String errorString = "referredFilesInXHtmlWithPath:file:"+htmlFile.getPath()+" error:"+e.getMessage();
            debug_log(errorString);
            return fileList;
        }
        // Turn file content into xml document TODO error handling
        Document document;
        try {
            document = parseXMLDocument(inputStream);
        } catch (Exception e) { // IOException, SAXException
            String errorString = "referredFilesInXHtmlWithPath:error:"+e.getMessage();
            debug_log(errorString);
            return fileList;
        }
        if (document == null) {
            // nothing more to read deeper
            return fileList;
        }

        NodeList nodeList = document.getElementsByTagName("link");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node aNode = nodeList.item(i);
            if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                String attributeValue = getNodeAttributeValue(aNode, "href");
                String filePathFromBookRootToBeAdded = standardizePath(FilenameUtils.concat(filePathFolder, attributeValue));
                // no need to add twice
                if (!fileList.contains(filePathFromBookRootToBeAdded)) {
                    fileList.add(filePathFromBookRootToBeAdded);
                }
            }
        } // end for i inside

        nodeList = document.getElementsByTagName("img");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node aNode = nodeList.item(i);
            if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                String attributeValue = getNodeAttributeValue(aNode, "src");
                String filePathFromBookRootToBeAdded = standardizePath(FilenameUtils.concat(filePathFolder, attributeValue));
                // no need to add twice
                if (!fileList.contains(filePathFromBookRootToBeAdded)) {
                    fileList.add(filePathFromBookRootToBeAdded);
                }
            }
        } // end for i inside

        nodeList = document.getElementsByTagName("script");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node aNode = nodeList.item(i);
            if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                String attributeValue = getNodeAttributeValue(aNode, "src");
                String filePathFromBookRootToBeAdded = standardizePath(FilenameUtils.concat(filePathFolder, attributeValue));
                // no need to add twice
                if (!fileList.contains(filePathFromBookRootToBeAdded)) {
                    fileList.add(filePathFromBookRootToBeAdded);
                }
            }
        } // end for i inside
        return fileList;
    } // end method referredFilesInXHtmlWithPath



    private List<String> referredFilesInCSSWithPath(String filePathFromBookRoot) {

        File bookRootFile = getBookRootFile();
        File cssFile = new File(bookRootFile,  filePathFromBookRoot);

        String filePathFolder = FilenameUtils.getPath(filePathFromBookRoot);

        ArrayList<String> fileList = new ArrayList<String>();

        String fileContent;
        try {
            fileContent = stringWithContentsOfFile(cssFile.getPath());
        } catch (Exception e) {
            String errorString = "referredFilesInCSSWithPath:file:"+cssFile.getPath()+" error:"+e.getMessage();
            debug_log(errorString);
            return fileList;
        }

        // Matches url("xxx"), url("xxx'), url('xxx") etc.
        String searchPattern = "url\\(['\"]*([^'\")]+)['\"]*\\)";
        // remove comments first
        fileContent = fileContent.replaceAll("/\\*(.|\\n)*?\\*/","");
        Pattern pattern = Pattern.compile(searchPattern);
        Matcher matcher = pattern.matcher(fileContent);
        while (matcher.find()) {
            if (matcher.groupCount() == 1) {
                String attributeValue = matcher.group(1);
                if (attributeValue == null) continue;
                // Inline data: URIs carry their content with them and have no file to fetch.
                if (attributeValue.startsWith("data:")) continue; // css files may contain url encoded content

                String filePathFromBookRootToBeAdded = standardizePath(FilenameUtils.concat(filePathFolder, attributeValue));
                // no need to add twice
                if (!fileList.contains(filePathFromBookRootToBeAdded)) {
                    fileList.add(filePathFromBookRootToBeAdded);
                }
            }
        } // end while (matcher.find()) inside
        return fileList;
    } // end method referredFilesInCSSWithPath


    // Without media language as parameter returns as much as it finds
    private List<String> referredFilesInSmilWithPath(String filePathFromBookRoot) {

        // Reads only audio elements and collects their src attributes, resolved against the SMIL
        // file's folder and de-duplicated in order. An unreadable or unparsable file gives an
        // empty list.
        File bookRootFile = getBookRootFile();
        File smilFile = new File(bookRootFile,  filePathFromBookRoot);

        String filePathFolder = FilenameUtils.getPath(filePathFromBookRoot);

        ArrayList<String> fileList = new ArrayList<String>();

        InputStream inputStream;
        try {
            inputStream = openInputStream(smilFile.getPath());
        } catch (Exception e) {
            String errorString = "referredFilesInSmilWithPath:file:"+smilFile.getPath()+" error:"+e.getMessage();
            debug_log(errorString);
            return fileList;
        }
        // Turn file content into xml document TODO error handling
        Document document;
        try {
            document = parseXMLDocument(inputStream);
        } catch (Exception e) { // IOException, SAXException
            String errorString = "referredFilesInSmilWithPath:error:"+e.getMessage();
            debug_log(errorString);
            return fileList;
        }
        if (document == null) {
            // nothing more to read deeper
            return fileList;
        }

        NodeList nodeList = document.getElementsByTagName("audio");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node aNode = nodeList.item(i);
            if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                String attributeValue = getNodeAttributeValue(aNode, "src");
                String filePathFromBookRootToBeAdded = standardizePath(FilenameUtils.concat(filePathFolder, attributeValue));
                // no need to add twice
                if (!fileList.contains(filePathFromBookRootToBeAdded)) {
                    fileList.add(filePathFromBookRootToBeAdded);
                }
            }
        } // end for i inside
        return fileList;
    } // end method referredFilesInSmilWithPath


    /**
     * Expands each audio path once per requested language. The main language keeps the path as it
     * is, and any other language gets a same-named file in a subfolder named after the language.
     * Example: "audio/p1.mp3" with languages [mainLanguage, "en"] gives "audio/p1.mp3" and
     * "audio/en/p1.mp3".
     */
    private List<String> referredFilesInSmilWithPath(String filePathFromBookRoot, List<String> audioLanguages) {
        List<String> referredFilesList = new ArrayList<>();

        if (audioLanguages == null) return referredFilesList;
        if (audioLanguages.size() == 0) return referredFilesList;

        List<String> allMediaFilesList = referredFilesInSmilWithPath(filePathFromBookRoot);
        if ((allMediaFilesList == null) || (allMediaFilesList.size() == 0)) return referredFilesList;

        // Languages in this list are skipped entirely, so asking only for them yields an empty
        // list.
        List<String> unwantedLanguages = Collections.unmodifiableList(Arrays.asList("takk", "tsp"));

        for (String language : audioLanguages) {
            for (String mediaFile : allMediaFilesList) {
                if (unwantedLanguages.contains(language)) continue;
                if (!language.equals(mainLanguage)) {
                    // Builds the variant from the original path's folder and file name, so the
                    // language folder sits beside the main audio file.
                    mediaFile = FilenameUtils.concat(FilenameUtils.getPath(mediaFile), language + "/" + FilenameUtils.getName(mediaFile));
                }
                if (!referredFilesList.contains(mediaFile)) referredFilesList.add(mediaFile);
            }
        }
        return referredFilesList;
    } // end method referredFilesInSmilWithPath

    // _Thumbnails folder

    public String thumbnailPathForName(String imageName) {
        // Relative to the book folder, so each book keeps its own thumbnails.
        return "_thumbnails/" + imageName;
    } // end method thumbnailPathForName

    public File bookThumbnailFileForName(String imageName) {
        File bookRootFile = getBookRootFile();
        String bookThumbnailPath = thumbnailPathForName(imageName);
        return new File(bookRootFile,  bookThumbnailPath);
    } // end method bookThumbnailFileForName

    public boolean isBookThumbnailCached(String imageName) {
        File file = bookThumbnailFileForName(imageName);
        return file.exists();
    } // end method isBookThumbnailCached

    public void setupBookThumbnailFolder() {
        // Takes the parent of a dummy file path to reach the _thumbnails folder under the current
        // book folder.
        File someFile = bookThumbnailFileForName("notused.png");
        File bookThumbnailFolder = new File(someFile.getParent());
        if (!bookThumbnailFolder.exists()) {
            if (!bookThumbnailFolder.mkdirs()) {
                debug_log("setupBookThumbnailFolder:Could not create BookThumbnailFolder");
            }
        }
    } // end method setupBookThumbnailFolder

    /**
     * Writes the bitmap as PNG to _thumbnails/<name>, replacing any existing file of that name. A
     * null bitmap is ignored, and IO errors are only logged.
     */
    public void cacheBookThumbnail(Bitmap thumbnail, String name) {
        if (thumbnail == null) return;
        File file = bookThumbnailFileForName(name);
        File bookEpub3File = getBookEpub3File();
        if (bookEpub3File != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // PNG is a lossless format, the compression factor is ignored
                thumbnail.compress(Bitmap.CompressFormat.PNG, 80, out);
                out.close();
            } catch (IOException e) {
                debug_log(e.getMessage());
                e.printStackTrace();
            }
        }
    } // end method cacheBookThumbnail


    // _Bookdata folder

    public String bookDataPathForName(String dataName) {
        // Relative to the book folder, alongside the _thumbnails folder.
        return "_bookdata/" + dataName;
    } // end method bookDataPathForName

    public File bookDataFileForName(String dataName) {
        File bookRootFile = getBookRootFile();
        String bookDataPath = bookDataPathForName(dataName);
        return new File(bookRootFile,  bookDataPath);
    } // end method bookDataFileForName

    public boolean isBookDataCached(String dataName) {
        File file = bookDataFileForName(dataName);
        return file.exists();
    } // end method isBookDataCached

    public void setupBookDataFolder() {
        // Takes the parent of a dummy file path to reach the _bookdata folder under the current
        // book folder.
        File someFile = bookDataFileForName("notused.data");
        File bookDataFolder = new File(someFile.getParent());
        if (!bookDataFolder.exists()) {
            if (!bookDataFolder.mkdirs()) {
                debug_log("setupBookDataFolder:Could not create BookDataFolder");
            }
        }
    } // end method setupBookDataFolder

    /**
     * Writes the list with Java serialization to _bookdata/<name>. Any error, such as an element
     * that is not Serializable, is only logged, and a null list or name writes nothing.
     */
    public void cacheBookDataList(List<Epub3PageInfo> pageInfoList, String name) {
        if (pageInfoList == null) return;
        if (name == null) return;
        File file = bookDataFileForName(name);
        FileOutputStream fos;

        try {
            fos = new FileOutputStream(file);
            ObjectOutputStream outputStream = new ObjectOutputStream(fos);
            outputStream.writeObject(pageInfoList);
            outputStream.close();
            fos.close();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
    } // end method cacheBookDataList


    /**
     * Reads a list written by cacheBookDataList. It returns null when the name is null or when the
     * file is missing, unreadable or of an unknown class. The cast is unchecked, so a wrong
     * element type shows only when elements are used.
     */
    public List<Epub3PageInfo> cachedBookDataListWithName(String name) {
        if (name == null) return null;
        File file = bookDataFileForName(name);
        List<Epub3PageInfo> pageInfoList = null;

        try (FileInputStream fis = new FileInputStream(file)) {
            ObjectInputStream inputStream = new ObjectInputStream(fis);
            pageInfoList = (List<Epub3PageInfo>)inputStream.readObject();
            inputStream.close();
            fis.close();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return pageInfoList;
    } // end method cachedBookDataListWithName


    /**
     * Same serialized format as cacheBookDataList, but for a list of integers.
     */
    public void cacheBookDataIntegerList(List<Integer> integerList, String name) {
        if (integerList == null) return;
        if (name == null) return;
        File file = bookDataFileForName(name);
        FileOutputStream fos;

        try {
            fos = new FileOutputStream(file);
            ObjectOutputStream outputStream = new ObjectOutputStream(fos);
            outputStream.writeObject(integerList);
            outputStream.close();
            fos.close();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
    } // end method cacheBookDataIntegerList


    /**
     * Returns null when the name is null or when the file is missing or cannot be deserialized.
     */
    public List<Integer> cachedBookDataIntegerListWithName(String name) {
        if (name == null) return null;
        File file = bookDataFileForName(name);
        FileInputStream fis;
        List<Integer> integerList = null;

        try {
            fis = new FileInputStream(file);
            ObjectInputStream inputStream = new ObjectInputStream(fis);
            integerList = (List<Integer>)inputStream.readObject();
            inputStream.close();
            fis.close();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return integerList;
    } // end method cachedBookDataIntegerListWithName


    public int getManifestCount() {
        // Never below 1, even while the manifest is null or empty.
        int manifestCount = 1; // return at least 1 if called before manifest is set
        if (manifest == null) return manifestCount;
        if (manifest.size() == 0) return manifestCount;

        manifestCount = manifest.size();
        return manifestCount;
    } // end method getManifestCount

    public int getFileListCount() {
        // Number of book files still being downloaded or parsed; 0 before initWithBookId.
        if (filelist == null) return 0;
        return filelist.size();
    } // end method getFileListCount

    private void debug_log(String severe_log) {
        // Logged at debug level under the class's simple name.
        Log.d(this.getClass().getSimpleName(), severe_log);
    } // end method debug_log

    private static void assertOnMainThread() {
        // Does nothing while DEBUG_THREADS is false.
        if (DEBUG_THREADS && (Looper.getMainLooper().getThread() != Thread.currentThread())) {
            throw new IllegalStateException("This method should be called from the Main Thread");
        }
    } // end method assertOnMainThread

    /**
     * Raised by the XML helpers. The callers in this class catch it and turn it into null or empty
     * results.
     */
    public static class Epub3CacheException extends Exception {

        public Epub3CacheException(String message) {
            super(message);
        }

        public Epub3CacheException(String message, Throwable cause) {
            super(message, cause);
        }

    } // end class Epub3CacheException


} // end class Epub3Cache
