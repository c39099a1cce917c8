package se.calbedex.polyglutt.services;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookCollection;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.models.BookShelfHistory;
import se.calbedex.polyglutt.models.CategoryInfo;
import se.calbedex.polyglutt.models.Subscription;
import se.calbedex.polyglutt.models.UsageLog;
import se.calbedex.polyglutt.models.UserProfile;

/**
 * ILTAPI is created eagerly by the static instance field, so the field initialisers and the
 * constructor run when the class is first touched: buildUserAgentString and both filter reads go
 * through ILTApplication at that moment. No endpoint is set then; kEndpoint and kFunctionsEndpoint
 * stay null until getInstance copies them from the selected service.
 */
public class ILTAPI {
    // cache file versions, part of the cache file names
    private static final int kProfilesCacheFileVersion = 2;
    /**
     * A version number is part of each cache file name, for example the subscriptions file ends in
     * _2.data, so raising one of these constants makes every reader open a new, absent file and
     * fall back to the network once; this class never deletes or reads the older file again.
     */
    private static final int kSubscriptionsCacheFileVersion = 2;
    private static final int kUserInformationCacheFileVersion = 2;
    private static final int kCategoriesCacheFileVersion = 1;
    private static final int kBookshelvesCacheFileVersion = 4;
    private static final int kBooksCacheFileVersion = 5;
    /**
     * Path of the all-books metadata list; getBookWithId reuses it as a prefix, so book 42 is
     * fetched from this path plus "/42", with the subscription query parameter added.
     */
    private static final String kEndpointMetadataForAllBooksPath = "v8/books";

    // singleton instance
    private static final ILTAPI instance = new ILTAPI();
    /**
     * Static and rewritten on every getInstance call from the selected service, so a service
     * switch reaches requests built after the next getInstance call. createRequestWithParameters
     * parses it with HttpUrl.parse, while the help URLs and the usage log URL append paths to it
     * as plain text, which yields a correct URL only when the endpoint ends with a slash.
     */
    private static String kEndpoint;
    /**
     * Base of the activity stream endpoint only; createActivityStreamPostRequest appends its path
     * to it as plain text.
     */
    private static String kFunctionsEndpoint;

    /**
     * One client serves every request here, so connections are pooled across calls. With 60-second
     * connect, read and write timeouts, a stalled server ends in onFailure, and the fetch methods
     * then deliver their empty fallback values.
     */
    private final OkHttpClient httpClient =
            new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
    /**
     * Every callback helper posts through this handler, so Callback methods run on the main thread
     * in the order they were posted. That order is what makes the cache-then-network pattern work:
     * the cached value is posted on the caller's thread before the request is even enqueued, so it
     * always reaches the callback before the network value.
     */
    Handler mainLooperHandler = new Handler(Looper.getMainLooper());

    // Data items
    public static Map<String, String> languagesCodeToShortMap = Collections.emptyMap();
    /**
     * Like the short-name map above, this starts as an immutable empty map and is only replaced
     * whole by updateLanguagesCodeMap after the new map has been fully built in a local variable,
     * so readers get the previous map or the finished new one.
     */
    public static  Map<String, String> languagesCodeToLongMap = Collections.emptyMap();
    // the number of books in the list of books that support the language
    public static Map<String, Integer> languageCodeBookCountMap = Collections.emptyMap();
    /**
     * Every book from the last delivered books response or cache, keyed by bookId and not filtered
     * by age, language or availability. getBookWithId reads it, so lookups by id also find books
     * that are left out of availableBooksList.
     */
    public SparseArray<BookMetaData> booksArray;
    /**
     * Subset of booksArray whose availability is full and that pass the age and language filters,
     * sorted with BookMetaData.titleComparator and rebuilt by updateAvailableBooksList. The search
     * methods, category listing and the language book counts work from this list, so it is null
     * until the first books delivery.
     */
    public List<BookMetaData> availableBooksList;
    /**
     * Shelves of the profile last passed to getBookshelvesForProfileWithCallback, each already
     * reduced by bookCollectionWithAvailableBooks. It is assigned on the caller's thread for
     * cached data and on an OkHttp thread for network data, and the favorites and collection
     * search code read it.
     */
    public List<BookCollection> bookShelfList;
    /**
     * Categories from the last run of the getCategoriesWithCallback adapter, keyed by categoryId;
     * the all-books pseudo category is not stored here, only in featuredCategoriesList.
     */
    public SparseArray<CategoryInfo> categoriesArray;
    /**
     * Featured categories in response order, with the subscription's all-books pseudo category (id
     * 0) at index 0 when CategoryInfo provides one; getAvailableFeaturedCategoriesList depends on
     * that id and localizeCategories on both id and position.
     */
    public List<CategoryInfo> featuredCategoriesList;
    /**
     * Lazily built result of getAvailableFeaturedCategoriesList; updateAvailableBooksList sets it
     * back to null so the next call recomputes it against the new book list.
     */
    public List<CategoryInfo> availableFeaturedCategoriesList;
    /**
     * Computed once while the singleton is constructed and sent as User-Agent on requests from
     * createRequestWithParameters, the content registry and the activity stream, but not on usage
     * log posts.
     */
    public String userAgentString = buildUserAgentString();
    /**
     * Age bounds of the current profile after updateAgeFiltersFromSettings has clamped them; a
     * book passes when its age range overlaps this range with both ends included.
     */
    private int lowerAgeFilter;
    private int upperAgeFilter;
    /**
     * System-wide minimum and maximum ages; bookWithinAgeRange uses them as a book's bounds when
     * its age text cannot be parsed.
     */
    private int minAgeFilter;
    private int maxAgeFilter;
    /**
     * Language filters from the profile settings, passed unchanged to the BookMetaData checks in
     * bookHasTextAndAudioLanguages and refreshed only by updateLanguageFiltersFromSettings.
     */
    private List<String> audioLanguageFilter;
    private String textLanguageFilter;
    /**
     * Seconds since the epoch, as given by getCurrentTime, at which the last books refresh was
     * started rather than finished; clearBookData resets it to 0, which makes bookDataIsUpToDate
     * false and makes the next refreshBooksIfNeeded reload.
     */
    private long lastBooksArraySyncTime;

    /**
     * Private so that instance is the only object; reading both filter sets here means
     * bookWithinAgeRange and bookHasTextAndAudioLanguages have settings to compare against before
     * any books arrive. Later settings changes reach these fields only through the public update
     * methods.
     */
    private ILTAPI(){
        updateAgeFiltersFromSettings();
        updateLanguageFiltersFromSettings();
    }
    /**
     * Resolves the service lazily: when none is selected yet it restores the stored service id and
     * looks it up, and throws a RuntimeException if that fails, so every caller needs a selected
     * or stored service. A reference kept from an earlier call still builds requests against
     * whatever endpoints the latest getInstance call copied in.
     */
    public static ILTAPI getInstance() {
        // restore the selected service from storage if none is selected yet
        if (ILTApplication.selectedService == null) {
            String selectedServiceId = ILTApplication.getStoredSelectedServiceId();
            if (selectedServiceId != null) {
                ILTApplication.selectedService = ILTService.getAvailableServiceWithId(selectedServiceId);
            }
            if (ILTApplication.selectedService == null)
                throw new RuntimeException("ILTAPI called without service selected");
        }
        kEndpoint = ILTApplication.selectedService.endpoint;
        kFunctionsEndpoint = ILTApplication.selectedService.functionsApiEndpoint;
        return instance;
    }

    /**
     * Make singleton from serialize and deserialize operation
     */
    protected ILTAPI readResolve() {
        if (instance != null) {
            throw new RuntimeException("ILTAPI: cannot be created through serialization");
        }
        return instance;
    }

    // we have to run callbacks on main thread
    private void runOnUiThread(Runnable runnable) {
        // Handler.post only queues the runnable, even when already on the main thread, so a
        // callback never runs inside the API method that triggered it; when the API is called from
        // the main thread, the code after the call finishes first.
        mainLooperHandler.post(runnable);
    }

    /**
     * Each of these helpers drops a null callback silently, which is what lets the overloads
     * without a Callback pass null, and captures the value as a final so the posted runnable
     * delivers exactly the value passed in.
     */
    private void callbackOnUIThreadWithBooleanValue(final Callback callback, final boolean value) {
        if (callback == null)
            return;
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.booleanValue(value);
                    }
                });
    }

    private void callbackOnUIThreadWithIntegerValue(final Callback callback, final int value) {
        if (callback == null)
            return;
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.integerValue(value);
                    }
                });
    }

    private void callbackOnUIThreadWithStringValue(final Callback callback, final String value) {
        if (callback == null)
            return;
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.stringValue(value);
                    }
                });
    }

    private void callbackOnUIThreadWithObjectValue(final Callback callback, final Object value) {
        if (callback == null)
            return;
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.objectValue(value);
                    }
                });
    }

    private void callbackOnUIThreadWithListValue(final Callback callback, final List<?> value) {
        if (callback == null)
            return;
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.listValue(value);
                    }
                });
    }

    /**
     * The array is handed over by reference; getAvailableBooksListWithCallback stores the
     * delivered array straight into booksArray, so receiver and class then share the same
     * SparseArray object.
     */
    private void callbackOnUIThreadWithSparseArrayBookMetaDataValue(final Callback callback, final SparseArray<BookMetaData> value) {
        if (callback == null)
            return;
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.sparseArrayBookMetaDataValue(value);
                    }
                });
    }

    private void callbackOnUIThreadWithStringMapValue(final Callback callback, final Map<String, ?> value) {
        if (callback == null)
            return;
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.stringMapValue(value);
                    }
                });
    }

    private void callbackOnUIThreadWithListBookCollectionValue(final Callback callback, final List<BookCollection> value) {
        if (callback == null)
            return;
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.listBookCollectionValue(value);
                    }
                });
    }

    /**
     * Reports any 2xx status as true and any other status or transport failure as false, without
     * reading the body. The okhttp3 callback runs on an OkHttp worker thread, so the result is
     * posted back to the main thread, and the response is closed to free its connection.
     */
    private void httpRequestWithBooleanValueCallback(
            final Request request, final Callback callback) {

        httpClient
                .newCall(request)
                .enqueue(
                        new okhttp3.Callback() {
                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                if (!response.isSuccessful()) {
                                    String errorStr = "error in response:" + response;
                                    debug_log(errorStr);
                                    callbackOnUIThreadWithBooleanValue(callback, false);
                                } else {
                                    callbackOnUIThreadWithBooleanValue(callback, true);
                                }

                                response.close();
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                callbackOnUIThreadWithBooleanValue(callback, false);
                                debug_log(e.getMessage());
                            }
                        });
    }

    /**
     * Stricter variant for endpoints with a fixed success status: a 2xx other than expected_code
     * is logged and reported as false. For example a bulk shelf call answered with 200 instead of
     * the expected 207 gives false here, while the plain helper would have given true.
     */
    private void httpRequestWithExpectedStatusCodeAndBooleanValueCallback(
            final Request request,
            final int expected_code,
            final Callback callback) {
        httpClient
                .newCall(request)
                .enqueue(
                        new okhttp3.Callback() {
                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                if (!response.isSuccessful()) {
                                    String errorStr = "error in response:" + response;
                                    debug_log(errorStr);
                                    callbackOnUIThreadWithBooleanValue(callback, false);
                                } else if (response.code() != expected_code) {
                                    String errorStr = "unexpected status code = "
                                            + Integer.toString(response.code());
                                    debug_log(errorStr);
                                    callbackOnUIThreadWithBooleanValue(callback, false);
                                } else {
                                    callbackOnUIThreadWithBooleanValue(callback, true);
                                }

                                response.close();
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                callbackOnUIThreadWithBooleanValue(callback, false);
                                debug_log(e.getMessage());
                            }
                        });
    }

    /**
     * Builds every authenticated API request: path segments are appended to the path of kEndpoint,
     * an optional subscription query parameter is added, and a fresh bearer token is read from
     * ILTOpenId. A null method means GET, unknown methods are logged and fall back to GET, and
     * post or patch with a null body set no method at all, which leaves the builder's default GET.
     */
    private Request createRequestWithParameters(
            String path,
            String HTTPMethod,
            Subscription subscription,
            RequestBody body) {
        // HttpUrl.parse returns null for a string that is not an absolute http or https URL, so
        // kEndpoint must be one here; addPathSegments then splits the path on slashes, turning
        // "v1/profiles/7" into three encoded segments.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(kEndpoint).newBuilder();
        urlBuilder.addPathSegments(path);

        if (subscription != null) {
            // Example: a subscription of type T turns .../v3/profiles into
            // .../v3/profiles?subscription=T, with the value percent-encoded by OkHttp.
            urlBuilder.addQueryParameter("subscription", subscription.subscriptionType);
        }

        HttpUrl url = urlBuilder.build();

        // The token is read when the request is built, not when it is sent, so a request built
        // before a token refresh still carries the older token.
        String token = ILTOpenId.getInstance().getAccessToken();
        String accessToken = "Bearer " + token;

        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder
                .url(url)
                .addHeader("Authorization", accessToken)
                .addHeader("Content-Type", "application/json");

        // header sets the single User-Agent value, so OkHttp does not add its own default, whereas
        // the two addHeader calls above append.
        if (this.userAgentString != null) {
            requestBuilder.header("User-Agent", this.userAgentString);
        }

        // Method names are matched ignoring case, so "POST" and "post" behave the same.
        if (HTTPMethod == null || HTTPMethod.equalsIgnoreCase("get")) {
            requestBuilder.get();

        } else if (HTTPMethod.equalsIgnoreCase("post")) {
            if (body != null) {
                requestBuilder.post(body);
            }
        } else if (HTTPMethod.equalsIgnoreCase("patch")) {
            if (body != null) {
                requestBuilder.patch(body);
            }
        } else if (HTTPMethod.equalsIgnoreCase("delete")) {
            requestBuilder.delete();

        } else {
            // default to get
            debug_log("invalid http method. assuming GET");
            requestBuilder.get();
        }

        return requestBuilder.build();
    }

    /**
     * These wrappers fix the method and leave the unused arguments null; only
     * createRequestForPathAndSubscription adds the subscription query parameter.
     */
    private Request createRequestForPath(String path) {
        return createRequestWithParameters(path, null, null, null);
    }

    private Request createRequestForPathAndSubscription(String path, Subscription subscription) {
        return createRequestWithParameters(path, null, subscription, null);
    }

    private Request createPostRequestForPathWithRequestBody(String path, RequestBody body) {
        return createRequestWithParameters(path, "post", null, body);
    }

    private Request createPatchRequestForPathWithRequestBody(String path, RequestBody body) {
        return createRequestWithParameters(path, "patch", null, body);
    }

    private Request createDeleteRequestForPath(String path) {
        return createRequestWithParameters(path, "delete", null, null);
    }

    /**
     * Overwrites the whole file with inputData using OutputStreamWriter's default charset; any
     * failure is only logged, so a cache write problem costs at most an extra network round trip
     * later and never reaches the caller as an error.
     */
    private void writeDataToFile(String inputData, File cacheFile) {
        try (FileOutputStream fOut = new FileOutputStream(cacheFile);
             OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
            myOutWriter.write(inputData);
            myOutWriter.close();

        } catch (Exception e) {
            // nothing to do here, no data will be cached, which is not a disaster
            debug_log(e.getMessage());
        }
    }

    /**
     * Never returns null: a missing or unreadable file gives an empty string, which is why the
     * callers test length() > 0 instead of catching exceptions. The file is read in chunks of up
     * to 20480 characters until read returns -1; the buffer size only changes the number of reads,
     * not the result.
     */
    private String readDataFromFile(File cacheFile) {
        StringBuilder builder = new StringBuilder();
        try {
            FileInputStream inputStream = new FileInputStream(cacheFile);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            char[] inputBuffer = new char[20480];
            int numberCharsRead = 0;
            do {
                numberCharsRead = inputStreamReader.read(inputBuffer);
                if (numberCharsRead > 0) {
                    String readString = String.copyValueOf(inputBuffer, 0, numberCharsRead);
                    builder.append(readString);
                }

            } while (numberCharsRead > 0);

            inputStreamReader.close();

        } catch (Exception e) {
            // exception here means no cached data will be available
            debug_log(e.getMessage());
        }

        return builder.toString();
    }

    // Called when the server answers 403; logs the user out.
    static Boolean notAuthorizedKickoutInProgress = false;

    /**
     * Logs out through ILTOpenId when a fetch sees a 403. The flag makes a call that arrives while
     * logout() is still running return at once, and it is cleared as soon as logout() returns, so
     * a later 403 logs out again.
     */
    private void notAuthorizedKickout() {
        debug_log("notAuthorizedKickout");
        if (notAuthorizedKickoutInProgress) return;
        notAuthorizedKickoutInProgress = true;
        ILTOpenId.getInstance().logout();

        notAuthorizedKickoutInProgress = false;
    }

    /**
     * Whole seconds since the epoch; all sync-time arithmetic here uses this unit, e.g. the
     * one-day staleness limit is 24 * 60 * 60 = 86400 seconds.
     */
    public long getCurrentTime(){
        return System.currentTimeMillis() / 1000L;
    }

    // Subscriptions

    private File getSubscriptionsCacheFile() {
        // One file per signed-in user (idToken_sub) and cache version, e.g.
        // subscriptions_<sub>_2.data in the app cache directory; Locale.ENGLISH keeps the %d
        // digits ASCII whatever the device locale.
        String fileName =
                String.format(
                        Locale.ENGLISH, "subscriptions_%s_%d.data", ILTOpenId.getInstance().idToken_sub, kSubscriptionsCacheFileVersion);
        return new File(ILTApplication.getApp().getCacheDir(), fileName);
    }

    private void writeSubscriptionDataToFile(String inputData) {
        this.writeDataToFile(inputData, getSubscriptionsCacheFile());
    }

    /**
     * Parses a JSON array of subscription objects. Items are added one by one, so a malformed
     * element stops the loop and the items before it are still returned; text that is not a JSON
     * array, including the empty string, yields an empty list.
     */
    private List<Subscription> getSubscriptionListFromJSONString(String inputString) {
        List<Subscription> return_list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(inputString);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                Subscription subscription = new Subscription(obj);
                return_list.add(subscription);
            }
        } catch (Exception e) {
            // no data
            debug_log(e.getMessage());
        }
        return return_list;
    }

    /**
     * Convenience overload that serves cached subscriptions first.
     */
    public void getSubscriptionsWithCallback(final Callback callback) {
        getSubscriptionsWithCallback(callback, true);
    }

    /**
     * Callback contract shared with the user, profile, category, shelf and book fetches: listValue
     * runs with the cached list when useCache is true and the cache file has content, and again
     * with the server list when a 200 body differs from the cached text. When neither happened an
     * empty list is delivered, so the caller is not left waiting when the server returns nothing
     * usable or the request fails. A null callback returns before any file or network work.
     */
    public void getSubscriptionsWithCallback(final Callback callback, Boolean useCache) {
        if (callback == null)
            return;

        // The outcome of the cache step is copied into a final local below because the anonymous
        // OkHttp callback can only capture effectively final variables.
        boolean haveCalledBack = false;

        final String cachedSubscriptionsJSONString = readDataFromFile(getSubscriptionsCacheFile());
        if (useCache && (cachedSubscriptionsJSONString != null) && (cachedSubscriptionsJSONString.length() > 0)) {
            List<Subscription> subscriptionList = getSubscriptionListFromJSONString(cachedSubscriptionsJSONString);
            callbackOnUIThreadWithListValue(callback, subscriptionList);
            haveCalledBack = true;
        }
        final boolean outerHaveCalledBack = haveCalledBack;

        Request request = createRequestForPath("v1/subscriptions");
        httpClient
                .newCall(request)
                .enqueue(
                        new okhttp3.Callback() {
                            // The network-side flag lives as a field of the anonymous callback
                            // because it has to be changed from inside onResponse.
                            boolean innerHaveCalledBack = false;

                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                ResponseBody responseBody = response.body();
                                // Only an exact 200 with a body is used: 403 triggers the logout,
                                // and every other status, including other 2xx codes, leaves the
                                // flags unset so the empty-list fallback below decides.
                                if (response.code() == 403) {
                                    // not authorized
                                    debug_log("getSubscriptionsWithCallback: error 403 in response:" + response);
                                    notAuthorizedKickout();
                                } else if (response.code() != 200) {
                                    debug_log("getSubscriptionsWithCallback: code != 200 in response:" + response);
                                    // we will eventually call the callback with empty list, if we havent called it before
                                } else if (responseBody == null) {
                                    debug_log("getSubscriptionsWithCallback: no data in response" + response);
                                } else {
                                    // string() reads and decodes the whole body and may be called
                                    // only once per response.
                                    String responseBodyString = responseBody.string();
                                    // deserialize potential subscription data and call callback, but only if we have new data
                                    if (!(responseBodyString.equals(cachedSubscriptionsJSONString))) {
                                        // An identical body means the caller already has this data
                                        // from the cache, so neither the file nor the caller is
                                        // touched again; a changed body is cached before it is
                                        // delivered, so the next call's cache step sees it.
                                        writeSubscriptionDataToFile(responseBodyString);
                                        List<Subscription> subscriptionList =
                                            getSubscriptionListFromJSONString(responseBodyString);
                                        callbackOnUIThreadWithListValue(
                                                callback, subscriptionList);
                                        innerHaveCalledBack = true;
                                    } // has new data
                                } // has data
                                // Closing releases the connection; calling close after string()
                                // has already consumed the body is allowed.
                                response.close();

                                // if we never called back, lets call with an empty list
                                if (!outerHaveCalledBack && !innerHaveCalledBack) {
                                    // Example: no cache file and a 500 response leave both flags
                                    // false, so the caller still gets one empty list.
                                    callbackOnUIThreadWithListValue(
                                            callback, new ArrayList<Subscription>());
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                // if we never called back, lets call with an empty list
                                if (!outerHaveCalledBack && !innerHaveCalledBack) {
                                    callbackOnUIThreadWithListValue(
                                            callback, new ArrayList<Subscription>());
                                }
                                debug_log(e.getMessage());
                            }
                        });
    }

    // User

    private File getUserInformationCacheFile() {
        // Same naming scheme as the subscriptions file: one file per user and cache version,
        // shared by all subscriptions.
        String fileName =
                String.format(
                        Locale.ENGLISH,
                        "userinformation_%s_%d.data",
                        ILTOpenId.getInstance().idToken_sub,
                        kUserInformationCacheFileVersion);
        return new File(ILTApplication.getApp().getCacheDir(), fileName);
    }

    private void writeUserInformationDataToFile(String inputData) {
        this.writeDataToFile(inputData, getUserInformationCacheFile());
    }

    /**
     * Converts the user JSON into a map whose values are raw Lists because their element types
     * differ: "roles" holds Strings, "subscriptions" holds Subscription objects and the optional
     * "age_filter_max" holds one Integer. A missing "roles" or "subscriptions" array throws inside
     * the try, so the map keeps only the entries put before the failure, which is an empty map
     * when roles are missing.
     */
    private Map<String, List> getUserInformationMapFromJSONString(String inputString) {
        Map<String, List> return_map = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(inputString);

            // roles
            JSONArray roles_array = obj.getJSONArray("roles");
            // getString throws when a role object lacks "role", which ends parsing of the whole
            // map at this point.
            List<String> roleStringList = new ArrayList<>();
            for (int i = 0; i < roles_array.length(); ++i) {
                JSONObject role_obj = roles_array.getJSONObject(i);
                String roleString = role_obj.getString("role");
                roleStringList.add(roleString);
            }

            // The guest flag is folded in as a pseudo role, so callers only have to look at the
            // "roles" list.
            boolean is_guest = obj.optBoolean("guest", false);
            if (is_guest) {
                roleStringList.add("guest");
            }

            return_map.put("roles", roleStringList);

            // subscriptions

            JSONArray subscriptions_array = obj.getJSONArray("subscriptions");
            List<Subscription> subscriptionList = new ArrayList<>();
            for (int i = 0; i < subscriptions_array.length(); ++i) {
                JSONObject subscription_obj = subscriptions_array.getJSONObject(i);
                Subscription subscription = new Subscription(subscription_obj);
                subscriptionList.add(subscription);
            } // subscriptions array loop

            // A guardian without a preschool consumer subscription only gets preschool home access
            if (roleStringList.contains("guardian")) {
                Subscription preschool_consumerSubscription = new Subscription("polyglutt-preschool-consumer");
                if (!subscriptionList.contains(preschool_consumerSubscription)) {
                    subscriptionList.clear();
                    Subscription preschool_home_access_subscription = new Subscription("polyglutt-preschool-home-access");
                    subscriptionList.add(preschool_home_access_subscription);
                } // does not contain Subscription type for preschool
            }

            return_map.put("subscriptions", subscriptionList);

            // settings
            JSONObject settingsObj = obj.optJSONObject("settings");
            // Settings are optional; without them no "age_filter_max" entry is added.
            if (settingsObj != null) {
                // optString turns a numeric value into its text as well, so both "6" and 6 end up
                // as 6 through parseInt; an absent key gives the empty default, and optInt then
                // yields 0. Text that is not a number is ignored and leaves 0.
                String ageFilterMaxString = settingsObj.optString("age_filter_max", "");
                int ageFilterMax = 0;
                if (ageFilterMaxString.length() == 0) {
                    ageFilterMax = settingsObj.optInt("age_filter_max", 0);
                } else {
                    try {
                        ageFilterMax = Integer.parseInt(ageFilterMaxString);
                    } catch (Exception ignore) {
                        // ignore
                    }
                }

                // Zero and negative values mean no limit here, so the key appears only for a
                // positive maximum, wrapped in a one-element list to fit the map's value type.
                if (ageFilterMax > 0) {
                    List<Integer> ageFilterMaxList = new ArrayList<>();
                    ageFilterMaxList.add(ageFilterMax);
                    return_map.put("age_filter_max", ageFilterMaxList);
                }
            }

        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return return_map;
    }

    public void getUserInformationWithCallback(final Callback callback) {
        getUserInformationWithCallback(callback, true);
    }

    /**
     * Same cache-then-network contract as getSubscriptionsWithCallback, delivered through
     * stringMapValue; the fallback is an empty HashMap, so callers must treat every key as
     * possibly absent.
     */
    public void getUserInformationWithCallback(final Callback callback, boolean useCache) {
        if (callback == null)
            return;

        boolean haveCalledBack = false;

        final String cachedUserInformatoinJSONString = readDataFromFile(getUserInformationCacheFile());
        if (useCache && (cachedUserInformatoinJSONString != null) && (cachedUserInformatoinJSONString.length() > 0)) {
            Map<String, List> userInformationMap = getUserInformationMapFromJSONString(cachedUserInformatoinJSONString);
            callbackOnUIThreadWithStringMapValue(callback, userInformationMap);
            haveCalledBack = true;
        }
        final boolean outerHaveCalledBack = haveCalledBack;

        Request request = createRequestForPath("v2/user");
        httpClient
                .newCall(request)
                .enqueue(
                        new okhttp3.Callback() {
                            boolean innerHaveCalledBack = false;

                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {

                                ResponseBody responseBody = response.body();
                                if (response.code() == 403) {
                                    // not authorized
                                    debug_log("getUserInformationWithCallback: error 403 in response:" + response);
                                    notAuthorizedKickout();
                                } else if (response.code() != 200) {
                                    debug_log("getUserInformationWithCallback: code != 200 in response:" + response);
                                    // we will eventually call the callback with empty list, if we havent called it before
                                } else if (responseBody == null) {
                                    debug_log("getUserInformationWithCallback: no data in response" + response);
                                } else {
                                    String responseBodyString = responseBody.string();
                                    if (!(responseBodyString.equals(cachedUserInformatoinJSONString))) {
                                        writeUserInformationDataToFile(responseBodyString);
                                        Map<String, List> userInformationMap = getUserInformationMapFromJSONString(responseBodyString);
                                        callbackOnUIThreadWithStringMapValue(callback, userInformationMap);
                                        innerHaveCalledBack = true;
                                    } // contains new map

                                } // has data
                                response.close();

                                // if we never called back, lets call with an empty array
                                if (!outerHaveCalledBack && !innerHaveCalledBack) {
                                    callbackOnUIThreadWithStringMapValue(callback, new HashMap<String, List>());
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                // if we never called back, lets call with an empty array
                                if (!outerHaveCalledBack && !innerHaveCalledBack) {
                                    callbackOnUIThreadWithStringMapValue(callback, new HashMap<String, List>());
                                }
                                debug_log(e.getMessage());
                            }
                        });
    }

    // Profiles

    private File getProfilesCacheFile(Subscription subscription) {
        // One file per user, subscription type and cache version; the subscription is dereferenced
        // here, so it must not be null.
        String fileName =
                String.format(
                        Locale.ENGLISH,
                        "profiles_%s_%s_%d.data",
                        ILTOpenId.getInstance().idToken_sub,
                        subscription.subscriptionType,
                        kProfilesCacheFileVersion);
        return new File(ILTApplication.getApp().getCacheDir(), fileName);
    }

    private void writeProfileDataToFile(Subscription subscription, String inputData) {
        this.writeDataToFile(inputData, getProfilesCacheFile(subscription));
    }

    /**
     * Same partial-result parsing as the subscription list: entries before a malformed element
     * survive.
     */
    private List<UserProfile> getProfileListFromJSONString(String inputString) {
        List<UserProfile> return_list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(inputString);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                UserProfile user_profile = new UserProfile(obj);
                return_list.add(user_profile);
            }
        } catch (Exception e) {
            // no data
            debug_log(e.getMessage());
        }
        return return_list;
    }

    /**
     * Convenience overload that serves cached profiles first.
     */
    public void getProfilesWithCallback(Subscription subscription, final Callback callback) {
        getProfilesWithCallback(subscription, callback, true);
    }

    /**
     * Cache-then-network like the subscriptions fetch; the request carries the subscription as a
     * query parameter and the cache file is keyed by its type, so profiles of different
     * subscriptions are cached separately.
     */
    public void getProfilesWithCallback(final Subscription _subscription, final Callback callback, boolean useCache) {
        if (callback == null)
            return;

        boolean haveCalledBack = false;

        final String cachedProfilesJSONString = readDataFromFile(getProfilesCacheFile(_subscription));
        if (useCache && (cachedProfilesJSONString != null) && (cachedProfilesJSONString.length() > 0)) {
            List<UserProfile> profileList = getProfileListFromJSONString(cachedProfilesJSONString);
            callbackOnUIThreadWithListValue(callback, profileList);
            haveCalledBack = true;
        }
        final boolean outerHaveCalledBack = haveCalledBack;

        Request request = createRequestForPathAndSubscription("v3/profiles", _subscription);
        httpClient
                .newCall(request)
                .enqueue(
                        new okhttp3.Callback() {
                            boolean innerHaveCalledBack = false;

                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {

                                ResponseBody responseBody = response.body();
                                if (response.code() == 403) {
                                    // not authorized
                                    debug_log("getProfilesWithCallback: error 403 in response:" + response);
                                    notAuthorizedKickout();
                                } else if (response.code() != 200) {
                                    debug_log("getProfilesWithCallback: code != 200 in response:" + response);
                                    // we will eventually call the callback with empty list, if we havent called it before
                                } else if (responseBody == null) {
                                    debug_log("getProfilesWithCallback: no data in response" + response);
                                } else {
                                    String responseBodyString = responseBody.string();
                                    if (!responseBodyString.equals(cachedProfilesJSONString)) {
                                        // deserialize potential profile data and call callback, but only if we have new data
                                        writeProfileDataToFile(_subscription, responseBodyString);
                                        List<UserProfile> profileList =
                                            getProfileListFromJSONString(responseBodyString);
                                        callbackOnUIThreadWithListValue(callback, profileList);
                                        innerHaveCalledBack = true;
                                    } // has new data
                                } // has data
                                response.close();

                                // if we never called back, lets call with an empty array
                                if (!outerHaveCalledBack && !innerHaveCalledBack) {
                                    callbackOnUIThreadWithListValue(
                                            callback, new ArrayList<UserProfile>());
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                // if we never called back, lets call with an empty array
                                if (!outerHaveCalledBack && !innerHaveCalledBack) {
                                    callbackOnUIThreadWithListValue(
                                            callback, new ArrayList<UserProfile>());
                                }
                                debug_log(e.getMessage());
                            }
                        });
    }

    /**
     * Diagnostic request that only logs the profiles response body: it sends no subscription
     * parameter, touches no cache and calls nothing back.
     */
    public void getProfilesTest() {

        Request request = createRequestForPath("v3/profiles");
        httpClient
                .newCall(request)
                .enqueue(
                        new okhttp3.Callback() {
                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                // try-with-resources closes the body even if string() throws; the
                                // explicit response.close afterwards closes the same body again,
                                // which is allowed.
                                try (ResponseBody responseBody = response.body()) {
                                    if (!response.isSuccessful()) {
                                        String errorStr = "error in response:" + response;
                                        debug_log(errorStr);
                                    } else if (responseBody == null) {
                                        String errorStr = "no data in response" + response;
                                        debug_log(errorStr);
                                    } else {
                                        String responseBodyString = responseBody.string();
                                        String testStr =
                                                "responseBodyString: " + responseBodyString;
                                        debug_log(testStr);
                                    }

                                    response.close();
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                debug_log(e.getMessage());
                            }
                        });
    }

    /**
     * Builds {"name", "subscription", "avatar"} as JSON text. org.json drops a key whose value is
     * null, so a null name or avatar leaves that key out, while a null subscription throws inside
     * the try and makes this return null, which the callers report as a false callback.
     */
    private String newProfileWithNameAndAvatarAsJSONString(
            Subscription _subscription, String _name, String _avatar) {
        String testJsonBodyString = null;
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("name", _name).put("subscription", _subscription.subscriptionType).put("avatar", _avatar);

            testJsonBodyString = jsonBody.toString();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return testJsonBodyString;
    }

    /**
     * Fire-and-forget overload: the null callback makes every helper skip delivery.
     */
    public void createProfileWithNameAndAvatar(Subscription _subscription, String _name, String _avatar) {
        createProfileWithNameAndAvatar(_subscription, _name, _avatar, null);
    }

    /**
     * POST to v2/profiles; the boolean result is true for any 2xx, and the response body and
     * headers are not read, so the new profile's id is not available from this call.
     */
    public void createProfileWithNameAndAvatar(
            Subscription _subscription, String _name, String _avatar, Callback callback) {

        String jsonBodyString =
                newProfileWithNameAndAvatarAsJSONString(_subscription, _name, _avatar);
        if (jsonBodyString == null) {
            callbackOnUIThreadWithBooleanValue(callback, false);
            return;
        }

        Request request =
                createPostRequestForPathWithRequestBody(
                                "v2/profiles",
                                RequestBody.create(
                                        jsonBodyString,
                                        MediaType.parse("application/json; charset=utf-8")));

        httpRequestWithBooleanValueCallback(request, callback);
    }

    public void updateProfileWithIdWithNameAndAvatar(
            Subscription _subscription, int _profile_id, String _name, String _avatar) {
        updateProfileWithIdWithNameAndAvatar(_subscription, _profile_id, _name, _avatar, null);
    }

    /**
     * PATCH to v1/profiles/<id>, e.g. v1/profiles/7 for profile 7, with the same three-key body as
     * creation; the subscription travels in the body, not in the query.
     */
    public void updateProfileWithIdWithNameAndAvatar(
            Subscription _subscription,
            int _profile_id,
            String _name,
            String _avatar,
            Callback callback) {

        String pathString = "v1/profiles/" + Integer.toString(_profile_id);

        String jsonBodyString =
                newProfileWithNameAndAvatarAsJSONString(_subscription, _name, _avatar);
        if (jsonBodyString == null) {
            callbackOnUIThreadWithBooleanValue(callback, false);
            return;
        }

        Request request =
                createPatchRequestForPathWithRequestBody(
                                pathString,
                                RequestBody.create(
                                        jsonBodyString,
                                        MediaType.parse("application/json; charset=utf-8")));

        httpRequestWithBooleanValueCallback(request, callback);
    }

    /**
     * Fire-and-forget overload of the profile delete.
     */
    public void deleteProfileWithId(int _profile_id) {
        deleteProfileWithId(_profile_id, null);
    }

    /**
     * DELETE v1/profiles/<id>; true for any 2xx.
     */
    public void deleteProfileWithId(int _profile_id, Callback callback) {
        String pathString = "v1/profiles/" + Integer.toString(_profile_id);

        Request request = createDeleteRequestForPath(pathString);

        httpRequestWithBooleanValueCallback(request, callback);
    }

    //  Categories

    private File getCategoriesCacheFile(Subscription subscription) {
        // One file per user, subscription type and cache version, e.g.
        // categories_<sub>_<type>_1.data.
        String fileName =
                String.format(
                        Locale.ENGLISH,
                        "categories_%s_%s_%d.data",
                        ILTOpenId.getInstance().idToken_sub,
                        subscription.subscriptionType,
                        kCategoriesCacheFileVersion);
        return new File(ILTApplication.getApp().getCacheDir(), fileName);
    }

    private void writeCategoriesDataToFile(Subscription subscription, String inputData) {
        this.writeDataToFile(inputData, getCategoriesCacheFile(subscription));
    }

    /**
     * Same partial-result parsing as the subscription list.
     */
    private List<CategoryInfo> getCategoriesListFromJSONString(String inputString) {
        List<CategoryInfo> return_list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(inputString);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                CategoryInfo category_info = new CategoryInfo(obj);
                return_list.add(category_info);
            }
        } catch (Exception e) {
            // no data
            debug_log(e.getMessage());
        }
        return return_list;
    }

    /**
     * Same cache-then-network contract as the subscriptions fetch, keyed by subscription;
     * listValue receives the raw CategoryInfo list and this method does not update
     * categoriesArray, which only the two-argument adapter below does.
     */
    public void getCategoriesWithCallback(
            final Subscription subscription, final Callback callback, boolean useCache) {
        /**
         * Note: if we are not authorized and have not called back from the cache,
         * we will get an empty list.
         */
        if (callback == null)
            return;

        boolean haveCalledBack = false;

        final String cachedCategoriesJSONString = readDataFromFile(getCategoriesCacheFile(subscription));
        if (useCache && (cachedCategoriesJSONString != null) && (cachedCategoriesJSONString.length() > 0)) {
            List<CategoryInfo> categoriesList = getCategoriesListFromJSONString(cachedCategoriesJSONString);
            callbackOnUIThreadWithListValue(callback, categoriesList);
            haveCalledBack = true;
        }
        final boolean outerHaveCalledBack = haveCalledBack;

        Request request = createRequestForPathAndSubscription("v1/categories", subscription);
        httpClient.newCall(request)
            .enqueue(new okhttp3.Callback() {
                boolean innerHaveCalledBack = false;

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody responseBody = response.body();
                    if (response.code() == 403) {
                        // not authorized
                        debug_log("getCategoriesWithCallback: error 403 in response:" + response);
                        notAuthorizedKickout();
                    } else if (response.code() != 200) {
                        debug_log("getCategoriesWithCallback: code != 200 in response:" + response);
                        // we will eventually call the callback with empty list, if we havent called it before
                    } else if (responseBody == null) {
                        debug_log("getCategoriesWithCallback: no data in response" + response);
                    } else {
                        String responseBodyString = responseBody.string();
                        if (!responseBodyString.equals(cachedCategoriesJSONString)) {
                            // deserialize potential category data and call callback, but only if we have new data
                            writeCategoriesDataToFile(subscription, responseBodyString);
                            List<CategoryInfo> categoriesList = getCategoriesListFromJSONString(responseBodyString);
                            callbackOnUIThreadWithListValue(callback, categoriesList);
                            innerHaveCalledBack = true;
                        } // has new data
                    } // has data
                    response.close();

                    // if we never called back, lets call with an empty array
                    if (!outerHaveCalledBack && !innerHaveCalledBack) {
                        callbackOnUIThreadWithListValue(callback, new ArrayList<CategoryInfo>());
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // if we never called back, lets call with an empty array
                    if (!outerHaveCalledBack && !innerHaveCalledBack) {
                        callbackOnUIThreadWithListValue(callback, new ArrayList<CategoryInfo>());
                    }
                    debug_log(e.getMessage());
                }
            });
    }

    /**
     * Wraps the caller's callback so that every delivered list, cached or fresh, first rebuilds
     * categoriesArray and featuredCategoriesList and then reaches the caller with the same raw
     * list. The wrapper already runs on the main thread because the inner call posts it, so the
     * caller is invoked directly, possibly twice for one call. The cache is always used here.
     */
    public void getCategoriesWithCallback(final Subscription subscription, final Callback callback) {
        // adapter for ease of use.
        getCategoriesWithCallback(
            subscription,
            new Callback() {
                public void listValue(
                    List<?> value) {
                    SparseArray<CategoryInfo> newCategoriesArray =
                        new SparseArray<>();
                    List<CategoryInfo> newFeaturedCategoriesList =
                        new ArrayList<>();

                    // The pseudo category is put first in the featured list only, not in
                    // categoriesArray, which is why getAvailableFeaturedCategoriesList keeps it
                    // unconditionally and localizeCategories localizes it separately.
                    CategoryInfo allCategoriesCategoryInfo =
                        CategoryInfo.allBooksCategoryInfoForSubscription(subscription);
                    if (allCategoriesCategoryInfo != null) {
                        newFeaturedCategoriesList.add(allCategoriesCategoryInfo);
                    }

                    for (Object obj : value) {
                        if (obj instanceof CategoryInfo) {
                            CategoryInfo categoryInfo = (CategoryInfo) obj;

                            // append is tuned for rising ids but falls back to an ordinary put
                            // otherwise, so a repeated categoryId keeps the last CategoryInfo.
                            newCategoriesArray.append(
                                categoryInfo.categoryId, categoryInfo);

                            if (categoryInfo.featured) {
                                newFeaturedCategoriesList.add(categoryInfo);
                            }
                        }
                    }
                    // Both fields are replaced only after the new collections are complete.
                    categoriesArray = newCategoriesArray;
                    featuredCategoriesList = newFeaturedCategoriesList;

                    callback.listValue(value);
                }
            },
            true);
    }

    /**
     * Re-localizes the names in place. Apart from the pseudo category, each featured category is
     * the same object that the adapter stored in categoriesArray, so localizing the array also
     * updates the featured list.
     */
    public void localizeCategories() {
        // localize the All_books string in the special "all" category
        if (featuredCategoriesList != null) {
            if (featuredCategoriesList.size() > 0) {
                CategoryInfo firstcategory = featuredCategoriesList.get(0);
                if (firstcategory.categoryId == 0) firstcategory.localizeName();
            }
        }

        if (categoriesArray != null) {
            for (int index = 0; index < categoriesArray.size(); index++) {
                CategoryInfo categoryInfo = categoriesArray.valueAt(index);
                categoryInfo.localizeName();
            }
            debug_log(categoriesArray.toString());
        }
    }

    /**
     * Returns an empty string, never null, when categories are not loaded or the id is unknown, so
     * lists built from it contain "" for such ids.
     */
    public String localizedNameForCategoryId(int categoryId) {
        if (categoriesArray == null) return "";
        CategoryInfo categoryInfo = categoriesArray.get(categoryId);
        if (categoryInfo == null) return "";
        return categoryInfo.localizedName;
    }

    /**
     * Collects the set of category ids used by any book in availableBooksList, e.g. books with [3,
     * 5] and [5, 9] give {3, 5, 9}; the get test only skips ids already marked.
     */
    private SparseBooleanArray tallyAvailableCategoryIds() {
        SparseBooleanArray availableCategoryIdsBooleanArray =
                new SparseBooleanArray();

        if (availableBooksList != null) {
            for (BookMetaData bookMetaData : availableBooksList) {
                if (bookMetaData.categories != null) {
                    for (Integer category : bookMetaData.categories) {
                        if (!availableCategoryIdsBooleanArray.get(category)) {
                            availableCategoryIdsBooleanArray.put(category, true);
                        }
                    }
                }
            }
        }

        return availableCategoryIdsBooleanArray;
    }

    /**
     * Featured categories that have at least one available book, in featured order, computed once
     * and reused until updateAvailableBooksList clears it. Example: featured [all(0), 3, 8] and
     * available books using {3, 5} give [all, 3]. featuredCategoriesList is iterated without a
     * null check, so categories must have been delivered through the adapter first.
     */
    public List<CategoryInfo> getAvailableFeaturedCategoriesList() {
        if (availableFeaturedCategoriesList == null) {
            // tally all categories from available books
            SparseBooleanArray availableCategoryIdsBooleanMap = tallyAvailableCategoryIds();
            availableFeaturedCategoriesList = new ArrayList<>();
            // keep the featured categories that have available books
            for (CategoryInfo categoryInfo : featuredCategoriesList) {

                if (categoryInfo.categoryId == 0) {
                    // the 'all categories' pseudo category
                    availableFeaturedCategoriesList.add(categoryInfo);
                } else if (availableCategoryIdsBooleanMap.get(categoryInfo.categoryId)) {
                    availableFeaturedCategoriesList.add(categoryInfo);
                }
            }
        }
        return availableFeaturedCategoriesList;
    }

    // Bookshelves

    private File getBookshelvesCacheFile(int profile_id) {
        // Shelves are cached per user and profile id, not per subscription, e.g.
        // bookshelves_<sub>_7_4.data for profile 7.
        String fileName =
                String.format(
                        Locale.ENGLISH,
                        "bookshelves_%s_%d_%d.data",
                        ILTOpenId.getInstance().idToken_sub,
                        profile_id,
                        kBookshelvesCacheFileVersion);
        return new File(ILTApplication.getApp().getCacheDir(), fileName);
    }

    private void writeBookshelvesDataToFile(int profile_id, String inputData) {
        this.writeDataToFile(inputData, getBookshelvesCacheFile(profile_id));
    }

    /**
     * Same partial-result parsing as the subscription list; the callers filter the collections
     * afterwards.
     */
    private List<BookCollection> getBookshelvesListFromJSONString(String inputString) {
        List<BookCollection> return_list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(inputString);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                BookCollection book_collection = new BookCollection(obj);
                return_list.add(book_collection);
            }
        } catch (Exception e) {
            // no data
            debug_log(e.getMessage());
        }
        return return_list;
    }

    /**
     * Builds a copy of the stored reading history whose books are replaced by their BookMetaData
     * from booksArray, keeping only those within the age range and with the filtered languages.
     * Books missing from booksArray come back null, fail bookWithinAgeRange and drop out, so
     * before the first books load the copy is empty. Returns null when no history exists.
     */
    public BookCollection getFilteredHistoryBookCollection() {
        BookShelfHistory history_instance = BookShelfHistory.getInstance(ILTApplication.getApp());
        if (history_instance == null) return null;
        BookCollection unfilteredBookCollection = history_instance.getHistoryBookCollection();
        if (unfilteredBookCollection == null) return null;

        // Copying first leaves the history's own collection unchanged when books is replaced
        // below.
        BookCollection return_collection = new BookCollection(unfilteredBookCollection);

        ArrayList<Book> filtered_list = new ArrayList<>();
        List<Book> unfiltered_list = unfilteredBookCollection.books;

        for (Book book : unfiltered_list) {
            BookMetaData book_meta_data = getBookWithId(book.bookId);

            if (!bookWithinAgeRange(book_meta_data)) continue;
            if (!bookHasTextAndAudioLanguages(book_meta_data))
                continue;

            filtered_list.add(book_meta_data);
        }
        return_collection.books = filtered_list;
        return return_collection;
    }

    // Keeps only the known books that pass the age and language filters.
    private BookCollection bookCollectionWithAvailableBooks(
            BookCollection input_book_collection) {

        // Resolution goes through bookIds, so the result keeps the order of the ids and loses any
        // id not yet in booksArray; shelves filtered before the books have loaded therefore come
        // out empty.
        BookCollection return_bookcollection = new BookCollection(input_book_collection);
        ArrayList<Book> filtered_list = new ArrayList<>();

        for (Integer bookid : input_book_collection.bookIds) {
            BookMetaData book_meta_data =
                    getBookWithId(bookid);
            if (book_meta_data == null) continue;
            if (!bookWithinAgeRange(book_meta_data)) {
                continue;
            }
            if (!bookHasTextAndAudioLanguages(book_meta_data))
                continue;
            filtered_list.add(book_meta_data);
        }
        return_bookcollection.books = filtered_list;

        return return_bookcollection;
    }

    /**
     * Every input shelf is kept, also when filtering empties it, so the shelf count and order
     * match the server list.
     */
    private List<BookCollection> shelfListWithAvailableBooks(List<BookCollection> input_book_collection_list) {
        List<BookCollection> return_map = new ArrayList<>();
        for(BookCollection input_book_collection: input_book_collection_list) {
            BookCollection return_book_collection = bookCollectionWithAvailableBooks(input_book_collection);
            return_map.add(return_book_collection);
        }// loop array


        return return_map;
    }



    /**
     * Fetches the shelves of one profile with the cache-then-network contract, always using the
     * cache since there is no useCache parameter. Each delivered list is filtered against the
     * current books and also stored in bookShelfList; after fresh network data
     * refreshBooksIfNeeded runs, so shelves naming books that booksArray lacks can trigger a books
     * reload.
     */
    public void getBookshelvesForProfileWithCallback(
            final int profile_id, final Callback callback) {
        if (callback == null)
            return;

        boolean haveCalledBack = false;

        final String cachedShelvesJSONString = readDataFromFile(getBookshelvesCacheFile(profile_id));
        if ((cachedShelvesJSONString != null) && (cachedShelvesJSONString.length() > 0)) {
            List<BookCollection> shelvesList = getBookshelvesListFromJSONString(cachedShelvesJSONString);
            shelvesList = shelfListWithAvailableBooks(shelvesList);

            callbackOnUIThreadWithListBookCollectionValue(callback, shelvesList);
            haveCalledBack = true;
            // The assignment runs now on the caller's thread while the callback is only posted, so
            // by the time listBookCollectionValue runs, bookShelfList already holds this list.
            bookShelfList = shelvesList;
        }
        final boolean outerHaveCalledBack = haveCalledBack;

        Request request =
                createRequestForPath("v6/profiles/" + Integer.toString(profile_id) + "/bookshelves");

        httpClient
                .newCall(request)
                .enqueue(
                        new okhttp3.Callback() {
                            boolean innerHaveCalledBack = false;

                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                ResponseBody responseBody = response.body();
                                if (response.code() == 403) {
                                    // not authorized
                                    debug_log("getBookshelvesForProfileWithCallback: error 403 in response:" + response);
                                    notAuthorizedKickout();
                                } else if (response.code() != 200) {
                                    debug_log("getBookshelvesForProfileWithCallback: code != 200 in response:" + response);
                                    // we will eventually call the callback with empty list, if we havent called it before
                                } else if (responseBody == null) {
                                    debug_log("getBookshelvesForProfileWithCallback: no data in response" + response);
                                } else {
                                    String responseBodyString = responseBody.string();
                                    if (!responseBodyString.equals(cachedShelvesJSONString)) {
                                        // deserialize potential shelf data and call callback, but only if we have new data
                                        writeBookshelvesDataToFile(profile_id, responseBodyString);
                                        List<BookCollection> shelvesList = getBookshelvesListFromJSONString(responseBodyString);

                                        shelvesList = shelfListWithAvailableBooks(shelvesList);

                                        callbackOnUIThreadWithListBookCollectionValue(
                                            callback, shelvesList);
                                        innerHaveCalledBack = true;
                                        bookShelfList = shelvesList;
                                        // Runs on the OkHttp thread; it may start
                                        // getAvailableBooksListWithCallback, whose results arrive
                                        // on the main thread later.
                                        refreshBooksIfNeeded();
                                    } // has new data
                                } // has data
                                response.close();
                                // if we never called back, lets call with an empty array
                                if (!outerHaveCalledBack && !innerHaveCalledBack) {
                                    ArrayList<BookCollection> emptyList = new ArrayList<BookCollection>();
                                    callbackOnUIThreadWithListBookCollectionValue(callback, emptyList);
                                    // With no shelves delivered, bookShelfList becomes an empty
                                    // list rather than keeping an older one, so isBookInFavorites
                                    // answers false and shelfIdForFavorites answers 0.
                                    bookShelfList = emptyList;
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                // if we never called back, lets call with an empty array
                                if (!outerHaveCalledBack && !innerHaveCalledBack) {
                                    ArrayList<BookCollection> emptyList = new ArrayList<BookCollection>();
                                    callbackOnUIThreadWithListBookCollectionValue(callback, emptyList);
                                    bookShelfList = emptyList;
                                }
                                debug_log(e.getMessage());
                            }
                        });
    }

    /**
     * Builds {"name", "icon"} plus "main_language" only when one is given; as with profiles, a
     * null name or icon drops its key.
     */
    private String newBookshelfWithNameIconAndMainLanguageAsJSONString(
            String _name, String _icon, String mainLanguage) {
        String testJsonBodyString = null;
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("name", _name).put("icon", _icon);
            if (mainLanguage != null) {
                jsonBody.put("main_language", mainLanguage);
            }

            testJsonBodyString = jsonBody.toString();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return testJsonBodyString;
    }

    /**
     * Fire-and-forget overload of the shelf creation.
     */
    public void createBookshelfForProfileWithIdWithNameIconAndMainLanguage(
            int _profile_id, String _name, String _icon, String main_Language) {
        createBookshelfForProfileWithIdWithNameIconAndMainLanguage(
                _profile_id, _name, _icon, main_Language, null);
    }

    /**
     * POST to v1/profiles/<id>/bookshelfs, e.g. v1/profiles/7/bookshelfs, and report the new shelf
     * id through integerValue, 0 when the request fails or no Location header comes back.
     */
    public void createBookshelfForProfileWithIdWithNameIconAndMainLanguage(
            int _profile_id,
            String _name,
            String _icon,
            String mainLanguage,
            Callback callback) {

        String pathString =
                "v1/profiles/" + Integer.toString(_profile_id) + "/bookshelfs";

        // NOTE: for bookshelves we will not defend against the name being the same as
        // an existing one

        String jsonBodyString =
                newBookshelfWithNameIconAndMainLanguageAsJSONString(_name, _icon, mainLanguage);
        if (jsonBodyString == null) {
            callbackOnUIThreadWithBooleanValue(callback, false);
            return;
        }

        Request request =
                createPostRequestForPathWithRequestBody(
                                pathString,
                                RequestBody.create(
                                        jsonBodyString,
                                        MediaType.parse("application/json; charset=utf-8")));

        httpClient
                .newCall(request)
                .enqueue(
                        new okhttp3.Callback() {
                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                if (!response.isSuccessful()) {
                                    String errorStr = "error in response:" + response;
                                    debug_log(errorStr);
                                    callbackOnUIThreadWithIntegerValue(callback, 0);
                                } else {
                                    // the new shelf id is the last path component of the Location header
                                    int newBookshelfId = 0;
                                    // Example: a Location of .../bookshelfs/42 splits on "/" into
                                    // parts ending in "42", giving id 42; the default "" skips
                                    // parsing and leaves 0.
                                    String responseLocationString =
                                            response.header("Location", "");
                                    if (responseLocationString.length() > 0) {
                                        String[] pathComponents = responseLocationString.split("/");
                                        newBookshelfId =
                                                Integer.parseInt(
                                                        pathComponents[pathComponents.length - 1]);
                                    }

                                    callbackOnUIThreadWithIntegerValue(
                                            callback, newBookshelfId);
                                }

                                response.close();
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                callbackOnUIThreadWithIntegerValue(callback, 0);
                                debug_log(e.getMessage());
                            }
                        });
    }

    /**
     * Fire-and-forget overload of the shelf update.
     */
    public void updateBookshelfWithIdForProfileWithIdWithNameIconAndMainLanguage(
            int _bookshelf_id, int _profile_id, String _name, String _icon, String mainLanguage) {
        updateBookshelfWithIdForProfileWithIdWithNameIconAndMainLanguage(
                _bookshelf_id, _profile_id, _name, _icon, mainLanguage, null);
    }

    /**
     * PATCH v1/profiles/<profile>/bookshelfs/<shelf>, e.g. profile 7 and shelf 42 give
     * v1/profiles/7/bookshelfs/42; true for any 2xx.
     */
    public void updateBookshelfWithIdForProfileWithIdWithNameIconAndMainLanguage(
            int _bookshelf_id,
            int _profile_id,
            String _name,
            String _icon,
            String mainLanguage,
            Callback callback) {

        String pathString = "v1/profiles/" + Integer.toString(_profile_id)
                        + "/bookshelfs/" + Integer.toString(_bookshelf_id);

        String jsonBodyString = newBookshelfWithNameIconAndMainLanguageAsJSONString(_name, _icon, mainLanguage);
        if (jsonBodyString == null) {
            callbackOnUIThreadWithBooleanValue(callback, false);
            return;
        }

        Request request =
                createPatchRequestForPathWithRequestBody(
                                pathString,
                                RequestBody.create(
                                        jsonBodyString,
                                        MediaType.parse("application/json; charset=utf-8")));

        httpRequestWithBooleanValueCallback(request, callback);
    }

    /**
     * Fire-and-forget overload of the shelf delete.
     */
    public void deleteBookshelfWithIdForProfileWithId(int _bookshelf_id, int _profile_id) {
        deleteBookshelfWithIdForProfileWithId(_bookshelf_id, _profile_id, null);
    }

    /**
     * DELETE on the same shelf path as the update; true for any 2xx.
     */
    public void deleteBookshelfWithIdForProfileWithId(
            int _bookshelf_id, int _profile_id, Callback callback) {

        String pathString = "v1/profiles/" + Integer.toString(_profile_id)
                        + "/bookshelfs/" + Integer.toString(_bookshelf_id);

        Request request = createDeleteRequestForPath(pathString);

        httpRequestWithBooleanValueCallback(request, callback);
    }

    /**
     * Body for single-book calls: {"id": bookId}; null only if building the JSON throws.
     */
    private String bookAsJSONString(int bookId) {
        String testJsonBodyString = null;
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("id", bookId);

            testJsonBodyString = jsonBody.toString();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return testJsonBodyString;
    }

    /**
     * Body for bulk calls: {"ids": [...]}, skipping null entries, so books 3, null, 9 give
     * {"ids":[3,9]} and an empty list gives {"ids":[]}. A null list throws inside the try and
     * returns null, which callers report as false.
     */
    private String bookListAsJSONString(List<Book> bookList) {
        String testJsonBodyString = null;
        try {
            JSONArray jsonArray = new JSONArray();
            for (Book book : bookList) {
                if (book != null)
                    jsonArray.put(book.bookId);
            }
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("ids", jsonArray);

            testJsonBodyString = jsonBody.toString();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        return testJsonBodyString;
    }

    /**
     * Fire-and-forget overload of the single-book add.
     */
    public void addBookWithIdToBookshelfWithIdForProfileWithId(
            int bookId, int _bookshelf_id, int _profile_id) {
        addBookWithIdToBookshelfWithIdForProfileWithId(bookId, _bookshelf_id, _profile_id, null);
    }

    /**
     * POST {"id"} to v1/profiles/<p>/bookshelfs/<s>/books; true for any 2xx.
     */
    public void addBookWithIdToBookshelfWithIdForProfileWithId(
            int bookId, int _bookshelf_id, int _profile_id, Callback callback) {

        String pathString =
                "v1/profiles/"
                        + Integer.toString(_profile_id)
                        + "/bookshelfs/"
                        + Integer.toString(_bookshelf_id)
                        + "/books";

        String jsonBodyString = bookAsJSONString(bookId);
        if (jsonBodyString == null) {
            callbackOnUIThreadWithBooleanValue(callback, false);
            return;
        }

        Request request =
                createPostRequestForPathWithRequestBody(
                                pathString,
                                RequestBody.create(
                                        jsonBodyString,
                                        MediaType.parse("application/json; charset=utf-8")));

        httpRequestWithBooleanValueCallback(request, callback);
    }

    /**
     * Fire-and-forget overload of the bulk add.
     */
    public void addBooksToBookshelfForProfile(List<Book> bookList, int _bookshelf_id, int profileId) {
        addBooksToBookshelfForProfile(bookList, _bookshelf_id, profileId, null);
    }

    /**
     * Bulk add through the v2 shelf books path. Success is tied to status 207 alone and the body
     * is not read, so whatever the response body says about single books is not checked here.
     */
    public void addBooksToBookshelfForProfile(List<Book> bookList, int _bookshelf_id, int _profile_id, Callback callback) {

        String pathString = "v2/profiles/" + Integer.toString(_profile_id)
                + "/bookshelfs/" + Integer.toString(_bookshelf_id)
                + "/books";

        String jsonBodyString = bookListAsJSONString(bookList);
        if (jsonBodyString == null) {
            callbackOnUIThreadWithBooleanValue(callback, false);
            return;
        }

        Request request =
                createPostRequestForPathWithRequestBody(
                                pathString,
                                RequestBody.create(
                                        jsonBodyString,
                                        MediaType.parse("application/json; charset=utf-8")));

        int expectedCode = 207;

        httpRequestWithExpectedStatusCodeAndBooleanValueCallback(request, expectedCode, callback);
    }

    /**
     * Fire-and-forget overload of the single-book removal.
     */
    public void deleteBookWithIdFromBookshelfWithIdForProfileWithId(
            int bookId, int _bookshelf_id, int _profile_id) {
        deleteBookWithIdFromBookshelfWithIdForProfileWithId(
                bookId, _bookshelf_id, _profile_id, null);
    }

    /**
     * DELETE v1/profiles/<p>/bookshelfs/<s>/books/<book>; true for any 2xx.
     */
    public void deleteBookWithIdFromBookshelfWithIdForProfileWithId(
            int bookId, int _bookshelf_id, int _profile_id, Callback callback) {

        String pathString =
                "v1/profiles/"
                        + Integer.toString(_profile_id)
                        + "/bookshelfs/"
                        + Integer.toString(_bookshelf_id)
                        + "/books/"
                        + Integer.toString(bookId);

        Request request =
                createDeleteRequestForPath(pathString);

        httpRequestWithBooleanValueCallback(request, callback);
    }

    /**
     * Fire-and-forget overload of the bulk removal.
     */
    public void deleteBookListFromBookshelfForProfile(List<Book> bookList, int _bookshelf_id, int _profile_id) {
        deleteBookListFromBookshelfForProfile(bookList, _bookshelf_id, _profile_id, null);
    }

    /**
     * Bulk removal is a POST of the same {"ids"} body, not a DELETE, and like the bulk add it
     * reports true only for status 207.
     */
    public void deleteBookListFromBookshelfForProfile(
            List<Book> bookList, int _bookshelf_id, int _profile_id, Callback callback) {

        // This path uses the segment "bookshelves", e.g.
        // v1/profiles/7/bookshelves/42/books/delete.
        String pathString =
                "v1/profiles/"
                        + Integer.toString(_profile_id)
                        + "/bookshelves/"
                        + Integer.toString(_bookshelf_id)
                        + "/books/delete";

        String jsonBodyString = bookListAsJSONString(bookList);
        if (jsonBodyString == null) {
            callbackOnUIThreadWithBooleanValue(callback, false);
            return;
        }

        Request request =
                createPostRequestForPathWithRequestBody(
                                pathString,
                                RequestBody.create(
                                        jsonBodyString,
                                        MediaType.parse("application/json; charset=utf-8")));

        int expectedCode = 207;

        httpRequestWithExpectedStatusCodeAndBooleanValueCallback(request, expectedCode, callback);
    }

    // Favorites

    public void addBookWithIdToFavoritesForProfileWithId(int bookId, int _profile_id) {
        // Fire-and-forget overload of the favorite add.
        addBookWithIdToFavoritesForProfileWithId(bookId, _profile_id, null);
    }

    /**
     * POST {"id"} to v1/profiles/<p>/favorites; no shelf id is part of this path, and the result
     * is true for any 2xx.
     */
    public void addBookWithIdToFavoritesForProfileWithId(
            int bookId, int _profile_id, Callback callback) {

        String pathString = "v1/profiles/" + Integer.toString(_profile_id) + "/favorites";

        String jsonBodyString = bookAsJSONString(bookId);
        if (jsonBodyString == null) {
            callbackOnUIThreadWithBooleanValue(callback, false);
            return;
        }

        Request request = createPostRequestForPathWithRequestBody(
                                pathString,
                                RequestBody.create(
                                        jsonBodyString,
                                        MediaType.parse("application/json; charset=utf-8")));

        httpRequestWithBooleanValueCallback(request, callback);
    }

    /**
     * Fire-and-forget overload of the favorite removal.
     */
    public void deleteBookWithIdFromFavoritesForProfileWithId(int bookId, int _profile_id) {
        deleteBookWithIdFromFavoritesForProfileWithId(bookId, _profile_id, null);
    }

    /**
     * DELETE v1/profiles/<p>/favorites/<book>; true for any 2xx.
     */
    public void deleteBookWithIdFromFavoritesForProfileWithId(
            int bookId, int _profile_id, Callback callback) {

        String pathString = "v1/profiles/" + Integer.toString(_profile_id)
                        + "/favorites/" + Integer.toString(bookId);

        Request request = createDeleteRequestForPath(pathString);

        httpRequestWithBooleanValueCallback(request, callback);
    }

    /**
     * Answers from the cached bookShelfList only, without a request, so it reflects the last shelf
     * fetch and only books that passed the filters there. A stub Book carrying just the id is
     * searched with contains, which compares through the elements' equals.
     */
    public boolean isBookInFavorites(int bookId) {

        if (bookShelfList == null) return false;

        Book findBookStub = new Book();
        findBookStub.bookId = bookId;

        for (BookCollection book_shelf : bookShelfList) {
            // Shelf types are compared ignoring case here; shelfIdForFavorites compares them
            // exactly.
            if (book_shelf.type.equalsIgnoreCase("favorite")) {
                if (book_shelf.books.contains(findBookStub)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the collectionId of the first shelf typed exactly "favorite", or 0 when shelves are
     * not loaded or none matches.
     */
    public int shelfIdForFavorites() {

        if (bookShelfList == null) return 0;
        for (int index = 0; index < bookShelfList.size(); index += 1) {
            BookCollection book_shelf = bookShelfList.get(index);
            if (book_shelf.type.equals("favorite")) {
                return book_shelf.collectionId;
            }
        }
        return 0;
    }

    /**
     * Never null: before any shelf fetch a new empty list is returned, so changes to it do not
     * reach bookShelfList; afterwards the stored list itself is returned.
     */
    public List<BookCollection> getBookshelves() {
        return bookShelfList == null ?  new ArrayList<BookCollection>() : bookShelfList;
    }

    // Books

    private File getBooksCacheFile(Subscription subscription) {
        // Books are cached per subscription type and cache version only, without the user id, so
        // users of the device with the same subscription type share this file.
        String fileName =
                String.format(
                        Locale.ENGLISH,
                        "books_%s_%d.data",
                        subscription.subscriptionType,
                        kBooksCacheFileVersion);
        return new File(ILTApplication.getApp().getCacheDir(), fileName);
    }

    private void writeBooksDataToFile(Subscription subscription, String inputData) {
        writeDataToFile(inputData, getBooksCacheFile(subscription));
    }

    /**
     * Builds the id-keyed array; books with an id of 0 or less are skipped and a repeated id keeps
     * the later object because put replaces. Parsing stops at the first malformed element, keeping
     * the books before it.
     */
    private SparseArray<BookMetaData> getBooksArrayFromJSONString(String inputString) {
        debug_log("getBooksArrayFromJSONString:start");
        SparseArray<BookMetaData> books_array = new SparseArray<>();
        try {
            JSONArray array = new JSONArray(inputString);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                BookMetaData book = new BookMetaData(obj);
                if (book.bookId > 0) books_array.put(book.bookId, book);
            }
        } catch (Exception e) {
            // no data
            debug_log(e.getMessage());
        }
        debug_log("getBooksArrayFromJSONString:end");
        return books_array;
    }

    // for a single book

    private BookMetaData getBookMetaDataFromJSONString(String inputString) {
        // Returns null when the text is not a JSON object, and that null is still delivered to the
        // caller of getBookWithId.
        BookMetaData return_book_meta_data = null;
        try {
            JSONObject obj = new JSONObject(inputString);
            return_book_meta_data = new BookMetaData(obj);

        } catch (Exception e) {
            // no data
            debug_log(e.getMessage());
        }
        return return_book_meta_data;
    }

    /**
     * Cache-then-network fetch of all book metadata for the subscription, always using the cache;
     * sparseArrayBookMetaDataValue runs once or twice and receives an empty array when nothing
     * else was delivered.
     */
    public void getBooksWithCallback(final Subscription subscription, Callback sparseArrayBookMetaDataValueCallback) {

        if (sparseArrayBookMetaDataValueCallback == null)  return;

        boolean haveCalledBack = false;

        final String cachedBooksJSONString = readDataFromFile(getBooksCacheFile(subscription));
        if ((cachedBooksJSONString != null) && cachedBooksJSONString.length() > 0) {
            SparseArray<BookMetaData> booksArray = getBooksArrayFromJSONString(cachedBooksJSONString);
            callbackOnUIThreadWithSparseArrayBookMetaDataValue(sparseArrayBookMetaDataValueCallback, booksArray);
            haveCalledBack = true;
        }
        final boolean outerHaveCalledBack = haveCalledBack;


        Request request = createRequestForPathAndSubscription(kEndpointMetadataForAllBooksPath, subscription);
        httpClient
                .newCall(request)
                .enqueue(
                        new okhttp3.Callback() {
                            boolean innerHaveCalledBack = false;

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                ResponseBody responseBody = response.body();
                                if (response.code() == 403) {
                                    // not authorized
                                    debug_log("getBooksWithCallback: error 403 in response:" + response);
                                    notAuthorizedKickout();
                                } else if (response.code() != 200) {
                                    debug_log("getBooksWithCallback: code != 200 in response:" + response);
                                    // we will eventually call the callback with empty list, if we havent called it before
                                } else if (responseBody == null) {
                                    debug_log("getBooksWithCallback: no data in response" + response);
                                } else {
                                    // deserialize potential data and call callback
                                    String responseBodyString = responseBody.string();
                                    if (!(responseBodyString.equals(cachedBooksJSONString))) {
                                        writeBooksDataToFile(subscription, responseBodyString);
                                        SparseArray<BookMetaData> booksArray =
                                                getBooksArrayFromJSONString(responseBodyString);
                                        callbackOnUIThreadWithSparseArrayBookMetaDataValue(
                                                sparseArrayBookMetaDataValueCallback, booksArray);
                                        innerHaveCalledBack = true;
                                    } // has new data

                                } // has data
                                response.close();

                                // if we never called back, lets call with an empty array
                                if (!outerHaveCalledBack && !innerHaveCalledBack) {
                                    SparseArray<BookMetaData> emptyBooksArray = new SparseArray<BookMetaData>();
                                    callbackOnUIThreadWithSparseArrayBookMetaDataValue(sparseArrayBookMetaDataValueCallback, emptyBooksArray);
                                }
                            } // respond

                            @Override
                            public void onFailure(Call call, IOException e) {
                                // if we never called back, lets call with an empty array
                                if (!outerHaveCalledBack && !innerHaveCalledBack) {
                                    SparseArray<BookMetaData> emptyBooksArray = new SparseArray<BookMetaData>();
                                    callbackOnUIThreadWithSparseArrayBookMetaDataValue(sparseArrayBookMetaDataValueCallback, emptyBooksArray);
                                }
                                debug_log(e.getMessage());
                            }
                        });
    }

    /**
     * Fetches one book's metadata and delivers it through objectValue only when a 2xx body
     * arrives; error statuses and network failures are just logged, so the callback may never run.
     * The delivered value can be null when the body does not parse, and the result is not stored
     * in booksArray.
     */
    public void getBookWithId(
            final Subscription subscription, int bookId, Callback objectValueCallback) {

        Request request =
                createRequestForPathAndSubscription(
                                kEndpointMetadataForAllBooksPath + "/" + Integer.toString(bookId), subscription);
        httpClient.newCall(request)
            .enqueue(new okhttp3.Callback() {
                boolean innerHaveCalledBack = false;

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody responseBody = response.body();
                    if (!response.isSuccessful()) {
                        String errorStr = "error in response:" + response;
                        debug_log(errorStr);
                    } else if (responseBody == null) {
                        String errorStr = "no data in response" + response;
                        debug_log(errorStr);
                    } else {
                        String responseBodyString = responseBody.string();
                        BookMetaData book_meta_data = getBookMetaDataFromJSONString(responseBodyString);
                        callbackOnUIThreadWithObjectValue(objectValueCallback, book_meta_data);
                    }

                    response.close();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    debug_log(e.getMessage());
                }
            });
    }

    /**
     * Creates the content registry request for a book uid, or null if not possible.
     */
    private Request createResourcesRequestUrlForBookUid(String uid) {

        // Both the uid and the registry base must be present; otherwise no request is built and
        // the caller is answered with an empty URL.
        if (uid == null || uid.length() == 0) return null;
        // The content registry base is read from ILTApplication.selectedService directly, so this
        // request does not depend on kEndpoint.
        String contentRegistryBaseUrl = ILTApplication.selectedService.contentRegistryEndpoint;
        if (contentRegistryBaseUrl == null || contentRegistryBaseUrl.length() == 0) return null;
        HttpUrl.Builder urlBuilder = HttpUrl.parse(contentRegistryBaseUrl).newBuilder();
        // addPathSegment encodes the uid as one segment, so a slash inside it is escaped; the URL
        // becomes <registry>/<uid>/contentUrls?allContent=true.
        urlBuilder.addPathSegment(uid).addPathSegment("contentUrls");
        // fetch all content
        urlBuilder.addQueryParameter("allContent", "true");

        HttpUrl url = urlBuilder.build();

        String token = ILTOpenId.getInstance().getAccessToken();
        String accessToken = "Bearer " + token;

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url).addHeader("Authorization", accessToken).addHeader("Content-Type", "application/json");

        if (this.userAgentString != null) {
            requestBuilder.header("User-Agent", this.userAgentString);
        }
        requestBuilder.get();

        return requestBuilder.build();
    }

    //  Get the zipped content via content registry.
    public void getBookResourcesUrlWithUid(final String uid, Callback stringValueCallback) {

        // Every path ends in exactly one stringValue call: the "url" field of the response on
        // success, and "" for a missing request, an error status, an unparsable body or a network
        // failure; optString also gives "" when the field is absent.
        Request request = createResourcesRequestUrlForBookUid(uid);
        if (request == null) { callbackOnUIThreadWithStringValue(stringValueCallback, ""); return;}

        httpClient
                .newCall(request)
                .enqueue(
                        new okhttp3.Callback() {
                            boolean innerHaveCalledBack = false;

                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                ResponseBody responseBody = response.body();
                                if (!response.isSuccessful()) {
                                    String errorStr = "error in response:" + response;
                                    debug_log(errorStr);
                                } else if (responseBody == null) {
                                    String errorStr = "no data in response" + response;
                                    debug_log(errorStr);

                                } else {
                                    String responseBodyString = responseBody.string();
                                    try {
                                        JSONObject obj =
                                            new JSONObject(responseBodyString);
                                        String urlString = obj.optString("url");
                                        callbackOnUIThreadWithStringValue(stringValueCallback, urlString);
                                        innerHaveCalledBack = true;

                                    } catch (Exception e) {
                                        debug_log(e.getMessage());
                                    }
                                }

                                response.close();
                                // if we never called back, lets call with an empty string
                                if (!innerHaveCalledBack) {
                                    callbackOnUIThreadWithStringValue(stringValueCallback, "");
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                // if we never called back, lets call with an empty string
                                if (!innerHaveCalledBack) {
                                    callbackOnUIThreadWithStringValue(stringValueCallback, "");
                                }
                                debug_log(e.getMessage());
                            }
                        });
    }

    /**
     * Get the zipped content via v1/books/bookId/resourcesUrl.
     */
    public void getBookResourcesUrlWithId(int bookId, Callback callback) {

        // Without a selected subscription the caller gets "" at once and no request is made.
        if (ILTApplication.selectedSubscription == null) {
            callbackOnUIThreadWithStringValue(callback, "");
            return;
        } // no subscription => probably not logged in

        getBookResourcesUrlWithId(ILTApplication.selectedSubscription, bookId, callback);
    }
        // use this when subscriptions are used in call
    public void getBookResourcesUrlWithId(
            final Subscription _subscription, int bookId, Callback stringValueCallback) {

        // Same single-answer contract as getBookResourcesUrlWithUid, but through the API endpoint
        // with the subscription query parameter and reading the "resourcesUrl" field.
        Request request = createRequestForPathAndSubscription(
                "v1/books/" + Integer.toString(bookId) + "/resourcesUrl", _subscription);

        httpClient.newCall(request).enqueue(
                        new okhttp3.Callback() {
                            boolean innerHaveCalledBack = false;

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                ResponseBody responseBody = response.body();
                                if (!response.isSuccessful()) {
                                    String errorStr = "error in response:" + response;
                                    debug_log(errorStr);
                                } else if (responseBody == null) {
                                    String errorStr = "no data in response" + response;
                                    debug_log(errorStr);
                                } else {
                                    String responseBodyString = responseBody.string();
                                    try {
                                        JSONObject obj = new JSONObject(responseBodyString);
                                        String urlString = obj.optString("resourcesUrl");
                                        callbackOnUIThreadWithStringValue(stringValueCallback, urlString);
                                        innerHaveCalledBack = true;

                                    } catch (Exception e) {
                                        debug_log(e.getMessage());
                                    }
                                }
                                response.close();

                                // if we never called back, lets call with an empty string
                                if (!innerHaveCalledBack) {
                                    callbackOnUIThreadWithStringValue(stringValueCallback, "");
                                }
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                // if we never called back, lets call with an empty string
                                if (!innerHaveCalledBack) {
                                    callbackOnUIThreadWithStringValue(stringValueCallback, "");
                                }
                                debug_log(e.getMessage());
                            }
                        });
    }

    // common function to load a localized string by a predetermined  name
    private String getStringResourceByName(String stringResourceName) {
        // Instance shortcut used by updateLanguagesCodeMap.
        return stringResourceByName(stringResourceName);
    }
    /**
     * Resolves a string resource by its name through the localized context, so results follow the
     * app's chosen language; getIdentifier returns 0 for an unknown name, which gives "", and a
     * null name also gives "". Lookup by name is slower than by id, and updateLanguagesCodeMap
     * looks up each language code only once per rebuild.
     */
    public static String stringResourceByName(String stringResourceName) {

        if (stringResourceName == null) return "";
        String packageName = ILTApplication.getLocalisedContext().getPackageName();
        int resourceID = ILTApplication.getLocalisedContext().getResources()
                .getIdentifier (stringResourceName, "string", packageName);
        if (resourceID > 0) {
            return ILTApplication.getLocalisedContext().getResources().getString(resourceID);
        }
        return "";
    }

    /**
     * Counts, for every language code, how many available books list it, e.g. two books with
     * languages [a, b] and [b] give a→1 and b→2; the map is built in a local and then replaces
     * languageCodeBookCountMap whole. With no available books the result is an empty map.
     */
    private void updateLanguageCodeBookCountMap(){
        Map<String, Integer> updatedLanguageCodeBookCountMap = new HashMap<>();
        // for each book increase the count for each of the book's languages
        List<BookMetaData> tempBooksList = availableBooksList;
        if (tempBooksList != null) {
            for (BookMetaData bookMetaData : tempBooksList) {
                if (bookMetaData.languages == null) continue;
                for (String lang_string : bookMetaData.languages) {
                    Integer current_amount = updatedLanguageCodeBookCountMap.get(lang_string);
                    if (current_amount == null) current_amount = 0;
                    updatedLanguageCodeBookCountMap.put(lang_string, current_amount + 1);
                }
            }
        }
        languageCodeBookCountMap = updatedLanguageCodeBookCountMap;
    }

    // NOTE: Call it only after booksArray has been updated. No locks.
    public void updateLanguagesCodeMap() {

        // Builds code-to-name maps for every language that any book in booksArray lists among its
        // audio and text languages, looking up the "<code>_short" and "<code>_long" string
        // resources. Each code is resolved once; a code without a resource still gets an entry,
        // the empty string, since getStringResourceByName never returns null. All books count, not
        // only available ones.
        Map<String, String> updatedLanguagesCodeToShortMap = new HashMap<>();
        Map<String, String> updatedLanguagesCodeToLongMap = new HashMap<>();

        // The field is copied to a local so a concurrent replacement of booksArray cannot switch
        // arrays halfway through the loop.
        SparseArray<BookMetaData> tempBooksArray = booksArray;
        if (tempBooksArray != null) {

            for (int index = 0; index < tempBooksArray.size(); index++) {
                BookMetaData bookMetaData = tempBooksArray.valueAt(index);

                // Make lookup for short and long codes
                List<String> keys = bookMetaData.audioAndTextLanguages();
                if (keys != null) {

                    for (String key : keys) {
                        String code;
                        if (updatedLanguagesCodeToShortMap.get(key) == null) {
                            code = key + "_short";
                            code = getStringResourceByName(code);
                            if (code != null)
                                updatedLanguagesCodeToShortMap.put(key, code);
                        }
                        if (updatedLanguagesCodeToLongMap.get(key) == null) {
                            code = key + "_long";
                            code = getStringResourceByName(code);
                            if (code != null)
                                updatedLanguagesCodeToLongMap.put(key, code);
                        }
                    }
                }
            }
        }

        // update the maps in one go so that whatever uses them does not read em in the middle of a first time initialization pass
        languagesCodeToShortMap = updatedLanguagesCodeToShortMap;
        languagesCodeToLongMap = updatedLanguagesCodeToLongMap;
    }

    public boolean bookDataIsUpToDate() {

        // data older than a day is out of date
        if (getCurrentTime() > (lastBooksArraySyncTime + 24 * 60 * 60)) return false;
        // Stale when the last sync started more than 86400 seconds ago, e.g. a sync started at
        // t=1000 is stale from t=87401, or when either book collection is missing.
        if (booksArray == null) return false;
        if (availableBooksList == null) return false;
        return true;
    }

    /**
     * Reads the profile language settings only; availableBooksList keeps its old content until
     * updateAvailableBooksList runs again.
     */
    public void updateLanguageFiltersFromSettings(){
        textLanguageFilter = ILTApplication.getProfileLanguageFilterTextLanguageSetting();
        audioLanguageFilter = ILTApplication.getProfileLanguageFilterAudioLanguagesSetting();

    }

    /**
     * A null book counts as not matching; the two filters are passed unchanged to the BookMetaData
     * checks.
     */
    private boolean bookHasTextAndAudioLanguages(BookMetaData bookMetaData){
        if (bookMetaData == null) return false;
        if (!bookMetaData.textLanguagesContainsLanguage(textLanguageFilter)) return false;
        if (!bookMetaData.audioAndVideoLanguagesContainsLanguages(audioLanguageFilter)) return false;
        return true;
    }

    /**
     * Clamps the profile's age range with the system bounds. Example with system minimum 2 and
     * maximum 10: profile 0..1 becomes 2..10, since a lower bound below the minimum is raised to
     * it and an upper bound below the minimum is replaced by the maximum; profile 4..6 stays 4..6.
     */
    public void updateAgeFiltersFromSettings(){
        int systemMinAge = ILTApplication.getSystemAgeFilterMinSetting();
        int systemMaxAge = ILTApplication.getProfileAgeFilterMaxSetting();
        lowerAgeFilter = ILTApplication.getProfileAgeFilterLowerSetting();
        upperAgeFilter = ILTApplication.getProfileAgeFilterUpperSetting();

        if (lowerAgeFilter < systemMinAge) lowerAgeFilter = systemMinAge;
        if (upperAgeFilter < systemMinAge) upperAgeFilter = systemMaxAge;
        minAgeFilter = systemMinAge;
        maxAgeFilter = systemMaxAge;
    }

    /**
     * Note: will return true if either side of the intervals touch.
     */
    private boolean bookWithinAgeRange(BookMetaData bookMetaData) {

        // An unknown book never passes, which is how the shelf and history filters drop ids
        // missing from booksArray.
        if (bookMetaData == null) return false;
        String bookAgesString = bookMetaData.ages;
        if ((bookAgesString == null) || (bookAgesString.length() == 0)) {
            // book should list its age, if it doesn't we just don't know and will
            // will show the book anyway
            return true;
        }

        if (!bookAgesString.contains("-")) {
            // ages without a range ignore the filter
            return true;
        }

        // defaults when the range cannot be parsed
        int min_bookAge = minAgeFilter;
        int max_bookAge = maxAgeFilter;

        // parse our age information
        String[] ageComponents = bookAgesString.split("[-+]");

        // Age text is split on "-" or "+": "3-6" gives 3 and 6, "3-6+" also gives 3 and 6, "3-"
        // gives only 3 because trailing empty parts are dropped, and "-3" gives "" and 3. A part
        // that is not a number keeps the system default, so "-3" is read as minAgeFilter to 3 and
        // "3-" as 3 to maxAgeFilter.
        if (ageComponents.length >= 1) {
            try {
                min_bookAge = Integer.parseInt(ageComponents[0]);
            } catch (NumberFormatException ignore_E) {
            }
        }
        // Only a split into exactly two parts sets the maximum; "3-6-9" leaves it at maxAgeFilter.
        if (ageComponents.length == 2) {
            try {
                max_bookAge = Integer.parseInt(ageComponents[1]);
            }catch (NumberFormatException ignore_E) {
            }
        }

        // A reversed range collapses to its minimum, e.g. "8-4" becomes 8 to 8.
        if (max_bookAge < min_bookAge) {
            max_bookAge = min_bookAge;
        }

        // unset filters take the book's range
        if (lowerAgeFilter < 0) lowerAgeFilter = min_bookAge;
        if (upperAgeFilter < 0) upperAgeFilter = max_bookAge;

        // full intersection inclusion test
        if ((lowerAgeFilter > max_bookAge) || (upperAgeFilter < min_bookAge )) return false;

        // Example: a book for 3-6 passes a 6-9 filter because 6 > 6 is false, and fails a 7-9
        // filter because 7 > 6.
        return true;
    }

    /**
     * Rebuilds availableBooksList from booksArray: a book stays when its availability is full and
     * it passes the age and language filters. It then sorts by title, recounts books per language
     * and clears the featured-category cache, so it must run after every change to booksArray or
     * to the filters.
     */
    public void updateAvailableBooksList() {

        List<BookMetaData> updatedAvailableBooksList = new ArrayList<>();
        // A null booksArray is replaced by an empty one, so the available list becomes empty
        // rather than null and later null checks on booksArray pass.
        if (booksArray == null) {
            booksArray = new SparseArray<>(); // more meaningful to return no books, than no data at all.
        }
        for (int index = 0; index < booksArray.size(); index++) {
            BookMetaData bookMetaData = booksArray.valueAt(index);
            boolean bookAvailable = bookMetaData.availabilityIsFull();

            if (!bookWithinAgeRange(bookMetaData)) bookAvailable = false;
            if (!bookHasTextAndAudioLanguages(bookMetaData)) bookAvailable = false;
            if (bookAvailable) {
                updatedAvailableBooksList.add(bookMetaData);
            }
        }

        // sort by title, comparison function set in bookmetadata
        Collections.sort(updatedAvailableBooksList, new BookMetaData.titleComparator());

        // The sorted list is assigned before the counts are rebuilt because
        // updateLanguageCodeBookCountMap reads availableBooksList.
        availableBooksList = updatedAvailableBooksList;
        updateLanguageCodeBookCountMap();
        availableFeaturedCategoriesList = null;
    }

    /**
     * Refreshes the whole book pipeline: each array that getBooksWithCallback delivers, cached and
     * then fresh, replaces booksArray, rebuilds the language maps and the available list, and
     * posts the new list to listValueCallback, which can therefore run twice. The intermediate
     * callback already runs on the main thread, and the caller's callback is posted once more
     * before it runs.
     */
    public void getAvailableBooksListWithCallback(final Subscription _subscription, final Callback listValueCallback) {
        debug_log("getAvailableBooksListWithCallback");
        // The sync time is taken when the refresh starts, so a refreshBooksIfNeeded call during
        // the next 300 seconds does not start another reload on time grounds, even while this one
        // is still in flight.
        lastBooksArraySyncTime = getCurrentTime();

        getBooksWithCallback(_subscription, new Callback() {
                public void sparseArrayBookMetaDataValue( SparseArray<BookMetaData> value) {
                    booksArray = value;
                    updateLanguagesCodeMap();
                    updateAvailableBooksList();
                    callbackOnUIThreadWithListValue(listValueCallback, availableBooksList);
            }
        });
    }

    /**
     * Forgets the books and forces the next freshness check to fail; language maps, counts,
     * categories and shelves are left as they are.
     */
    public void clearBookData() {
        booksArray = null;
        availableBooksList = null;
        lastBooksArraySyncTime = 0;
    }

    /**
     * Reloads the book data if the last sync is older than five minutes, or if a
     * shelf contains a book that is missing from the current book data.
     */

    public void refreshBooksIfNeeded() {
        debug_log("refreshBooksIfNeeded: called");
        // Example: last sync at 1000 and now 1301 gives 1301 > 1300, so the time-based reload runs
        // and the shelf scan below is skipped.
        if (getCurrentTime() > (lastBooksArraySyncTime + 300)) {
            getAvailableBooksListWithCallback(ILTApplication.selectedSubscription, new Callback() {
                public void listValue( List<?> newValue) {
                    debug_log("refreshBooksIfNeeded: refreshed book meta data based on last sync time");
                }
            });
            return;
        }

        if (bookShelfList == null) return;

        // Scans the shelves in order and starts at most one reload, at the first shelf book whose
        // id is missing from booksArray.
        for (int index = 0; index < bookShelfList.size(); index += 1) {

            BookCollection profile_book_shelf = bookShelfList.get(index);
            if (profile_book_shelf != null) {

                ArrayList<Book> book_list = profile_book_shelf.books;

                for (int inner = 0; inner < book_list.size(); inner += 1) {
                    Book book = book_list.get(inner);
                    if (book != null) {
                        int bookid = book.bookId;
                        if (getBookWithId(bookid) == null) {
                            getAvailableBooksListWithCallback(ILTApplication.selectedSubscription, new Callback() {
                                public void listValue( List<?> newValue) {
                                    debug_log("refreshBooksIfNeeded: refreshed book meta data based on unknown book in shelf");
                                }
                            });
                            return;
                        }
                    }
                } // loop books list in shelf
            } // have shelf
        } // loop profile shelves
    }

    /**
     * This can return NULL since we might not have a complete list of
     * from server or empty or in some transition.
     * @param bookId The book id to get
     * @return The BookMetaData for the id else NULL
     */
    public BookMetaData getBookWithId(int bookId) {
        // The local copy keeps the null check and the lookup on the same array even if booksArray
        // is replaced meanwhile. The lookup ignores availability and filters, so it also returns
        // books left out of availableBooksList.
        SparseArray<BookMetaData> tempBooksArray = booksArray;
        if (tempBooksArray == null) return null;
        BookMetaData bookMetaData = tempBooksArray.get(bookId, null);
        return bookMetaData;
    }

    /**
     * This can return NULL since we might not have a complete list of
     * books if we are not authorized or not yet loaded in some other way
     */
    public BookMetaData getBookWithUid(String uid) {
        // Linear search of the available books only, returning the first uid match; books filtered
        // out by age, language or availability are not found.
        List<BookMetaData> tempAvailableBooksList = availableBooksList;
        if (tempAvailableBooksList == null) return null;
        BookMetaData returnBookMetaData = null;
        for (BookMetaData bookMetaData : tempAvailableBooksList) {
            if (bookMetaData.uid.equals(uid)) {
                returnBookMetaData = bookMetaData;
                break;
            }
        }
        return returnBookMetaData;
    }

    /**
     * Convenience function, get list of categories from either a book or book collection
     * that have semantics of categories.
     * @param categoryIdList the NUMERIC ids of the categories
     * @return a list of LOCALIZED categories
     */
    public List<String> localizedCategories(List<Integer> categoryIdList) {

        // Unknown ids still add an entry, the empty string, because localizedNameForCategoryId
        // returns "" rather than null; a null id list gives an empty list.
        List<String> categoryList = new ArrayList<>();
        if (categoryIdList == null) return categoryList;
        for (Integer categoryId : categoryIdList) {
            String category = this.localizedNameForCategoryId(categoryId);
            if (category != null) {
                categoryList.add(category);
            }
        }
        return categoryList;
    }

    public String localizedCategoriesAsPrettyString(List<Integer> categoryIds){
        List<String> localizedCategiesList = localizedCategories(categoryIds);
        return ILTApplication.stringByJoiningStringList( localizedCategiesList, ", ");
    }

    /**
     * Finds the available books in the given category that have all the given languages.
     * @param categoryId - category to filter on. 0 return everything
     * @param filteredLanguagesList if null or empty, return all books
     * @param callback calls with a NEW list of matching books
     */

    public void getBookListWithCategoryIdAndLanguages(int categoryId, List<String> filteredLanguagesList, Callback callback) {
        // Runs synchronously on the calling thread but still delivers through a posted listValue.
        // A book matches when categoryId is 0 or among its categories and its languages contain
        // every filtered language; an empty filter list is contained in any list, so e.g. filter
        // [a, b] keeps a book with [a, b, c] and drops one with [a], while [] keeps both. Without
        // available books the result is empty.
        List<BookMetaData> filteredBooklist = new ArrayList<>();
        List<BookMetaData> tempAvailableBooksList = availableBooksList;
        if (tempAvailableBooksList != null) {

            if (filteredLanguagesList == null) {
                filteredLanguagesList = new ArrayList<>();
            }


            for ( BookMetaData bookMeta : tempAvailableBooksList) {
                List<Integer> bookCategoryIdList = bookMeta.categories;
                if (bookCategoryIdList == null) bookCategoryIdList = new ArrayList<>();

                boolean isCategoryMatch = categoryId == 0 || bookCategoryIdList.contains(categoryId);

                if (isCategoryMatch) {
                    List<String> languages = bookMeta.languages;
                    if (languages == null) languages = new ArrayList<>();
                    // the book must have all the filtered languages
                    if  (languages.containsAll(filteredLanguagesList)) {
                        filteredBooklist.add(bookMeta);
                    }
                }
            }
        }
        callbackOnUIThreadWithListValue(callback, filteredBooklist);
    }

    /**
     * Uses the language selection from the search settings as the filter.
     */
    public void getBookListWithCategoryId(int categoryId, Callback callback) {
        List<String> languageCodes = ILTApplication.getSearchSelectedLanguages();
        getBookListWithCategoryIdAndLanguages(categoryId, languageCodes, callback);
    }

    /**
     *  Help and info functions
     */

    public String getAppHelpUrl(){
        // school variant subscriptions use the school help
        Subscription hack_subscription = ILTApplication.selectedSubscription;
        // A missing subscription and every school-variant subscription are both mapped to the
        // school subscription type, so the help page differs only between that type and the other
        // types.
        if (hack_subscription == null) {
            hack_subscription = new Subscription("polyglutt-school");
        } else {
            if (hack_subscription.isSchoolVariantSubscription()) {
                hack_subscription = new Subscription("polyglutt-school");
            }
        }

        // The URL is built as plain text, so the subscription type is not percent-encoded and
        // kEndpoint must end with a slash.
        return kEndpoint + "v2/help/app?subscription=" + hack_subscription.subscriptionType;
    }

    /**
     * Same subscription mapping as getAppHelpUrl, for the guidelines page.
     */
    public String getAppGuidelinesUrl(){
        Subscription hack_subscription = ILTApplication.selectedSubscription;
        if (hack_subscription == null) {
            hack_subscription = new Subscription("polyglutt-school");
        } else {
            if (hack_subscription.isSchoolVariantSubscription()) {
                hack_subscription = new Subscription("polyglutt-school");
            }
        }

        return kEndpoint + "v2/help/guidelines?subscription=" + hack_subscription.subscriptionType;
    }

    /**
     * Same subscription mapping as getAppHelpUrl, for the about page.
     */
    public String getAboutAppUrl(){
        Subscription hack_subscription = ILTApplication.selectedSubscription;
        if (hack_subscription == null) {
            hack_subscription = new Subscription("polyglutt-school");
        } else {
            if (hack_subscription.isSchoolVariantSubscription()) {
                hack_subscription = new Subscription("polyglutt-school");
            }
        }

        return kEndpoint + "v2/help/about?subscription=" + hack_subscription.subscriptionType;
    }

    // Usage logs

    /**
     *
     * @param usageLogs logs to push
     * @param callback  to call with success or not
     */
    public void addUsageLogs(List<UsageLog> usageLogs, final Callback callback ) {

        // A null or empty list returns before anything is sent, and the callback is then never
        // called.
        if (usageLogs == null) return;
        if (usageLogs.size() == 0) return;

        String pathString = kEndpoint + "v2/readlog";

        // Usage logs are authenticated with the app's client credentials in HTTP Basic form rather
        // than the user's bearer token, and no User-Agent header is set on this request.
        String appID = ILTOpenId.getClientIDString();
        String appSecret = ILTOpenId.getClientSecretString();

        String idAndSecret = appID + ":" +appSecret;
        // NO_WRAP keeps the Base64 text on one line; a line break inside a header value would make
        // the request invalid.
        String encodedAuth = Base64.encodeToString(idAndSecret.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
        String authString = "Basic " + encodedAuth;

        JSONArray jsonArray = new JSONArray();
        for (UsageLog usageLog : usageLogs) {
            jsonArray.put(usageLog.toJsonObject());
        }

        MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(jsonArray.toString(), MEDIA_TYPE);


        // Example: two logs become a JSON array of two objects from toJsonObject, posted to
        // kEndpoint plus v2/readlog.
        Request request = new Request.Builder()
                .url(pathString)
                .addHeader("Authorization", authString)
                .post(body)
                .build();

        // Only 204 No Content counts as success.
        httpRequestWithExpectedStatusCodeAndBooleanValueCallback(request, 204, callback);

    }

    // Activity stream

    private Request createActivityStreamPostRequest(
            RequestBody body) {

        // The events go to the functions endpoint, not to kEndpoint, with the user's bearer token;
        // a null body leaves the builder's default GET.
        String pathString = kFunctionsEndpoint + "activity-stream/events";

        String token = ILTOpenId.getInstance().getAccessToken();
        String accessToken = "Bearer " + token;
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(pathString)
                .addHeader("Authorization", accessToken)
                .addHeader("Content-Type", "application/json");

        // Set without a null check; buildUserAgentString returns a string on every path, so the
        // field holds one.
        requestBuilder.header("User-Agent", this.userAgentString);
        if (body != null) {
            requestBuilder.post(body);
        }

        return requestBuilder.build();
    }

         // joins the JSON event strings into one JSON array string
         private String mergeJsonEventList(List<String> jsonBodyStringList) {
        // Entries are inserted verbatim, e.g. "{a}" and "{b}" give [{a},{b}]. A comma is added
        // only once something follows the opening bracket, so a leading empty entry adds no comma.
        StringBuilder arrayString = new StringBuilder();
        arrayString.append("[");
        for(String jsonEventString:jsonBodyStringList) {
            int stringLength = arrayString.length();
            if (stringLength > 1){

                arrayString.append(",");
            }
            arrayString.append(jsonEventString);
        }
        arrayString.append("]");
        return arrayString.toString();
    }

    /**
     * Posts all events as one JSON array and reports true only for status 204; a null or empty
     * list returns without calling back.
     */
    public void postToActivityStream(List<String> jsonBodyStringList, Callback callback) {

        if (jsonBodyStringList == null) return;
        if (jsonBodyStringList.size() == 0) return;

        MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        String mergedJsonBodyString = this.mergeJsonEventList(jsonBodyStringList);
        Request request = this.createActivityStreamPostRequest(RequestBody.create(mergedJsonBodyString, MEDIA_TYPE));
        httpRequestWithExpectedStatusCodeAndBooleanValueCallback(request,204, callback);
    } // post to AS




    // Returns the string with the listed accented characters folded to plain ones,
    // or null if it contains none of them.
    String stringByFoldingDiacritics(String string) {
        // 209  Ñ
        // 241  ñ
        // 201  É
        // 233  é
        // 193  Á
        // 225  á
        // 205  Í
        // 237  í
        // 211  Ó
        // 243  ó
        // 218  Ú
        // 250  ú

        String regex = "[\u00d1\u00f1\u00c9\u00e9\u00c1\u00e1\u00cd\u00ed\u00d3\u00f3\u00da\u00fa]";
        // The pattern is compiled on every call; it only detects whether any of the twelve listed
        // letters occurs.
        Pattern pattern = Pattern.compile(regex);
        String replacedString = string;

        // A null input returns null, the same value as the nothing-to-fold case, so callers treat
        // both as having no alternative spelling.
        if (replacedString == null) return replacedString;

        Matcher matcher = pattern.matcher(replacedString);
        if (!matcher.find()) return null;

        // Each letter is replaced by its plain lower-case form, upper-case ones included, e.g.
        // "Ñandú" becomes "nandu"; the searches match case-insensitively, so the case change does
        // not matter there.
        replacedString = replacedString.replaceAll("\u00d1","n");
        replacedString = replacedString.replaceAll("\u00f1","n");
        replacedString = replacedString.replaceAll("\u00c9","e");
        replacedString = replacedString.replaceAll("\u00e9","e");
        replacedString = replacedString.replaceAll("\u00c1","a");
        replacedString = replacedString.replaceAll("\u00e1","a");
        replacedString = replacedString.replaceAll("\u00cd","i");
        replacedString = replacedString.replaceAll("\u00ed","i");
        replacedString = replacedString.replaceAll("\u00d3","o");
        replacedString = replacedString.replaceAll("\u00f3","o");
        replacedString = replacedString.replaceAll("\u00da","u");
        replacedString = replacedString.replaceAll("\u00fa","u");

        return replacedString;
    }

    /**
     * Collects search suggestions as "type|text" labels, where type is 1 (title) to 11 (series),
     * in the order of the types.
     * @param searchText the search text to look for
     * @param callback to call on done
     */
    public void searchBooksLiveResults(String searchText, final Callback callback) {

        // Labels are "<type>|<text>"; results are appended section by section, so all title labels
        // come before all author labels and so on up to series.
        List<String> resultList = new ArrayList<>();
        // Holds every label already added, so the same label from several books appears once; the
        // same text under different types stays separate because the prefix differs.
        Map<String, Boolean> duplicateMap = new HashMap<>();

        // ----------- RETURN EMPTY IF NO DATA OR TOO SMALL -----------

        List<String> filteredLanguagesList = ILTApplication.getSearchSelectedLanguages();
        // A null language selection means no language restriction.
        if (filteredLanguagesList == null) {
            filteredLanguagesList = new ArrayList<>();
        }
        if (searchText == null) {
            searchText = "";
        }

        // Fewer than two characters, or no available books yet, answer with an empty list rather
        // than no callback.
        if (searchText.length() < 2) {
            // - MARK: Return empty
            callbackOnUIThreadWithListValue(callback, resultList);
            return;
        }
        if (availableBooksList == null) {
            // - MARK: Return empty
            callbackOnUIThreadWithListValue(callback, resultList);
            return;
        }

        // Note that Pattern.quote is needed with regex special characters. If not strings like "(", even in temp names
        // will throw and crash the app.

        // ----------- RETURN REQUIRED LANGUAGES CHECKED AVAILABLE BOOKS LIST ------------
        String wordStartSearchRegexString = "(\\b" + Pattern.quote(searchText) + ".*\\b)|(^" + Pattern.quote(searchText) + ".*)";
        // The first alternative finds the text at a word boundary anywhere, e.g. "cat" matches
        // "Cats" and "Black Cat" but not "Bobcat". The second alternative covers a search text
        // starting with a non-word character such as "(x", where \b before it only holds after a
        // word character, so a match at the very start needs ^.
        Pattern wordStartSearchPattern = Pattern.compile(wordStartSearchRegexString, Pattern.CASE_INSENSITIVE);

        List<BookMetaData> filteredAvailableBooksList = new ArrayList<>();
        // The language filter is applied once up front, so every section below only scans books in
        // the selected languages.
        for (BookMetaData bookMetaData : availableBooksList) {
            if (bookMetaData.audioAndTextLanguagesContainsLanguages(filteredLanguagesList))
                filteredAvailableBooksList.add(bookMetaData);
        }

        // ------------ TITLES AND OPTIONAL DIACRITIC TITLES ------------

        for (BookMetaData bookMetaData : filteredAvailableBooksList) {
            String title = bookMetaData.title;
            Matcher matcher = wordStartSearchPattern.matcher(title);
            String labelString;

            // A direct match and a diacritic-folded match both label the original title, so the
            // suggestion text is always the real title.
            if (matcher.find()) {
                // no diacritics
                title = bookMetaData.title;
                labelString = "1|" + title;

                if (!duplicateMap.containsKey(labelString)) {
                    duplicateMap.put(labelString, true);
                    resultList.add(labelString);
                }

            } else {
                // try diacritics, no need to keep looking if search matched straight title
                title = stringByFoldingDiacritics(bookMetaData.title);
                // null means the title has none of the foldable letters, and the plain match above
                // already failed.
                if (title != null) {
                    matcher = wordStartSearchPattern.matcher(title);
                    if (matcher.find()) {
                        title = bookMetaData.title;
                        labelString = "1|" + title;
                        if (!duplicateMap.containsKey(labelString)) {
                            duplicateMap.put(labelString, true);
                            resultList.add(labelString);
                        }
                    }
                }

            }
        } // loop all book titles

        // ------------ AUTHOR MATCH ------------

        String labelString;
        String title;
        for (BookMetaData bookMetaData : filteredAvailableBooksList) {
            String authorsString = bookMetaData.authors;
            // Authors arrive as one ";"-separated string; each entry is matched on its own.
            String[] authorsScene = authorsString.split(";");

            for (String author : authorsScene) {
                Matcher matcher = wordStartSearchPattern.matcher(author);

                if (matcher.find()) {
                    labelString = "2|" + author;
                    if (!duplicateMap.containsKey(labelString)) {
                        duplicateMap.put(labelString, true);
                        resultList.add(labelString);
                    }
                } else {
                    // try with swapping places on first and last name
                    String[] nameParts = author.split(",");
                    if (nameParts.length >= 2) {
                        // For "Last, First" this gives " First Last" with the space that followed
                        // the comma; the \b alternative still finds "First", and the label keeps
                        // the original "Last, First".
                        title = String.format("%s %s", nameParts[1], nameParts[0]);
                        matcher = wordStartSearchPattern.matcher(title);

                        if (matcher.find()) {
                            labelString = "2|" + author;
                            if (!duplicateMap.containsKey(labelString)) {
                                duplicateMap.put(labelString, true);
                                resultList.add(labelString);
                            }
                        }
                    }
                }
            } // loop authors for book
        } // loop all book


        // ------------ CATEGORIES MATCH  ------------

        for (BookMetaData bookMetaData : filteredAvailableBooksList) {
            List<Integer> categoriesList = bookMetaData.categories;
            // Category names are localized per book; unknown ids become empty strings, which a
            // search of two or more characters never matches.
            List<String> localisedCategoriesList = localizedCategories(categoriesList);

            for (String categoryName : localisedCategoriesList) {
                Matcher matcher = wordStartSearchPattern.matcher(categoryName);

                if (matcher.find()) {
                    labelString = "3|" + categoryName;

                    if (!duplicateMap.containsKey(labelString)) {
                        duplicateMap.put(labelString, true);
                        resultList.add(labelString);
                    }
                } // matched
            } // loop categories
        } // loop all book

        // ------------ KEYWORDS MATCH  FOR BOOKS ------------

        String keywordSearchRegexString = "\\b" + Pattern.quote(searchText) + ".*?\\b";
        // The lazy .*? stops at the first word boundary, so group(0) is the rest of the matched
        // word: for keywords "dinosaurs, space" and search "dino" the label is "4|dinosaurs". Only
        // the first match per book is used.
        Pattern keywordSearchPattern = Pattern.compile(keywordSearchRegexString, Pattern.CASE_INSENSITIVE);

        for (BookMetaData bookMetaData : filteredAvailableBooksList) {

            Matcher matcher = keywordSearchPattern.matcher(bookMetaData.keywords);

            if (matcher.find()) {
                // the label holds only the matched keyword
                String matchString = matcher.group(0);
                labelString = "4|" + matchString;

                if (!duplicateMap.containsKey(labelString)) {
                    duplicateMap.put(labelString, true);
                    resultList.add(labelString);
                }
            } // matches keyword of book
        } // loop all books


        // ------------ COLLECTIONS MATCH ------------

        List<BookCollection> tempBookShelfList = bookShelfList;
        // A shelf counts only when it is non-empty, named and matched, and then only if at least
        // one of its books is known and in the selected languages; the loop stops at that first
        // book because one label per shelf is enough.
        if (tempBookShelfList != null) {

            for (BookCollection profileBookShelf : tempBookShelfList) {
                String shelfName;
                if (profileBookShelf.books.size() > 0) {
                    shelfName = profileBookShelf.getBookCollectionName();
                    if (shelfName != null) {
                        Matcher matcher = wordStartSearchPattern.matcher(shelfName);

                        if (matcher.find()) {
                            // check that books are allowed for current languages in search
                            for (Book collectionBook : profileBookShelf.books) {
                                BookMetaData bookMetaData = getBookWithId(collectionBook.bookId);
                                if (bookMetaData == null) continue;
                                if (!bookMetaData.audioAndTextLanguagesContainsLanguages(filteredLanguagesList))
                                    continue;

                                labelString = "5|" + shelfName;

                                if (!duplicateMap.containsKey(labelString)) {
                                    duplicateMap.put(labelString, true);
                                    resultList.add(labelString);
                                } // label not already in result list
                                break;
                            } //loop shelf collections
                        } // matches search

                    } // has book collection or history name
                } // there are books in shelf
            } // loop collections
        } // has profile book shelves

        // ------------ SHOW ALL LANGUAGES ------------
        for (BookMetaData bookMetaData : filteredAvailableBooksList) {
            // Each full language name of the book is a candidate, so a book in two languages can
            // add two labels.
            List<String> fullNameLanguageList = bookMetaData.languagesList();

            for (String languageFullName : fullNameLanguageList) {
                Matcher matcher = wordStartSearchPattern.matcher(languageFullName);

                if (matcher.find()) {
                    labelString = "6|" + languageFullName;
                    if (!duplicateMap.containsKey(labelString)) {
                        duplicateMap.put(labelString, true);
                        resultList.add(labelString);
                    } // label not already in result list
                } // matches search
            } //loop lang full name

        } // loop all filtered books


        // ------------ ISBN MATCH ------------
        for (BookMetaData bookMetaData : filteredAvailableBooksList) {
            // Books without an ISBN are skipped; the label carries the whole ISBN string.
            String isbnString = bookMetaData.isbn;
            if (isbnString == null) continue;
            Matcher matcher = wordStartSearchPattern.matcher(isbnString);

            if (matcher.find()) {
                labelString = "7|" + isbnString;

                if (!duplicateMap.containsKey(labelString)) {
                    duplicateMap.put(labelString, true);
                    resultList.add(labelString);
                }
            } // matches isbn search string
        } // loop all books


        // ------------ PUBLISHER MATCH ------------

        for (BookMetaData bookMetaData : filteredAvailableBooksList) {
            // Books without a publisher are skipped; the label carries the whole publisher string.
            String publisherString = bookMetaData.publisher;
            if (publisherString == null) continue;
            Matcher matcher = wordStartSearchPattern.matcher(publisherString);

            if (matcher.find()) {
                labelString = "8|" + publisherString;

                if (!duplicateMap.containsKey(labelString)) {
                    duplicateMap.put(labelString, true);
                    resultList.add(labelString);
                }
            } // matches publisher search string
        } // loop all books


        // ------------ ILLUSTRATOR MATCH ------------
        for (BookMetaData bookMetaData : filteredAvailableBooksList) {
            // Illustrators use the same ";" split and name swap as authors, with their own prefix
            // 9.
            String illustratorsString = bookMetaData.illustrators;
            String[] illustratorsScene = illustratorsString.split(";");

            for (String illustrator : illustratorsScene) {
                Matcher matcher = wordStartSearchPattern.matcher(illustrator);

                if (matcher.find()) {
                    labelString = "9|" + illustrator;

                    if (!duplicateMap.containsKey(labelString)) {
                        duplicateMap.put(labelString, true);
                        resultList.add(labelString);
                    }
                } else {
                    // try with swapping places on first and last name
                    String[] nameParts = illustrator.split(",");
                    if (nameParts.length >= 2) {
                        title = String.format("%s %s", nameParts[1], nameParts[0]);
                        matcher = wordStartSearchPattern.matcher(title);

                        if (matcher.find()) {
                            labelString = "9|" + illustrator;
                            if (!duplicateMap.containsKey(labelString)) {
                                duplicateMap.put(labelString, true);
                                resultList.add(labelString);
                            }
                        }
                    }
                }
            } // loop illustrators for book

        } // loop all books


        // ------------ NARRATOR MATCH ------------

        for (BookMetaData bookMetaData : filteredAvailableBooksList) {
            // The matching below ignores the last word of each narrator entry, while the label
            // keeps the full entry.
            for (String narratorString : bookMetaData.narratorsAsLocalizedList()) {

                // the last word of a narrator entry is a suffix which we do not want to match
                String[] nameParts = narratorString.split(" ");
                // Example: an entry of three words "A B C" is matched as "A B"; a one-word entry
                // is matched whole.
                if (nameParts.length > 1) {
                    nameParts = Arrays.copyOf(nameParts, nameParts.length - 1);
                } //  suffix in body string
                String narratorName = TextUtils.join(" ", nameParts);

                // First plain matching, then swapping places on first and last name
                Matcher matcher = wordStartSearchPattern.matcher(narratorName);

                if (matcher.find()) {
                    labelString = "10|" + narratorString;
                    if (!duplicateMap.containsKey(labelString)) {
                        duplicateMap.put(labelString, true);
                        resultList.add(labelString);
                    }
                } else {
                    // try with swapping places on first and last name
                    nameParts = narratorName.split(",");
                    // The swap works on the shortened name, e.g. "Last, First C" is matched as "
                    // First Last".
                    if (nameParts.length >= 2) {
                        title = String.format("%s %s", nameParts[1], nameParts[0]);
                        matcher = wordStartSearchPattern.matcher(title);
                        if (matcher.find()) {
                            labelString = "10|" + narratorString;
                            if (!duplicateMap.containsKey(labelString)) {
                                duplicateMap.put(labelString, true);
                                resultList.add(labelString);
                            }
                        }
                    }
                }
            }
        } // books loop


        // ------------ SERIES MATCH ------------

        for (BookMetaData bookMetaData : filteredAvailableBooksList) {
            String serieNameString = bookMetaData.serieName();
            // An empty series name means the book has no series and is skipped.
            if (serieNameString.length() == 0) continue;
            Matcher matcher = wordStartSearchPattern.matcher(serieNameString);

            if (matcher.find()) {
                labelString = "11|" + serieNameString;

                if (!duplicateMap.containsKey(labelString)) {
                    duplicateMap.put(labelString, true);
                    resultList.add(labelString);
                }
            } // matches series search string
        } // loop all books

        // The complete list is posted once, after all eleven sections.
        callbackOnUIThreadWithListValue(callback, resultList);
    }

    /**
     *
     * @param searchText the search text to look for
     * @param liveOrFullTextType the result type to search, "1" (title) to "11" (series)
     * @param callback to call on done
     */

    public void searchBooks(String searchText, String liveOrFullTextType, final Callback callback) {
        // Returns the books behind one suggestion label: liveOrFullTextType selects the field and
        // searchText is normally the label text. Titles, shelf names, language names and narrators
        // must equal the text ignoring case, the other types use word-start patterns; every book
        // must contain all selected search languages and is added at most once, in
        // availableBooksList order except for shelves, which follow shelf order.
        List<BookMetaData> resultList = new ArrayList<>();

        List<String> filteredTextLanguagesList = ILTApplication.getSearchSelectedLanguages();
        if(filteredTextLanguagesList == null) filteredTextLanguagesList = new ArrayList<>();

        // Shorter text or no available books give an empty list; an unknown type reaches the
        // default branch and also gives an empty list.
        if (searchText.length() >= 2 && availableBooksList != null ) {

            String word_and_sub_word_start_regex_string = "(\\b" + Pattern.quote(searchText) + ".*\\b)|(^" + Pattern.quote(searchText) + ".*)";
            Pattern word_and_sub_word_start_pattern = Pattern.compile(word_and_sub_word_start_regex_string, Pattern.CASE_INSENSITIVE);

            // Without the ^ alternative this pattern needs a word boundary before the text, so a
            // search starting with a non-word character only matches after a word character.
            String is_word_start_regex_string = "\\b" + Pattern.quote(searchText) + ".*\\b";
            Pattern is_word_start_pattern = Pattern.compile(is_word_start_regex_string, Pattern.CASE_INSENSITIVE);
            switch (liveOrFullTextType) {
                case "1":
                    // TITLE
                    for (BookMetaData bookMetaData : availableBooksList) {
                        // Exact comparison, since title labels from the live search carry the full
                        // original title.
                        if (!bookMetaData.title.equalsIgnoreCase(searchText)) continue;

                        // An empty language selection passes every book, because containsAll of an
                        // empty list is true.
                        if (!bookMetaData.languages.containsAll(filteredTextLanguagesList))
                            continue;

                        // contains compares through BookMetaData.equals and keeps each book in the
                        // result once.
                        if (resultList.contains(bookMetaData)) continue;
                        resultList.add(bookMetaData);
                    }
                    break;
                case "2":
                    // AUTHOR
                    for (BookMetaData bookMetaData : availableBooksList) {
                        String authorString = bookMetaData.authors;
                        String[] authorsScene = authorString.split(";");

                        for (String author : authorsScene) {
                            // An author label holds the full entry, which matches itself from its
                            // start; swapped names are not tried here.
                            if (!word_and_sub_word_start_pattern.matcher(author).find())
                                continue;

                            if (!bookMetaData.languages.containsAll(filteredTextLanguagesList))
                                continue;

                            if (resultList.contains(bookMetaData)) continue;
                            resultList.add(bookMetaData);
                        }
                    }
                    break;
                case "3":
                    // CATEGORY
                    for (BookMetaData bookMetaData : availableBooksList) {
                        List<Integer> categoriesList = bookMetaData.categories;
                        List<String> localisedCategoriesList = localizedCategories(categoriesList);

                        for (String categoryName : localisedCategoriesList) {
                            // Check that  category matches search string
                            if (!word_and_sub_word_start_pattern.matcher(categoryName).find())
                                continue;

                            if (!bookMetaData.languages.containsAll(filteredTextLanguagesList))
                                continue;

                            if (resultList.contains(bookMetaData)) continue;
                            resultList.add(bookMetaData);
                        } // loop categories for book

                    } // loop all books
                    break;
                case "4":
                    // KEYWORD
                    for (BookMetaData bookMetaData : availableBooksList) {
                        // The keyword label is one matched word, so a book matches when any of its
                        // keywords starts with it at a word boundary.
                        if (!is_word_start_pattern.matcher(bookMetaData.keywords).find())
                            continue;

                        if (!bookMetaData.languages.containsAll(filteredTextLanguagesList))
                            continue;

                        if (resultList.contains(bookMetaData)) continue;
                        resultList.add(bookMetaData);
                    }// loop all books
                    break;
                case "5": {
                    // COLLECTIONS
                    List<BookCollection> tempBookCollectionsList = bookShelfList;
                    // Only a shelf whose name equals the text ignoring case contributes, and then
                    // with all of its known books in the selected languages.
                    if (tempBookCollectionsList != null) {
                        for (BookCollection profileBookShelf : tempBookCollectionsList) {
                            if (profileBookShelf.books.size() > 0) {
                                String shelfName = profileBookShelf.getBookCollectionName();
                                if (shelfName == null) continue;
                                if (shelfName.equalsIgnoreCase(searchText)) {

                                    // Add all the collections books
                                    for (Book collectionBook : profileBookShelf.books) {
                                        BookMetaData bookMetaData = getBookWithId(collectionBook.bookId);
                                        if (bookMetaData == null) continue;

                                        if (!bookMetaData.languages.containsAll(filteredTextLanguagesList))
                                            continue;

                                        if (resultList.contains(bookMetaData)) continue;
                                        resultList.add(bookMetaData);
                                    }
                                } // matches search string
                            } // there are books in shelf
                        } // loop collections
                    }
                }
                break;
                case "6":
                    // - - - LANGUAGE - - -
                    for (BookMetaData bookMetaData : availableBooksList) {

                        for (String languageFullName : bookMetaData.languagesList()) {
                            // A book listing several matching languages is still added once.
                            if (!searchText.equalsIgnoreCase(languageFullName)) continue;

                            if (!bookMetaData.languages.containsAll(filteredTextLanguagesList))
                                continue;

                            // And it may match for more than one language
                            if (resultList.contains(bookMetaData)) continue;
                            resultList.add(bookMetaData);
                        } //loop lang
                    } // loop all books

                    break;
                case "7":
                    // ISBN
                    for (BookMetaData bookMetaData : availableBooksList) {
                        String isbnString = bookMetaData.isbn;
                        if (isbnString == null) continue;
                        if (!is_word_start_pattern.matcher(isbnString).find()) continue;

                        if (!bookMetaData.languages.containsAll(filteredTextLanguagesList))
                            continue;


                        if (resultList.contains(bookMetaData)) continue;
                        resultList.add(bookMetaData);
                    } // loop all books
                    break;
                case "8":
                    // PUBLISHER
                    for (BookMetaData bookMetaData : availableBooksList) {
                        String publisherString = bookMetaData.publisher;
                        if (publisherString == null) continue;
                        if (!is_word_start_pattern.matcher(publisherString).find()) continue;

                        if (!bookMetaData.languages.containsAll(filteredTextLanguagesList))
                            continue;


                        if (resultList.contains(bookMetaData)) continue;
                        resultList.add(bookMetaData);
                    } // loop all books
                    break;
                case "9":
                    // ILLUSTRATORS
                    for (BookMetaData bookMetaData : availableBooksList) {

                        String[] illustratorString = bookMetaData.illustrators.split(";");

                        for (String illustrator : illustratorString) {

                            if (!word_and_sub_word_start_pattern.matcher(illustrator).find())
                                continue;

                            if (!bookMetaData.languages.containsAll(filteredTextLanguagesList))
                                continue;


                            if (resultList.contains(bookMetaData)) continue;
                            resultList.add(bookMetaData);
                        } // loop all illustrators
                    }
                    break;
                case "10": {
                    // NARRATOR

                    for (BookMetaData bookMetaData : availableBooksList) {
                        for (String narratorString : bookMetaData.narratorsAsLocalizedList()) {

                            // Whole-string comparison with the full narrator entry, which the live
                            // label keeps including its last word.
                            if (!narratorString.equalsIgnoreCase(searchText)) continue;

                            if (!bookMetaData.languages.containsAll(filteredTextLanguagesList))
                                continue;


                            if (resultList.contains(bookMetaData)) continue;
                            resultList.add(bookMetaData);

                        } // loop narrators
                    } // books loop
                }
                break;
                case "11":
                    // SERIE
                    for (BookMetaData bookMetaData : availableBooksList) {
                        String serieNameString = bookMetaData.serieName();
                        if (serieNameString.length() == 0) continue;

                        if (!is_word_start_pattern.matcher(serieNameString).find()) continue;

                        if (!bookMetaData.languages.containsAll(filteredTextLanguagesList))
                            continue;


                        if (resultList.contains(bookMetaData)) continue;
                        resultList.add(bookMetaData);
                    } // loop all books
                    break;
                default:
                    break;
            }

        }

        // The callback runs once, also for an empty result.
        callbackOnUIThreadWithListValue(callback, resultList);

    } // search books

    /**
     * Free-text search over the available books: with selected languages a book must contain them
     * all, and it then matches on the first field that fits, in the order title, authors,
     * categories, keywords, languages, text languages, publisher, illustrators and series. Books
     * of shelves whose name matches are appended afterwards, and the whole result is sorted by
     * title.
     */
    public void searchBooksByFreeText(String searchText, List<String> languageCodeList, final Callback callback) {

        if (searchText == null) searchText = "";

        // Unlike the suggestion search there is no minimum length and no ^ alternative; for an
        // empty text the pattern is never consulted because every book matches at once.
        String word_start_regex_string = "\\b" + Pattern.quote(searchText) + ".*\\b";
        Pattern word_start_pattern = Pattern.compile(word_start_regex_string, Pattern.CASE_INSENSITIVE);


        List<BookMetaData> resultList = new ArrayList<>();

        // A null language list means no restriction.
        if (languageCodeList == null) languageCodeList = new ArrayList<>();

        List<BookMetaData> tempAvailableBooksList = availableBooksList;
        if (tempAvailableBooksList != null) {
            for (BookMetaData bookMetaData : tempAvailableBooksList) {
                // filter on language first to lessen work coming,
                // don't do anything if there are no filtering languages
                if (languageCodeList.size() > 0) {
                    // If a book has no languages by some reason we act like it doesn't support any needed language for search
                    List<String> bookLanguages = bookMetaData.languages;
                    if (bookLanguages == null) bookLanguages = new ArrayList<>();
                    if (!bookLanguages.containsAll(languageCodeList)) continue;
                }

                boolean isMatch = false;

                // An empty search lists every book that passed the language filter, and the shelf
                // pass below is skipped.
                if (searchText.length() == 0) isMatch = true;

                // Title
                if (!isMatch && bookMetaData.title.equalsIgnoreCase(searchText)) {
                    isMatch = true;
                }

                // The title is tried as exact text, then as a word start, then folded, e.g. search
                // "nandu" finds a title containing "Ñandú" through the folded copy.
                if (!isMatch && word_start_pattern.matcher(bookMetaData.title).find()) {
                    isMatch = true;
                }

                if (!isMatch) {
                    String replacedTitleString = stringByFoldingDiacritics(bookMetaData.title);
                    if (replacedTitleString != null) {

                        if (word_start_pattern.matcher(replacedTitleString).find()) {
                            isMatch = true;
                        }
                    }
                }

                // Author
                if (!isMatch) {
                    // Authors and the later publisher and illustrator fields are matched as whole
                    // strings, not entry by entry, so the pattern can start at any word inside
                    // them.
                    if (word_start_pattern.matcher(bookMetaData.authors).find()) {
                        isMatch = true;
                    }
                }


                // Categories
                if (!isMatch) {
                    List<Integer> categoriesList = bookMetaData.categories;
                    // Categories are joined into one ", "-separated string so any category name
                    // can match.
                    String localisedCategories = this.localizedCategoriesAsPrettyString(categoriesList);

                    if (word_start_pattern.matcher(localisedCategories).find()) {
                        isMatch = true;
                    }
                }


                // Keywords
                if (!isMatch) {
                    String keywordsString = bookMetaData.keywords;
                    keywordsString = keywordsString.trim();

                    if ((word_start_pattern.matcher(keywordsString).find())) {
                        isMatch = true;
                    }
                }

                //  NOTE: Collections matched at the end

                // Languages
                if (!isMatch) {
                    String languagesString = bookMetaData.languagesAsPrettyString();
                    if (languagesString == null) continue;
                    if (word_start_pattern.matcher(languagesString).find()) {
                        isMatch = true;
                    }
                }

                // Text languages
                if (!isMatch) {
                    String textLanguagesString = bookMetaData.textLanguagesAsPrettyString();
                    if (textLanguagesString == null) continue;
                    if (word_start_pattern.matcher(textLanguagesString).find()) {
                        isMatch = true;
                    }
                }

                // Publisher
                if (!isMatch) {
                    String string = bookMetaData.publisher;
                    if (word_start_pattern.matcher(string).find()) {
                        isMatch = true;
                    }
                }

                // Illustrator
                if (!isMatch) {
                    String string = bookMetaData.illustrators;
                    if (word_start_pattern.matcher(string).find()) {
                        isMatch = true;
                    }
                }

                // Series
                if (!isMatch) {
                    String string = bookMetaData.serieName();
                    if (string.length() > 0) {
                        if (word_start_pattern.matcher(string).find()) {
                            isMatch = true;
                        }
                    }
                }

                // Add as a matching book
                if (isMatch) {
                    resultList.add(bookMetaData);
                }

            } // loop all books

        } // has books

        // Collections last, after the books filter
        if (searchText.length() > 0) {
            // getInstance returns this same singleton, so this reads the same bookShelfList as the
            // other methods.
            List<BookCollection> tempBookCollectionsList = getInstance().bookShelfList;
            if (tempBookCollectionsList == null) tempBookCollectionsList = new ArrayList<>();

            for (BookCollection profileBookShelf : tempBookCollectionsList) {
                String shelfName = profileBookShelf.getBookCollectionName();
                if (shelfName == null) continue;
                // A matching shelf contributes all its known books in the given languages,
                // skipping books already found.
                if (word_start_pattern.matcher(shelfName).find()) {
                    // Add all the collections books
                    for (Book collectionBook : profileBookShelf.books) {
                        BookMetaData bookMetaData = ILTAPI.getInstance().getBookWithId(collectionBook.bookId);
                        if (bookMetaData == null) continue;
                        if (!bookMetaData.languages.containsAll(languageCodeList)) continue;

                        if (resultList.contains(bookMetaData)) continue;
                        resultList.add(bookMetaData);
                    }
                }
            } // loop collections
        } // has profile book shelves
        // String.compareTo orders by UTF-16 code units, so upper-case titles sort before
        // lower-case ones, e.g. "Zoo" before "apple".
        Collections.sort(resultList, new Comparator<BookMetaData>() {
            @Override
            public int compare(BookMetaData bookMetaData, BookMetaData other) {
                return bookMetaData.title.compareTo(other.title);
            }
        });

        callbackOnUIThreadWithListValue(callback, resultList);
    }

    // locale to code

    public static String languagesGetCodeFromShortName(String shortName) {

        // Reverse lookup by linear scan, ignoring case; the first entry found wins, and since
        // HashMap order is unspecified, two codes sharing a short name can return either one.
        // Returns null when nothing matches, including before the maps are built.
        for (Map.Entry<String, String> entry : languagesCodeToShortMap.entrySet()) {
            if (shortName.equalsIgnoreCase(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    // System info
    public String buildUserAgentString() {
        // Build the user agent identity string
        Context appContext = ILTApplication.getApp();
        // Format: "<app name> / <version name>(<version code>); <install status>; (<make>;
        // <model>; SDK <level>; Android <release>)". Each lookup that fails falls back to a fixed
        // placeholder, so building the string never stops construction of the singleton.
        PackageManager packageManager = appContext.getPackageManager();
        if (packageManager == null)
            return "";

        String appVersionString;
        try {
            appVersionString = packageManager.getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            appVersionString = "UnknownVersion";
        }

        int versionCode;
        try {
            // -1 marks that the version code could not be read.
            versionCode = packageManager.getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            versionCode = -1;
        }

        String appName;
        try {
            ApplicationInfo applicationInfo = appContext.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            // labelRes 0 means the label was given as literal text, so nonLocalizedLabel is used
            // instead of a resource lookup.
            appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString()
                    : appContext.getString(stringId);

        } catch (Exception e) {
            appName = "UnknownApp";
        }

        String deviceMake = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;
        int deviceSDK = Build.VERSION.SDK_INT;
        String deviceOS = Build.VERSION.RELEASE;
        String installStatus;
        try {
            String installedFrom = packageManager.getInstallerPackageName(appContext.getPackageName());
            installStatus = null;

        } catch (Exception e) {
            installStatus = null;
        }

        if (installStatus == null) {
            installStatus = "StandAloneInstall";
        }


        String userAgentString = String.format(Locale.US, "%s / %s(%d); %s; (%s; %s; SDK %d; Android %s)",
                appName, appVersionString, versionCode, installStatus, deviceMake, deviceModel, deviceSDK, deviceOS);
        // keep printable ASCII only
        userAgentString = userAgentString.replaceAll("[^\\x20-\\x7E]", "");

        // The character filter matters because OkHttp rejects header values containing characters
        // outside that range, e.g. a model name containing "é" would otherwise make every request
        // fail to build; here it just loses that letter.
        return userAgentString;
    }

    // Data callbacks

    public static class Callback {
        /**
         * Base class with no-op methods: the API methods call the one matching their result type,
         * so a subclass overrides just that method, and every call arrives on the main thread.
         */
        public void booleanValue(boolean value) {
        }

        public void integerValue(int value) {
        }

        public void stringValue(String value) {
        }

        public void objectValue(Object value) {
        }

        public void stringMapValue(Map<String, ?> value) {
        }

        public void listValue(List<?> value) {
        }

        public void listBookCollectionValue(List<BookCollection> listBookCollection) {
        }

        public void sparseArrayBookMetaDataValue(SparseArray<BookMetaData> booksArray) {
        }

    } // callback

    // Debug log
    private void debug_log(String log_string) {
        // Debug output tagged with the simple class name.
        Log.d(getClass().getSimpleName(), log_string);
    }

    private void http_request_log(String log_string) {
        Log.d("httpRequest:", log_string);
    }

} // class
