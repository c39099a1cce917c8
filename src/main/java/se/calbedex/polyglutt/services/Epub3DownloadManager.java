/*
 * Downloads a book's EPUB archive over HTTP into the app cache as "epubDownloads/<uid>.epub" and
 * extracts it into "epubCache/<uid>", reporting progress, completion and failure through a
 * Callback. One shared instance owns the OkHttp client, a main-thread Handler and a list of uids
 * being downloaded, guarded by synchronized methods. getInstance(Context) must run before the
 * no-argument getInstance returns anything but null. A download starts in
 * downloadBookEpubForBookWithUid, which may first fetch the book's resource URL.
 * performDownloadBookEpubForBookWithUid then streams the body to disk, unzips on the same network
 * thread and posts the result to the main thread.
 */
package se.calbedex.polyglutt.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.io.FilenameUtils;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;

public class Epub3DownloadManager {

    /**
     * Base class with empty methods, so callers override only the events they need.
     * downloadProgress and unzipComplete run on the thread doing the work, while downloadComplete
     * and failedWithError are posted to the main thread.
     */
    public static class Callback {
        public void downloadProgress(long totalBytesRead, long totalBytesCount) {

        }

        public void downloadComplete(Epub3DownloadManager manager, String bookUid) {

        }

        public void failedWithError(Epub3DownloadManager manager, String bookUid, String errorDescription) {

        }

        public void unzipComplete(Epub3DownloadManager manager, String bookUid) {
        }

    }

    /**
     * Volatile so the double-checked locking in getInstance sees a fully assigned reference.
     */
    private static volatile Epub3DownloadManager sharedInstance;

    private String userAgentString = "";
    private OkHttpClient httpClient;

    /**
     * Uids of books from addBookToDownloadingList until their download ends, guarded by this
     * object's monitor through the synchronized methods.
     */
    private List<String> downloadingList;

    /**
     * Replaced by each non-null context passed to getInstance, so cache paths and the shelf icon
     * refresh use the latest caller's context.
     */
    private Context context;

    private Handler callbackMainHandler;

    /**
     * Static accessor method for singleton pattern, declare call to private constructor in synchronized block
     *
     * @param context Context
     * @return shared instance
     */

    public static Epub3DownloadManager getInstance(Context context) {
        if (sharedInstance == null) {
            // The instance is created at most once under the class lock. Later calls take the fast
            // path and skip the lock.
            synchronized (Epub3DownloadManager.class) {
                if (sharedInstance == null) {
                    sharedInstance = new Epub3DownloadManager(context);
                    sharedInstance.downloadingList = new ArrayList<>();
                    // Connect, read and write each time out after 60 seconds.
                    sharedInstance.httpClient =
                            new OkHttpClient.Builder()
                                    .connectTimeout(60, TimeUnit.SECONDS)
                                    .readTimeout(60, TimeUnit.SECONDS)
                                    .writeTimeout(60, TimeUnit.SECONDS)
                                    .addNetworkInterceptor(
                                            new Interceptor() {
                                                @Override
                                                public Response intercept(Chain chain)
                                                        throws IOException {
                                                    // As a network interceptor it wraps each response
                                                    // body this client receives. The download code can
                                                    // then attach its callback to the body before
                                                    // reading it.
                                                    Response originalResponse =
                                                            chain.proceed(chain.request());
                                                    return originalResponse
                                                            .newBuilder()
                                                            .body(
                                                                    new ProgressResponseBody(
                                                                            originalResponse
                                                                                    .body()))
                                                            .build();
                                                }
                                            })
                                    .build();
                }
            }
        }
        // The check compares references, so an equal but different context object still replaces
        // the stored one.
        if (context != null && sharedInstance.context != context) {
            // update
            sharedInstance.context = context;
        }
        return sharedInstance;
    }

    public static Epub3DownloadManager getInstance() {
        return sharedInstance;
    }

    /**
     * Private constructor to discourage instantiation through other classes.
     *
     * @param context Context
     */
    private Epub3DownloadManager(Context context) {
        // Guards against a second construction. Only getInstance calls this, and only while
        // sharedInstance is still null.
        if (Epub3DownloadManager.sharedInstance != null) {
            throw new RuntimeException(
                    "Epub3DownloadManager: use getInstance() method to get the singleton instance"
                            + " of this class");
        }

        this.context = context;

        // Read once here, so a later change to the ILTAPI user agent does not reach requests from
        // this manager.
        this.userAgentString = ILTAPI.getInstance().userAgentString;

        // Runnables posted to this handler run on the main thread of the context given at first
        // creation.
        if (this.callbackMainHandler == null) {
            // register main handler on first usage for getting triggers on main thread
            this.callbackMainHandler = new Handler(context.getMainLooper());
        }
    }

    /** Make singleton from serialize and deserialize operation. */
    protected Epub3DownloadManager readResolve() {
        // instead of converting the read object, return the current singleton
        if (Epub3DownloadManager.sharedInstance != null) {
            throw new RuntimeException(
                    "Epub3DownloadManager: cannot be created through serialization");
        }
        return Epub3DownloadManager.sharedInstance;
    }

    /**
     * Passes content type and length through unchanged and only adds byte counting on the source.
     * Progress is silent until callback is set.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;

        public Callback callback;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody) {
            this.responseBody = responseBody;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Cached so repeated calls share one buffered stream and one running byte count
            // instead of wrapping the source again.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // Running total for this body. With three reads of 8192 bytes, the callback sees
                // 8192, then 16384, then 24576, each against contentLength.
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // At end of stream read returns -1, which adds 0 here but still triggers one
                    // last progress call with the final total.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // OkHttp reports a contentLength of -1 when the length is unknown, so the
                    // second argument can be -1.
                    callBackWithProgress(totalBytesRead, responseBody.contentLength());
                    return bytesRead;
                }
            };
        }

        private void callBackWithProgress(long totalBytesRead, long totalBytesCount) {
            if (this.callback == null) {
                return;
            }
            this.callback.downloadProgress(totalBytesRead, totalBytesCount);
        }
    }

    /**
     * Does nothing when callback is null. The shelf icon is then not refreshed either, because
     * both steps live in the posted runnable.
     */
    private void callDownloadCompleteCallback(final Callback callback, final String bookUid) {
        if (callbackMainHandler == null) {
            return;
        }
        if (callback == null) {
            return;
        }
        this.callbackMainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.downloadComplete(Epub3DownloadManager.this, bookUid);
                        Epub3DownloadManager.this.updateDownloadIconStatusForItemsWithBookUid(
                                bookUid);
                    }
                });
    }

    /**
     * Posts the failure to the main thread. A null callback means nothing is reported beyond the
     * caller's log line.
     */
    private void callDownloadFailedCallback(
            final Callback callback, final String bookUid, final String errorString) {
        if (callbackMainHandler == null) {
            return;
        }
        if (callback == null) {
            return;
        }
        this.callbackMainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.failedWithError(
                                Epub3DownloadManager.this, bookUid, errorString);
                    }
                });
    }

    /*
    File operations to get download and epub folders and setup download manager folder.
     */
    public File getDownloadRootFile() {
        // Lives under the app's cache directory, which Android may clear. hasDownloadedContent,
        // clearBookEpubs and getDownloadedBooks scan this folder.
        return new File(context.getCacheDir(), "epubDownloads");
    }

    public void setupDownloadManagerFolder() {
        File epubDownloadDir = getDownloadRootFile();
        // mkdirs also returns false when the folder already exists, so the second check logs only
        // when the path is missing or is not a directory.
        if (!epubDownloadDir.mkdirs()) {
            if (!epubDownloadDir.exists() || epubDownloadDir.isDirectory() == false) {
                debug_log("Could not create epubDownloadDir");
            }
        }
    }

    /*
     File operations helper methods to get "book epub" file.
    */
    public File getBookEpub3File(String bookUid) {
        // Maps a uid to "<uid>.epub" in the download root, e.g. "abc" to epubDownloads/abc.epub.
        // Every null uid shares the single name "unknown.epub".
        if (bookUid == null) {
            bookUid = "unknown.epub";
        } else {
            bookUid += ".epub";
        }
        return new File(this.getDownloadRootFile(), bookUid);
    }

    /*
    File operations to get "epubCache"
     */
    public File getCacheRootFile() {
        return new File(context.getCacheDir(), "epubCache");
    }

    /*
    File operation to get "book root cache file"
     */
    public File getBookRootCacheFile(String bookUid) {
        // A null uid maps to the "unknown" folder, matching the null case of getBookEpub3File.
        if (bookUid == null) {
            bookUid = "unknown";
        }
        return new File(this.getCacheRootFile(), bookUid);
    }

    /*
    Methods for checking if "book epub" is downloaded.
     */
    public boolean bookEpubIsDownloaded(String bookUid) {
        File file = getBookEpub3File(bookUid);
        // Checks only that the archive exists, not the extracted folder under epubCache.
        return file.exists();
    }

    public boolean bookListAreDownloaded(List<Book> bookList) {
        // An empty list counts as downloaded and null entries are skipped. A null list throws
        // here. The loop stops at the first book without an archive.
        if (bookList.size() == 0) {
            return true;
        }
        for (Book book : bookList) {
          if (book==null) {
            continue;
          }
            if (this.bookEpubIsDownloaded(book.uid) == false) {
                return false;
            }
        }
        return true;
    }

    /*
    Downloading list management methods
     */
    public synchronized void addBookToDownloadingList(String bookUid) {
        if (bookUid == null) {
            return;
        }
        if (this.downloadingList == null) {
            return;
        }
        // Keeps each uid at most once, so a repeated add is ignored.
        if (this.downloadingList.contains(bookUid) == false) {
            this.downloadingList.add(bookUid);
        }
    }

    public synchronized void removeBookFromDownloadingList(String bookUid) {
        if (bookUid == null) {
            return;
        }
        if (this.downloadingList == null) {
            return;
        }
        // Removes the single occurrence that add allows. A uid that is not in the list is ignored.
        this.downloadingList.remove(bookUid);
    }

    public synchronized boolean bookIsDownloading(String bookUid) {
        if (this.downloadingList == null) {
            return false;
        }
        return this.downloadingList.contains(bookUid);
    }

    /*
    internal download helper methods.
     */

    private Request getContentRegistryResourcesUrlManagerRequestForBookWithUid(String bookUid) {
        // Returns null when the uid is null or ILTResourcesUrlManager has no URL for it. The
        // caller turns a null request into a failure report.
        if (bookUid == null) {
            return null;
        }
        String resourcesUrl =
                ILTResourcesUrlManager.getInstance(this.context)
                        .getResourcesUrlForBookWithUid(bookUid);

        if (resourcesUrl == null || resourcesUrl.length() == 0) {
            debug_log("getContentRegistryResourcesUrlManagerRequestForPath:resourcesUrl is empty or null");
            return null;
        }

        HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(resourcesUrl).newBuilder();
        // Adds "book.epub" as one more path segment after the book's resource URL.
        httpUrlBuilder.addPathSegments("book.epub");
        HttpUrl httpUrl = httpUrlBuilder.build();
        Request request =
                new Request.Builder().url(httpUrl).header("User-Agent", this.userAgentString).build();

        return request;
    }

    private void performDownloadBookEpubForBookWithUid(String bookUid, final Callback callback) {
        // Every exit below removes the uid from the downloading list before reporting, so
        // bookIsDownloading is already false when the callback runs.
        Request request = getContentRegistryResourcesUrlManagerRequestForBookWithUid(bookUid);
        if (request == null) {
            debug_log("performDownloadBookEpubForBookWithUid:request == null");
            removeBookFromDownloadingList(bookUid);
            callDownloadFailedCallback(callback, bookUid, "performDownloadBookEpubForBookWithUid:request == null");
            return;
        }
        // enqueue runs the call on OkHttp's threads, so onResponse and onFailure, including the
        // file write and the unzip, run off the main thread.
        this.httpClient
                .newCall(request)
                .enqueue(
                        new okhttp3.Callback() {
                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                // try-with-resources closes the body on every path, including the
                                // early return after a write error.
                                try (ResponseBody responseBody = response.body()) {
                                    if (!response.isSuccessful()) {
                                        debug_log("performDownloadBookEpubForBookWithUid:error in response:" + response);
                                        removeBookFromDownloadingList(bookUid);
                                        callDownloadFailedCallback(callback, bookUid, response.toString());
                                    } else {
                                        File downloadedFile = getBookEpub3File(bookUid);
                                        try (BufferedSink bufferedSink =
                                                Okio.buffer(Okio.sink(downloadedFile))) {
                                            // Set before reading so every byte copied by writeAll
                                            // is counted against this call's callback. If the body
                                            // that reaches here is not the wrapped type, progress
                                            // is simply not reported.
                                            if (responseBody instanceof ProgressResponseBody) {
                                                ((ProgressResponseBody) responseBody).callback = callback;
                                            }
                                            bufferedSink.writeAll(responseBody.source());
                                        } catch (IOException e) {
                                            debug_log("performDownloadBookEpubForBookWithUid:write error:" + e.getMessage());
                                            // The partial archive is deleted so
                                            // bookEpubIsDownloaded does not count it as present.
                                            downloadedFile.delete();
                                            removeBookFromDownloadingList(bookUid);
                                            callDownloadFailedCallback(callback, bookUid, e.getMessage());
                                            return;
                                        }

                                        // Extraction runs on this network thread before completion
                                        // is reported. Its IOExceptions are only logged, so
                                        // downloadComplete is still posted after them.
                                        unzip_sync(bookUid);

                                        removeBookFromDownloadingList(bookUid);
                                        callDownloadCompleteCallback(callback, bookUid);
                                    }
                                    response.close();
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                // Covers request-level failures such as no connection or a
                                // timeout: the error is logged, the uid removed and the failure
                                // reported.
                                debug_log(e.getMessage());

                                removeBookFromDownloadingList(bookUid);
                                callDownloadFailedCallback(callback, bookUid, e.getMessage());
                            }
                        });
    }

    /*
    Downloading methods
     */
    public void downloadBookEpubForBookWithUid(String bookUid, final Callback callback) {
        // Only download if we don't already have available
        if (this.bookEpubIsDownloaded(bookUid)) {
            // Completion is still posted to the main thread, and the uid is never added to the
            // downloading list.
            callDownloadCompleteCallback(callback, bookUid);
            return;
        }
        // Added before any asynchronous step, so bookIsDownloading is true while the URL lookup
        // and the request are pending.
        this.addBookToDownloadingList(bookUid);
        // Without a selected service, the lookup step is skipped and the request uses whatever URL
        // ILTResourcesUrlManager already holds.
        boolean useIltResourcesUrlManager =
                (ILTApplication.selectedService != null)
                        ? (ILTApplication.selectedService.useILTResourcesUrlManager)
                        : false;
        // The value 900L is passed to hasResourcesUrlForBookWithUid as given. When that check is
        // false, the URL is fetched first and the download starts from its callback, which ignores
        // urlString and rereads the URL when the request is built.
        if (useIltResourcesUrlManager == true
                && ILTResourcesUrlManager.getInstance(this.context)
                        .hasResourcesUrlForBookWithUid(
                                bookUid, 900L)
                        == false) {
            ILTResourcesUrlManager.getInstance(this.context)
                    .getResourcesUrlForBookWithUid(
                            bookUid,
                            new ILTResourcesUrlManager.Callback() {
                                @Override
                                public void resourcesUrlStringValue(String urlString) {
                                    Epub3DownloadManager.this.performDownloadBookEpubForBookWithUid(
                                            bookUid, callback);
                                }
                            });
        } else {
            this.performDownloadBookEpubForBookWithUid(bookUid, callback);
        }
    }

    public void downloadBookEpubForBookList(
            List<? extends Book> bookList, final Callback callback) {
        // A null list does nothing. Each book starts its own download with the same callback, so
        // the callback gets one completion or failure per book.
        if (bookList == null) {
            return;
        }
        for (Book book : bookList) {
            this.downloadBookEpubForBookWithUid(book.uid, callback);
        }
    }

    /*
    Delete "book epub" methods
     */
    public void deleteBookEpubForBookWithUid(String bookUid) {
        // Removes only the archive; the extracted folder under epubCache stays.
        File bookEpubFile = getBookEpub3File(bookUid);
        if (bookEpubFile.exists()) {
            bookEpubFile.delete();
        }
    }

    public boolean hasDownloadedContent() {
        File epubDownloadDir = getDownloadRootFile();
        // listFiles returns null when the folder is missing or can't be listed, which counts as no
        // content.
        File[] downloadDirectoryFiles = epubDownloadDir.listFiles();
        if (downloadDirectoryFiles == null) {
            return false;
        }
        for (File downloadedFile : downloadDirectoryFiles) {
            // Only regular files count, so subfolders in the download root are ignored.
            if (downloadedFile.exists() && downloadedFile.isDirectory() == false) {
                return true;
            }
        }
        return false;
    }

    public void clearBookEpubs() {
        File epubDownloadDir = getDownloadRootFile();
        File[] downloadDirectoryFiles = epubDownloadDir.listFiles();
        if (downloadDirectoryFiles == null) {
            return;
        }

        for (File downloadedFile : downloadDirectoryFiles) {
            if (downloadedFile.exists() && downloadedFile.isDirectory() == false) {
                // Deletes archives only. Subfolders here and extracted content under epubCache are
                // kept, and failed deletes are ignored.
                downloadedFile.delete();
            }
        }
    }

    public List<BookMetaData> getDownloadedBooks() {
        File epubDownloadDir = getDownloadRootFile();
        File[] downloadDirectoryFiles = epubDownloadDir.listFiles();
        List<BookMetaData> books = new ArrayList<>();
        if (downloadDirectoryFiles == null) {
            return books;
        }

        for (File downloadedFile : downloadDirectoryFiles) {
            try {
                // Recovers the uid by stripping the extension ("abc.epub" gives "abc") and keeps
                // only uids that ILTAPI returns a book for. An exception for one file is logged
                // and the loop moves on.
                String bookUid = FilenameUtils.removeExtension(downloadedFile.getName());
                BookMetaData book = ILTAPI.getInstance().getBookWithUid(bookUid);
                if (book != null) {
                    books.add(book);
                }
            } catch (Exception e) {
                debug_log(e.getMessage());
            }
        }

        return books;
    }

    /*
    Unzip methods. Unzip to BookRootCacheFile.
     */
    private void createDirectoryIfNeeded(String dirPath) {
        // Same check as the File overload, but takes a path string.
        File dir = new File(dirPath);
        if (dir.exists()) {
            return;
        }
        if (dir.isDirectory()) {
            return;
        }
        dir.mkdirs();
    }

    private void createDirectoryIfNeeded(File file) {
        if (file == null) {
            return;
        }
        if (file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            return;
        }
        file.mkdirs();
    }

    private void unzip_sync(String bookUid) {
        // Extracts every entry of the archive into the book's cache folder, copying through a 1 KB
        // buffer.
        File zipFile = getBookEpub3File(bookUid);
        File destinationFolder = getBookRootCacheFile(bookUid);
        createDirectoryIfNeeded(destinationFolder);

        byte zipBuffer[] = new byte[1024];
        try (FileInputStream fileInputStream = new FileInputStream(zipFile);
                ZipInputStream zIn = new ZipInputStream(fileInputStream)) {
            ZipEntry zipEntry;
            while ((zipEntry = zIn.getNextEntry()) != null) {
                File newFile = new File(destinationFolder, zipEntry.getName());
                // Canonical paths resolve ".." and links, so an entry such as "../x" that would
                // land outside destinationFolder is rejected.
                String canonicalPath = newFile.getCanonicalPath();
                String destDirCanonicalPath = destinationFolder.getCanonicalPath();
                // entries must stay inside the destination folder
                if (!canonicalPath.equals(destDirCanonicalPath)
                        && !canonicalPath.startsWith(destDirCanonicalPath + File.separator)) {
                    // SecurityException is not an IOException, so the catch below does not handle
                    // it and it leaves this method.
                    throw new SecurityException("Zip file contained insecure file paths: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    createDirectoryIfNeeded(newFile);
                    continue;
                }
                File unzipFile = newFile;
                String unzipFileDir = unzipFile.getParent();
                // Creates parent folders for file entries whose directory entries come later or
                // are absent.
                new File(unzipFileDir).mkdirs();

                try (FileOutputStream fileOutputStream = new FileOutputStream(unzipFile)) {
                    int len;

                    // read returns -1 at the end of the current entry, which ends this copy loop.
                    while ((len = zIn.read(zipBuffer)) > 0) {
                        fileOutputStream.write(zipBuffer, 0, len);
                    }

                    fileOutputStream.close();
                }
                zIn.closeEntry();
            }

            zIn.close();
            fileInputStream.close();
        } catch (IOException e) {
            debug_log("unzip_sync:error:" + e.getMessage());
        }
    }

    public void unzip_async(String bookUid, final Callback callback) {
        // Runs on a background thread through AsyncTask.execute. unzipComplete is called on that
        // same thread, not posted to the main thread, and is called even after an extraction error
        // that was only logged.
        AsyncTask.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        unzip_sync(bookUid);
                        if (callback != null) {
                            callback.unzipComplete(
                                    Epub3DownloadManager.this, bookUid);
                        }
                    }
                });
    }

    private void updateDownloadIconStatusForItemsWithBookUid(String bookUid) {
        // Acts only when the stored context is a BookShelfActivity. It is called from the posted
        // completion runnable, so it runs on the main thread.
        if (this.context == null) {
            return;
        }
        if (!(this.context instanceof BookShelfActivity)) {
            return;
        }
        ((BookShelfActivity) this.context).updateDownloadIconStatusForItemsWithBookUid(bookUid);
    }



    /*
    Debug related
     */
    private void debug_log(String msg) {
        String TAG = getClass().getSimpleName();
        Log.d(TAG, msg);
    }
}
