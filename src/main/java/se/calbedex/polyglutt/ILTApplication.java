/*
 * Restores saved selections and settings from one private SharedPreferences file into static
 * fields when the process starts, and offers static helpers that change them, persist them, and
 * move between screens. onCreate must run first: it publishes the instance that getApp() returns,
 * and most static helpers use that as their Context. Each setter updates the in-memory field and
 * then writes the same value to preferences, so the next launch restores it. Settings that belong
 * to a user profile use keys with the selected profile's id as a suffix, so changing the profile
 * changes which values are read. Navigation helpers build Intents or show dialog fragments from
 * the caller's activity. The remaining helpers apply the stored UI locale to contexts, read
 * display metrics, and throttle repeated clicks or calls.
 */
package se.calbedex.polyglutt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.models.BookShelfHistory;
import se.calbedex.polyglutt.models.BookmarkData;
import se.calbedex.polyglutt.models.Subscription;
import se.calbedex.polyglutt.models.UserProfile;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.services.ILTService;
import se.calbedex.polyglutt.ui.bookshelf.AddToShelfFragment;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.LanguageSelectorFragment;
import se.calbedex.polyglutt.ui.childmode.ChildModeActivity;
import se.calbedex.polyglutt.ui.childmode.ChildModeCategoriesActivity;
import se.calbedex.polyglutt.ui.childmode.ChildModeSettingsFragment;
import se.calbedex.polyglutt.ui.reader.FrogPlayerActivity;
import se.calbedex.polyglutt.ui.reader.ReaderActivity;
import se.calbedex.polyglutt.ui.shared.BookGuideFragment;
import se.calbedex.polyglutt.ui.shared.ILTWebViewActivity;
import se.calbedex.polyglutt.ui.splash.LocaleSelectActivity;
import se.calbedex.polyglutt.ui.splash.ProfileSelectActivity;
import se.calbedex.polyglutt.ui.splash.ServiceSelectActivity;
import se.calbedex.polyglutt.ui.splash.SplashScreenActivity;
import se.calbedex.polyglutt.ui.splash.SubscriptionSelectActivity;
import se.calbedex.polyglutt.utils.ILTAnimations;

public class ILTApplication extends Application {

    public static Context printContext;

    /**
     * Set in onCreate, so it stays null during attachBaseContext and in anything that runs before
     * onCreate.
     */
    private static ILTApplication instance;

    /**
     * In-memory copy of the JSON array stored under ILT_ACCOUNT_ROLES_KEY. setAccountRoles can
     * make it null, so every reader checks for null before calling contains.
     */
    private static List<String> accountRoles = new ArrayList<String>();

    /**
     * Kept in memory only. selectService persists just the service id, and nothing in onCreate
     * rebuilds this field from that id.
     */
    public static ILTService selectedService;

    /**
     * Restored from its stored JSON in onCreate. Its profileId is the suffix of every
     * profile-scoped preference key, and 0 is used when it is null.
     */
    public static UserProfile selectedUserProfile;

    /**
     * The book list and both language lists are restored together by initializeChildModeSettings.
     * startReaderActivity and openChildModeSettingsWithBookList also overwrite them in memory
     * without persisting them.
     */
    public static List<Book> childModeBookList;
    public static List<String> childModeSelectedLanguageList;
    public static List<String> childModePreferredLanguageList;

    /**
     * Restored from the stored subscription type string; availableSubscriptions is rebuilt the
     * same way from a stored array of type strings.
     */
    public static Subscription selectedSubscription;
    public static List<Subscription> availableSubscriptions = new ArrayList<Subscription>();

    /**
     * The system locale tag captured in onCreate. setDefaultUILanguage uses it to return from a
     * chosen language to the device language.
     */
    private static String defaultLanguageTag;

    /**
     * The last stored deep link. Its timestamp is in whole seconds from getCurrentTime, and
     * clearing resets the URI to null and the timestamp to 0.
     */
    private static Uri deeplinking_uri;
    private static long deeplinking_timestamp;

    /**
     * Age bounds for the two subscription variants; getSystemAgeFilterMaxSetting returns the same
     * 8 and 18 as literals.
     */
    public static final int system_age_filter_min_setting_preschool = 0;
    public static final int system_age_filter_max_setting_preschool = 8;
    public static final int system_age_filter_min_setting_school = 0;
    public static final int system_age_filter_max_setting_school = 18;
    /**
     * A value of 0 or less means no override, so getProfileAgeFilterMaxSetting falls back to the
     * maximum for the subscription variant.
     */
    public static int ageFilterMax = 0;

    /**
     * Cached context that carries the stored UI language. It is built lazily and rebuilt whenever
     * setUILanguage runs.
     */
    private static Context localisedContext = null;

    /**
     * Returns null until onCreate has assigned the instance.
     */
    public static ILTApplication getApp() {
        return ILTApplication.instance;
    }

    @Override
    public void onCreate() {
        debug_log("onCreate");
        super.onCreate();
        // This must come before the calls below, because checkAndSetDefaultUILanguage and the
        // preference helpers it calls reach preferences through getApp().
        ILTApplication.instance = this;

        ILTApplication.setDefaultLanguageTag();
        // A stored language wins. Otherwise the selected service's default is applied, and that
        // needs selectedService to be set already, which this method does not do.
        ILTApplication.checkAndSetDefaultUILanguage();

        // The profile is restored before the child mode settings, but the child mode keys
        // themselves are not profile-scoped.
        this.initializeUserProfile();
        this.initializeChildModeSettings();
        this.initializeSubscriptions();
        this.initializeAccountRoles();
    }


    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so the stored language is read through the raw
        // base context. getApp() would still be null at this point. Wrapping base means the
        // application's own resources use the chosen language from the start.
        base = ILTApplication.updateConfigurationContext(base);
        super.attachBaseContext(base);
    }

    public static Context refreshLocalisedContext() {
        // Depends on getApp(), so calling it before onCreate passes null into
        // updateConfigurationContext.
        ILTApplication.localisedContext = ILTApplication.updateConfigurationContext(ILTApplication.getApp());
        return ILTApplication.localisedContext;
    }

    public static Context getLocalisedContext() {
        if (ILTApplication.localisedContext == null) {
            // create on demand if it has not been set yet
            ILTApplication.refreshLocalisedContext();
        }
        return ILTApplication.localisedContext;
    }

    public static long getCurrentTime() {
        // Whole seconds since the epoch. Dividing by 1000 truncates the milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    public static boolean uriIsShowOrOpenBook(Uri uri) {
        if (uri == null) {
            return false;
        }
        String lastQueryString = "";
        if (uri.getScheme().startsWith("http")) {
            lastQueryString = uri.getLastPathSegment();
            if ("showbook".equals(lastQueryString)) {
                return true;
            }
            else if ("openbook".equals(lastQueryString)) {
                return true;
            }
        }
        else if (uri.getScheme().endsWith("polyglutt")) {
            lastQueryString = uri.getHost();
            if ("showbook".equals(lastQueryString)) {
                return true;
            }
        }
        return false;
    }

    public static void storeDeeplinkingUri(Uri uri) {
        ILTApplication.deeplinking_uri = uri;
        // Records when the link arrived, in seconds, next to the URI itself.
        ILTApplication.deeplinking_timestamp = ILTApplication.getCurrentTime();
    }

    public static Uri getDeeplinkingUri() {
        return ILTApplication.deeplinking_uri;
    }

    public static void clearDeeplinkingSettings() {
        ILTApplication.deeplinking_uri = null;
        ILTApplication.deeplinking_timestamp = 0;
    }

    private void initializeAccountRoles() {
        ILTApplication.accountRoles = ILTApplication.getStoredAccountRoles(this);
    }

    /**
     * Reads the stored JSON array, defaulting to "[]" when nothing is stored. If parsing fails,
     * the error is logged and the roles read so far are returned, which is an empty list when the
     * text is not a JSON array at all.
     */
    private static List<String> getStoredAccountRoles(Context context) {
        List<String> array = new ArrayList<>();
        String key = ILTApplication.ILT_ACCOUNT_ROLES_KEY;

        String jsonArray = ILTApplication.getSharedPreferences(context).getString(key, "[]");

        try {
            JSONArray jarray = new JSONArray(jsonArray);
            for (int i=0; i<jarray.length(); i++) {
                String jval = jarray.getString(i);
                array.add(jval);
            }
        }
        catch (Exception e) {
            ILTApplication.debug_log(e.getMessage());
        }
        return array;
    }

    private static void storeAccountRoles(Context context, List<String> accountRoles) {
        // A null list writes nothing, so the roles stored earlier survive while memory holds null.
        if (accountRoles == null) {
            return;
        }
        JSONArray javal = new JSONArray(accountRoles);
        String key = ILTApplication.ILT_ACCOUNT_ROLES_KEY;
        String val = javal.toString();
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.putString(key, val);
        // apply() writes to disk asynchronously; the in-memory field has already been updated by
        // the caller.
        editor.apply();
    }
    public static void clearAccountRoles() {
        // Clearing leaves an empty list, not null. After a clear, accountIsGuestAccount returns
        // false, because it is true only for null or a list that contains "guest".
        ILTApplication.accountRoles = new ArrayList<>();
        ILTApplication.clearStoredAccountRoles(getApp());
    }
    private static void clearStoredAccountRoles(Context context) {
        String key = ILTApplication.ILT_ACCOUNT_ROLES_KEY;
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.remove(key);
        editor.apply();
    }
    public static List<String> getAccountRoles() {
        if (ILTApplication.accountRoles == null) {
            return Collections.<String>emptyList();
        }
        return ILTApplication.accountRoles;
    }
    public static void setAccountRoles(List<String> accountRoles) {
        // Memory takes the caller's list itself, including null, before it is persisted.
        ILTApplication.accountRoles = accountRoles;
        ILTApplication.storeAccountRoles(getApp(), ILTApplication.accountRoles);
    }

    /**
     * Treats missing roles (null) as a guest, so true comes from null or from a list that contains
     * "guest".
     */
    public static boolean accountIsGuestAccount() {
        List<String> currentlist = ILTApplication.accountRoles;
        if (currentlist == null) {
            return true;
        }
        if (currentlist.contains("guest")) {
            return true;
        }
        return false;
    }
    /**
     * True only when the role list contains "employee". The same check decides
     * shouldShowAdditionalContent.
     */
    public static boolean accountIsEmployeeAccount() {
        List<String> currentlist = ILTApplication.accountRoles;
        if (currentlist == null) {
            return false;
        }
        if (currentlist.contains("employee")) {
            return true;
        }
        return false;
    }

    /**
     * With ["student","employee"], this returns false while accountIsEmployeeAccount returns true,
     * so the two are never both true.
     */
    public static boolean accountIsStudentAccount() {
        List<String> currentlist = ILTApplication.accountRoles;
        if (currentlist == null) {
            return false;
        }
        if (currentlist.contains("employee")) { // employee trumps
            return false;
        }
        if (currentlist.contains("student")) {
            return true;
        }
        return false;
    }

    /**
     * Follows the same precedence as the student check: ["guardian","employee"] is not a guardian
     * account.
     */
    public static boolean accountIsGuardianAccount() {
        List<String> currentlist = ILTApplication.accountRoles;
        if (currentlist == null) {
            return false;
        }
        if (currentlist.contains("employee")) { // employee trumps
            return false;
        }
        if (currentlist.contains("guardian")) {
            return true;
        }
        return false;
    }

    /**
     * All four conditions must hold: a selected school-variant subscription, a selected service, a
     * non-empty additional content URL on that service, and the employee role. The first one that
     * fails returns false.
     */
    public static boolean shouldShowAdditionalContent() {
        Subscription subscription = ILTApplication.selectedSubscription;
        if (subscription == null) {
            return false;
        }
        if (!subscription.isSchoolVariantSubscription()) {
            return false;
        }
        ILTService service = ILTApplication.selectedService;
        if (service == null) {
            return false;
        }
        if (service.additionalBookContentViewUrl.length() == 0) {
            return false;
        }

        return ILTApplication.accountIsEmployeeAccount();
    }

    /**
     * Uses the stored language first and falls back to the service default. With neither
     * available, the current locale stays untouched. setUILanguage persists whichever it applies,
     * so from then on the stored value wins over any later service default.
     */
    public static void checkAndSetDefaultUILanguage() {
        String currentlang = ILTApplication.getSelectedUILanguage(ILTApplication.getApp());
        if (currentlang == null) {
            if (ILTApplication.selectedService == null) {
                return;
            }
            currentlang = ILTApplication.selectedService.defaultUILanguage;
        }
        ILTApplication.setUILanguage(ILTApplication.getApp(), currentlang);
    }

    /**
     * A null book list shows nothing. A null profile falls back to the selected profile, which may
     * itself be null when it is handed to the fragment.
     */
    public static void openAddToShelfFragment(FragmentActivity activity, UserProfile userProfile, List<Book> bookList) {
        if (bookList == null) {
            return;
        }
        if (userProfile == null) {
            userProfile = ILTApplication.selectedUserProfile;
        }

        AddToShelfFragment addToShelfFragment = new AddToShelfFragment();
        addToShelfFragment.userProfile = userProfile;
        addToShelfFragment.bookList = bookList;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The dialog fragment commits the transaction itself and registers under its TAG.
        addToShelfFragment.show(transaction, AddToShelfFragment.TAG);
    }

    /**
     * With exactly one child mode book, the book picker is skipped and the reader opens directly
     * in child mode with a close button. If that single entry is null, nothing opens at all. Any
     * other count, including a null list, opens the child mode book screen.
     */
    public static void startChildModeActivity(FragmentActivity fromActivity) {

        if (ILTApplication.childModeBookList != null) {
            if (ILTApplication.childModeBookList.size() == 1) { // there is only one book, start it (skip the book select)
                Book book = ILTApplication.childModeBookList.get(0);
                if (book == null) {
                    return;
                }
                ILTApplication.startReaderActivity(fromActivity, book.bookId, ILTApplication.childModeSelectedLanguageList, ILTApplication.childModePreferredLanguageList, true, true);
                return;
            }
        }

        Intent intent = new Intent(fromActivity, ChildModeActivity.class);
        // CLEAR_TOP removes the activities above an existing instance of the target in this task,
        // so repeated launches do not stack copies.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ILTApplication.debug_log("startActivity:" + intent.toString());
        fromActivity.startActivity(intent);
    }

    public static void startChildModeCategoriesActivity(FragmentActivity fromActivity) {
        Intent intent = new Intent(fromActivity, ChildModeCategoriesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ILTApplication.debug_log("startActivity:" + intent.toString());
        fromActivity.startActivity(intent);
    }

    /**
     * Only the book list and the preferred languages change, and only in memory. The selected
     * language list is left as it was, and nothing is persisted here.
     */
    public static void openChildModeSettingsWithBookList(FragmentActivity activity, List<Book> booklist, List<String> preferredLanguages) {
        ILTApplication.childModeBookList = booklist;
        ILTApplication.childModePreferredLanguageList = preferredLanguages;

        ChildModeSettingsFragment childModeSettingsFragment = new ChildModeSettingsFragment();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        childModeSettingsFragment.show(transaction, ChildModeSettingsFragment.TAG);
    }

    public static void openLanguageSelector(FragmentActivity fromActivity) {
        LanguageSelectorFragment languageSelectorFragment = new LanguageSelectorFragment();
        FragmentManager fragmentManager = fromActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        languageSelectorFragment.show(transaction, LanguageSelectorFragment.TAG);
    }

    /**
     * Public entry point that never shows the child mode close button.
     */
    public static void startReaderActivity(FragmentActivity fromActivity, int bookId, List<String> selectedLanguageList, List<String> preferredLanguageList, boolean childMode) {
        ILTApplication.startReaderActivity(fromActivity, bookId, selectedLanguageList, preferredLanguageList, childMode, false);
    }

    static void startReaderActivity(FragmentActivity fromActivity, int bookId, List<String> selectedLanguageList, List<String> preferredLanguageList, boolean childMode, boolean shouldShowChildModeCloseButton) {

        // The book is added to the shelf history and the history is saved for the current profile
        // before the launch. With no profile selected, history is not recorded.
        if (ILTApplication.selectedUserProfile != null) {
            BookShelfHistory bookShelfHistory = BookShelfHistory.getInstance(fromActivity);
            bookShelfHistory.addBookIdToHistory(bookId);
            bookShelfHistory.saveBookShelfHistoryForProfileId(ILTApplication.selectedUserProfile.profileId);
        }

        Class selectedActivityClass = ReaderActivity.class;
        // Books without metadata, or whose format is not Frog, open in ReaderActivity.
        BookMetaData bookMetaData = ILTAPI.getInstance().getBookWithId(bookId);
        if (bookMetaData != null) {
            if (bookMetaData.bookFormatIsFrog()) {
                // Frog books are not opened with the ReaderActivity
                selectedActivityClass = FrogPlayerActivity.class;
            }
        }

        // The language lists are replaced even when childMode is false, so a normal reader launch
        // also changes the child mode lists in memory.
        ILTApplication.childModeSelectedLanguageList = selectedLanguageList;
        ILTApplication.childModePreferredLanguageList = preferredLanguageList;

        Intent intent = new Intent(fromActivity, selectedActivityClass);
        intent.putExtra("bookId", bookId);
        // These extras are added only when true, so the receiving activity sees them as absent
        // rather than false.
        if (childMode) {
            intent.putExtra("childModeEnabled", true);
        }
        if (shouldShowChildModeCloseButton) {
            intent.putExtra("shouldShowChildModeCloseButton", true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ILTApplication.debug_log("startActivity:" + intent.toString());
        fromActivity.startActivity(intent);
    }

    public static void startSplashScreenActivity(Activity fromActivity) {
        Intent intent = new Intent(fromActivity, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ILTApplication.debug_log("startActivity:" + intent.toString());
        fromActivity.startActivity(intent);
        // The calling activity is finished so that back does not return to it.
        fromActivity.finish();
    }

    public static void startServiceSelectActivity(Activity fromActivity) {
        Intent intent = new Intent(fromActivity, ServiceSelectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fromActivity.startActivity(intent);
        ILTApplication.debug_log("startActivity:" + intent.toString());
        fromActivity.finish();
    }

    public static void startSubscriptionSelectActivity(Activity fromActivity) {
        Intent intent = new Intent(fromActivity, SubscriptionSelectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fromActivity.startActivity(intent);
        ILTApplication.debug_log("startActivity:" + intent.toString());
        fromActivity.finish();
    }

    /**
     * Unlike the flags above, this extra is always added, carrying false when the caller did not
     * ask for auto-selection.
     */
    public static void startProfileSelectActivity(Activity fromActivity, boolean autoSelectSingleStudentProfile) {
        Intent intent = new Intent(fromActivity, ProfileSelectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("autoSelectSingleStudentProfile", autoSelectSingleStudentProfile);
        fromActivity.startActivity(intent);
        ILTApplication.debug_log("startActivity:" + intent.toString());
        fromActivity.finish();
    }

    /**
     * Convenience form that never auto-selects a single student profile.
     */
    public static void startProfileSelectActivity(Activity fromActivity) {
        boolean autoSelectSingleStudentProfile = false;
        startProfileSelectActivity(fromActivity, autoSelectSingleStudentProfile);
    }

    /**
     * Shows the guidelines URL in a dialog fragment over the current activity;
     * startAppGuidelinesInWebViewActivity opens the same URL in a separate activity.
     */
    public static void startAppGuidelinesInWebViewFragment(FragmentActivity fromActivity) {
        BookGuideFragment bookGuideFragment = BookGuideFragment.getInstance(ILTAPI.getInstance().getAppGuidelinesUrl());
        FragmentManager fragmentManager = fromActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        bookGuideFragment.show(transaction, BookGuideFragment.TAG);
    }

    public static void startAppGuidelinesInWebViewActivity(Activity fromActivity) {
        Intent intent = new Intent(fromActivity, ILTWebViewActivity.class);
        // ILTWebViewActivity reads the page to load from the "url" extra, and the three web view
        // launchers differ only in which ILTAPI URL they pass.
        intent.putExtra("url", ILTAPI.getInstance().getAppGuidelinesUrl());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ILTApplication.debug_log("startActivity:" + intent.toString());
        fromActivity.startActivity(intent);
    }

    public static void startAppHelpInWebViewActivity(Activity fromActivity) {
        Intent intent = new Intent(fromActivity, ILTWebViewActivity.class);
        intent.putExtra("url", ILTAPI.getInstance().getAppHelpUrl());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ILTApplication.debug_log("startActivity:" + intent.toString());
        fromActivity.startActivity(intent);
    }

    public static void startAboutAppInWebViewActivity(Activity fromActivity) {
        Intent intent = new Intent(fromActivity, ILTWebViewActivity.class);
        intent.putExtra("url", ILTAPI.getInstance().getAboutAppUrl());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ILTApplication.debug_log("startActivity:" + intent.toString());
        fromActivity.startActivity(intent);
    }

    /**
     * Null activity or view leaves the view without a listener. Taps are throttled by the click
     * timestamp that every shouldPreventDoubleClick caller shares, so any guarded tap within 600
     * ms of the previous accepted one is ignored.
     */
    public static void connectButtonToAppHelpInWebViewActivity(final Activity fromActivity, final View view) {
        if (fromActivity == null) {
            return;
        }
        if (view == null) {
            return;
        }
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ILTApplication.shouldPreventDoubleClick()) {
                            return;
                        }
                        ILTAnimations.scaleBounceAnimateView(v);
                        ILTApplication.startAppHelpInWebViewActivity(fromActivity);
                    }
                }
        );

    }

    /**
     * Requires a selected profile, because its id is dereferenced both for the extra and for
     * loading the history. startActivity only queues the launch, so the history loaded below is in
     * place before the new activity's lifecycle runs on this thread.
     */
    public static void startBookShelfActivity(Activity fromActivity, boolean finishThisActivity) {
        Intent intent = new Intent(fromActivity, BookShelfActivity.class);
        intent.putExtra("profileId", ILTApplication.selectedUserProfile.profileId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ILTApplication.debug_log("startActivity:" + intent.toString());
        fromActivity.startActivity(intent);
        BookShelfHistory bookShelfHistory = BookShelfHistory.getInstance(fromActivity);
        bookShelfHistory.loadBookShelfHistoryForProfileId(ILTApplication.selectedUserProfile.profileId);
        BookGuideFragment.clearInstance();
        if (finishThisActivity) {
            fromActivity.finish();
        }
    }

    public static void startLocaleSelectActivity(Activity fromActivity, boolean finishThisActivity) {
        Intent intent = new Intent(fromActivity, LocaleSelectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ILTApplication.debug_log("startActivity:" + intent.toString());
        fromActivity.startActivity(intent);
        if (finishThisActivity) {
            fromActivity.finish();
        }
    }

    public static void logoutToSplashScreenActivity(Activity fromActivity) {
        // Signs out before navigating, so the splash screen starts with no signed-in session.
        ILTOpenId.getInstance().logout();
        Intent intent = new Intent(fromActivity, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ILTApplication.debug_log("startActivity:" + intent.toString());
        fromActivity.startActivity(intent);
        fromActivity.finish();
    }

    /**
     * Guards and throttling work as in connectButtonToAppHelpInWebViewActivity, but a tap signs
     * out and returns to the splash screen.
     */
    public static void connectButtonToLogoutToSplashScreenActivity(final Activity fromActivity, final View view) {
        if (fromActivity == null) {
            return;
        }
        if (view == null) {
            return;
        }
        view.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ILTApplication.shouldPreventDoubleClick()) {
                        return;
                    }
                    ILTAnimations.scaleBounceAnimateView(v);
                    ILTApplication.logoutToSplashScreenActivity(fromActivity);
                }
            }
        );
    }

    /**
     * Every setting in this class lives in this one private file named "ILTApplication". Only the
     * keys tell apart the global, per-profile and per-book values.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        // Context.MODE_PRIVATE
        String sharedPrefsName = "ILTApplication";
        SharedPreferences prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns a new editor each time, so each store helper commits its own batch of changes.
     */
    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        return ILTApplication.getSharedPreferences(context).edit();
    }

    /**
     * Scoped by profile id: profile 42 gives "ILT_SEARCH_SETTINGS_SELECTED_LANGUAGES_42", and with
     * no profile selected the suffix is "0".
     */
    private static String getSearchSelectedLanguagesKey() {
        return "ILT_SEARCH_SETTINGS_SELECTED_LANGUAGES_" + Integer.toString(ILTApplication.selectedUserProfile != null ? ILTApplication.selectedUserProfile.profileId : 0);
    }

    public static void storeSearchSelectedLanguages(List<String> selectedLanguages) {
        JSONArray jarray;
        // A null list is stored as "[]", which reads back as an empty list.
        if (selectedLanguages == null) {
            jarray = new JSONArray();
        }
        else {
            jarray = new JSONArray(selectedLanguages);
        }
        String key = ILTApplication.getSearchSelectedLanguagesKey();
        String val = jarray.toString();
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(ILTApplication.getApp());
        editor.putString(key, val);
        editor.apply();
    }

    /**
     * Missing or unparsable data gives an empty list. Empty strings in the stored array are
     * skipped.
     */
    public static List<String> getSearchSelectedLanguages() {
        SharedPreferences prefs = ILTApplication.getSharedPreferences(ILTApplication.getApp());
        String key = ILTApplication.getSearchSelectedLanguagesKey();
        List<String> array = new ArrayList<>();
        String jsonArray = prefs.getString(key, "[]");
        try {
            JSONArray jarray = new JSONArray(jsonArray);
            for (int i=0; i<jarray.length(); i++) {
                String language = jarray.getString(i);
                if (language == null) {
                    continue;
                }
                if (language.length() > 0) {
                    array.add(language);
                }
            }
        }
        catch (Exception e) {
            ILTApplication.debug_log(e.getMessage());
        }
        return array;
    }

    private static String ILT_ACCOUNT_ROLES_KEY = "ILT_ACCOUNT_ROLES_KEY";

    private static String ILT_SELECTED_SERVICE_ID = "ILT_SELECTED_SERVICE_ID";

    static void storeSelectedServiceId(String id) {
        // A null id leaves any previously stored id in place.
        if (id == null) {
            return;
        }
        String key = ILTApplication.ILT_SELECTED_SERVICE_ID;
        String val = id;
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(ILTApplication.getApp());
        editor.putString(key, val);
        editor.apply();
    }

    public static void clearStoredSelectedServiceId() {
        String key = ILTApplication.ILT_SELECTED_SERVICE_ID;
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(ILTApplication.getApp());
        editor.remove(key);
        editor.apply();
    }

    public static String getStoredSelectedServiceId() {
        String key = ILTApplication.ILT_SELECTED_SERVICE_ID;

        // Returns null when no id was ever stored or after clearStoredSelectedServiceId.
        return ILTApplication.getSharedPreferences(getApp()).getString(key, null);
    }

    /**
     * The service must be non-null because its serviceId is read. Only that id is persisted.
     */
    public static void selectService(ILTService service) {
        ILTApplication.selectedService = service;
        ILTApplication.storeSelectedServiceId(service.serviceId);
    }

    /**
     * The key reuses the text highlight key as its prefix: profile 3 and book 17 give
     * "TextHighlightSettings_p3bookid:17lastvisited". commit() writes synchronously, unlike the
     * apply() calls elsewhere.
     */
    public static void storePreviousVisited(Context context, int bookId, int isLastVisitedPage){
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.putInt(getProfileTextHiglightToggleEnabledSettingKey()+"bookid:"+bookId + "lastvisited", isLastVisitedPage);
        editor.commit();
    }

    public static int retrievePreviousVisited(Context context, int bookId){
        // Returns 0 when nothing has been stored for this profile and book.
        return  ILTApplication.getSharedPreferences(context).getInt(getProfileTextHiglightToggleEnabledSettingKey() + "bookid:"+bookId + "lastvisited", 0);
    }

    /**
     * Stores a count plus one boolean per index: three bookmarks write list_size 3 and keys ending
     * "_list_0" to "_list_2". Only the state flag of each entry is persisted, and entries beyond
     * the stored count are never read back.
     */
    public static void storeBookmarks(Context context, int bookId, ArrayList<BookmarkData> list){
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        int size = list.size();
        editor.putInt(getProfileBookmarksKey() + "bookid:"+bookId + "list_size", size);
        for(int i = 0; i < size; i++) {
            editor.putBoolean(getProfileBookmarksKey() + "bookid:" + bookId + "_list_" + i, list.get(i).isState());
        }
        editor.commit();
    }

    public static ArrayList<BookmarkData> getStoredBookmarks(Context context, int bookId){
        ArrayList<BookmarkData> listData = new ArrayList<>();
        SharedPreferences prefs = ILTApplication.getSharedPreferences(context);
        int size = prefs.getInt(getProfileBookmarksKey() + "bookid:"+bookId + "list_size", 0);
        for(int i = 0; i < size; i++)
            listData.add(new BookmarkData(prefs.getBoolean(getProfileBookmarksKey() + "bookid:"+bookId + "_list_" + i, false),null));
        return listData;
    }

    static void storeSelectedUserProfile(Context context, UserProfile userProfile) {
        // Nothing is written for a null profile or one that cannot produce JSON, so the previously
        // stored profile stays.
        if (userProfile == null) {
            return;
        }
        JSONObject json = userProfile.toJsonObject();
        if (json == null) {
            return;
        }
        String key = ILTApplication.ILT_SELECTED_USER_PROFILE_KEY;
        String val = json.toString();
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.putString(key, val);
        editor.apply();
    }

    public static void clearStoredSelectedUserProfile(Context context) {
        String key = ILTApplication.ILT_SELECTED_USER_PROFILE_KEY;
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.remove(key);
        editor.apply();
    }

    /**
     * Returns null when nothing is stored. A JSON or constructor failure is logged and also gives
     * null.
     */
    public static UserProfile getStoredSelectedUserProfile(Context context) {

        String key = ILTApplication.ILT_SELECTED_USER_PROFILE_KEY;
        String jsonString = ILTApplication.getSharedPreferences(context).getString(key, null);
        if (jsonString == null) {
            return null;
        }

        UserProfile userProfile = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            userProfile = new UserProfile(json);
        }
        catch (Exception e) {
            ILTApplication.debug_log(e.getMessage());
        }
        return userProfile;
    }

    /**
     * A null profile clears only the in-memory selection. The stored profile is kept and restored
     * on the next launch, whereas clearSelectedProfile removes both.
     */
    public static void selectProfile(UserProfile userProfile) {
        ILTApplication.selectedUserProfile = userProfile;
        ILTApplication.storeSelectedUserProfile(ILTApplication.getApp(), userProfile);
    }

    public static void clearSelectedProfile() {
        ILTApplication.selectedUserProfile = null;
        ILTApplication.clearStoredSelectedUserProfile(ILTApplication.getApp());
    }

    private void initializeUserProfile() {
        ILTApplication.selectedUserProfile = ILTApplication.getStoredSelectedUserProfile(this);
    }

    private static String ILT_SELECTED_USER_PROFILE_KEY = "ILT_SELECTED_USER_PROFILE";
    private static String ILT_SELECTED_SUBSCRIPTION_KEY = "ILT_SELECTED_SUBSCRIPTION";
    private static String ILT_AVAILABLE_SUBSCRIPTIONS_KEY = "ILT_AVAILABLE_SUBSCRIPTIONS_KEY";

    /**
     * Only the subscriptionType string is persisted. getStoredSelectedSubscription rebuilds the
     * object from that string alone.
     */
    static void storeSelectedSubscription(Context context, Subscription subscription) {
        if (subscription == null) {
            return;
        }
        String key = ILTApplication.ILT_SELECTED_SUBSCRIPTION_KEY;
        String val = subscription.subscriptionType;
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.putString(key, val);
        editor.apply();
    }

    /**
     * Persists the list as a JSON array of type strings, one per subscription, in list order.
     */
    static void storeAvailableSubscriptions(Context context, List<Subscription> subscriptions) {
        if (subscriptions == null) {
            return;
        }
        JSONArray jarray = new JSONArray();
        for (Subscription subscriptionItem : subscriptions) {
            String val = subscriptionItem.subscriptionType;
            jarray.put(val);
        }
        String key = ILTApplication.ILT_AVAILABLE_SUBSCRIPTIONS_KEY;
        String val = jarray.toString();
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.putString(key, val);
        editor.apply();
    }

    public static void clearSelectedSubscription() {
        ILTApplication.selectedSubscription = null;
        ILTApplication.clearStoredSelectedSubscription(ILTApplication.getApp());
    }

    public static void clearAvailableSubscriptions() {
        ILTApplication.availableSubscriptions = new ArrayList<>();
        ILTApplication.clearStoredAvailableSubscriptions(ILTApplication.getApp());
    }

    static void clearStoredSelectedSubscription(Context context) {
        String key = ILTApplication.ILT_SELECTED_SUBSCRIPTION_KEY;
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.remove(key);
        editor.apply();
    }

    static void clearStoredAvailableSubscriptions(Context context) {
        String key = ILTApplication.ILT_AVAILABLE_SUBSCRIPTIONS_KEY;
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.remove(key);
        editor.apply();
    }

    /**
     * Returns null when no type is stored; any stored string becomes a Subscription without
     * further checks.
     */
    public static Subscription getStoredSelectedSubscription(Context context) {

        String key = ILTApplication.ILT_SELECTED_SUBSCRIPTION_KEY;
        String subscriptionVariant = ILTApplication.getSharedPreferences(context).getString(key, null);
        if (subscriptionVariant == null) {
            return null;
        }

        Subscription subscription = new Subscription(subscriptionVariant);
        return subscription;
    }

    /**
     * Missing data gives an empty list. A parse error is logged and returns the entries read so
     * far.
     */
    static List<Subscription> getStoredAvailableSubscriptions(Context context) {
        List<Subscription> array = new ArrayList<>();
        String key = ILTApplication.ILT_AVAILABLE_SUBSCRIPTIONS_KEY;

        String jsonArray = ILTApplication.getSharedPreferences(context).getString(key, "[]");

        try {
            JSONArray jarray = new JSONArray(jsonArray);
            for (int i=0; i<jarray.length(); i++) {
                String subscriptionVariant = jarray.getString(i);
                Subscription subscription = new Subscription(subscriptionVariant);
                array.add(subscription);
            }
        }
        catch (Exception e) {
            ILTApplication.debug_log(e.getMessage());
        }
        return array;
    }

    /**
     * As with selectProfile, null clears memory but leaves the stored type in place.
     */
    public static void selectSubscription(Subscription subscription) {
        ILTApplication.selectedSubscription = subscription;
        ILTApplication.storeSelectedSubscription(ILTApplication.getApp(), subscription);
    }

    /**
     * Both subscription fields are restored from preferences; the available list is empty rather
     * than null when nothing was stored.
     */
    private void initializeSubscriptions() {
        ILTApplication.selectedSubscription = ILTApplication.getStoredSelectedSubscription(this);
        ILTApplication.availableSubscriptions = ILTApplication.getStoredAvailableSubscriptions(this);
    }

    public static void setAvailableSubscriptions(List<Subscription> array) {
        ILTApplication.availableSubscriptions = array;
        ILTApplication.storeAvailableSubscriptions(ILTApplication.getApp(), ILTApplication.availableSubscriptions);
    }

    /**
     * Reconciles the selection with the available list. With none available the selection is
     * cleared. With exactly one, it is selected and persisted whatever was chosen before. With
     * several and nothing selected, the choice is left open. Otherwise the selection is kept only
     * if its type string is still offered: available [A,B] with selected C clears it.
     */
    public static void validateSelectedSubscription() {
        int scount = ILTApplication.availableSubscriptions.size();
        if (scount == 0) {
            ILTApplication.clearSelectedSubscription();
            return;
        }
        if (scount == 1) {
            Subscription subscription = ILTApplication.availableSubscriptions.get(0);
            ILTApplication.selectSubscription(subscription);
            return;
        }
        if (ILTApplication.selectedSubscription == null) {
            return;
        }
        // more than 1 selectable, check that stored selected subscription variant is still available
        boolean foundSelectedAmongSelectables = false;
        for (Subscription selectable: ILTApplication.availableSubscriptions) {
            if (selectable.subscriptionType.equals(ILTApplication.selectedSubscription.subscriptionType)) {
                foundSelectedAmongSelectables = true;
                break;
            }
        }
        if (!foundSelectedAmongSelectables) {
            ILTApplication.clearSelectedSubscription();
            return;
        }
    }

    public static String newSessionId() {
        // A random UUID string, so each call yields a new value. getInstanceId uses it once and
        // then reuses the stored result.
        return UUID.randomUUID().toString();
    }

    private static String ILT_INSTANCE_ID_KEY = "ILT_INSTANCE_ID"; // unique instance id for this installation, saved in shared prefs as pure uuid string

    static void storeInstanceId(Context context, String instanceId) {
        if (instanceId == null) {
            return;
        }
        String key = ILTApplication.ILT_INSTANCE_ID_KEY;
        String val = instanceId; // the instance id is stored as a pure uuid string
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.putString(key, val);
        editor.apply();
    }

    /**
     * Created and stored on the first call; later calls return the same string until the
     * preferences file is cleared.
     */
    public static String getInstanceId(Context context) {
        String key = ILTApplication.ILT_INSTANCE_ID_KEY;

        String instanceId = ILTApplication.getSharedPreferences(context).getString(key, null); // the instance id is stored as a pure uuid string
        if (instanceId == null) {
            instanceId = ILTApplication.newSessionId(); // create on demand, then stored below
            ILTApplication.storeInstanceId(context, instanceId);
        }
        return instanceId;
    }

    private static String ILT_CHILDMODE_SETTINGS_BOOKS_KEY = "ILT_CHILDMODE_SETTINGS_BOOKS";
    private static String ILT_CHILDMODE_SETTINGS_LANGUAGES_KEY = "ILT_CHILDMODE_SETTINGS_LANGUAGES";
    private static String ILT_CHILDMODE_SETTINGS_PREFERRED_LANGUAGES_KEY = "ILT_CHILDMODE_SETTINGS_PREFERRED_LANGUAGES";

    /**
     * Null lists are written as "[]", so after any store the languages key exists.
     * initializeChildModeSettings takes that key's presence to mean that child mode settings were
     * saved.
     */
    static void storeChildModeSettings(Context context, List<Book> bookList, List<String> selectedLanguages, List<String> preferredLanguages) {
        JSONArray booksJSONArray = new JSONArray();
        if (bookList != null) {
            for (Book bookItem : bookList) {
                // Each book is serialised with its own toJsonObject; a null entry in bookList
                // would throw here.
                JSONObject json = bookItem.toJsonObject();
                booksJSONArray.put(json);
            }
        }
        JSONArray languageJSONArray;
        if (selectedLanguages == null) {
            languageJSONArray = new JSONArray();
        }
        else {
            languageJSONArray = new JSONArray(selectedLanguages);
        }
        JSONArray preferredLanguageJSONArray;
        if (preferredLanguages == null) {
            preferredLanguageJSONArray = new JSONArray();
        }
        else {
            preferredLanguageJSONArray = new JSONArray(preferredLanguages);
        }
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.putString(ILTApplication.ILT_CHILDMODE_SETTINGS_BOOKS_KEY, booksJSONArray.toString());
        editor.putString(ILTApplication.ILT_CHILDMODE_SETTINGS_LANGUAGES_KEY, languageJSONArray.toString());
        editor.putString(ILTApplication.ILT_CHILDMODE_SETTINGS_PREFERRED_LANGUAGES_KEY, preferredLanguageJSONArray.toString());
        editor.apply();
    }

    /**
     * Sets memory and preferences from the same three lists, so both agree until something else
     * changes the in-memory fields.
     */
    public static void setAndStoreChildModeSettings(Context context, List<Book> bookList, List<String> selectedLanguages, List<String> preferredLanguages) {
        ILTApplication.childModeBookList = bookList;
        ILTApplication.childModeSelectedLanguageList = selectedLanguages;
        ILTApplication.childModePreferredLanguageList = preferredLanguages;
        ILTApplication.storeChildModeSettings(context, bookList, selectedLanguages, preferredLanguages);
    }

    /**
     * Removing the languages key makes initializeChildModeSettings return false, so child mode no
     * longer starts automatically.
     */
    public static void clearChildModeSettings(Context context) {
        ILTApplication.childModeBookList = null;
        ILTApplication.childModeSelectedLanguageList = null;
        ILTApplication.childModePreferredLanguageList = null;
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.remove(ILTApplication.ILT_CHILDMODE_SETTINGS_BOOKS_KEY);
        editor.remove(ILTApplication.ILT_CHILDMODE_SETTINGS_LANGUAGES_KEY);
        editor.remove(ILTApplication.ILT_CHILDMODE_SETTINGS_PREFERRED_LANGUAGES_KEY);
        editor.apply();
    }

    /**
     * Returns false, leaving the three static fields untouched, when no languages key is stored.
     * The books parsed before that check are then discarded. Books whose bookId is not positive
     * are dropped. Language entries are kept only if non-empty. A parse error in one list is
     * logged, and the others are still loaded.
     */
    private boolean initializeChildModeSettings() {
        List<Book> bookList = new ArrayList<>();
        SharedPreferences prefs = ILTApplication.getSharedPreferences(this);
        String bookListJsonArray = prefs.getString(ILTApplication.ILT_CHILDMODE_SETTINGS_BOOKS_KEY, "[]");
        try {
            JSONArray array = new JSONArray(bookListJsonArray);
            for (int i=0; i<array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Book bookObject = new Book(json);
                if (bookObject.bookId > 0) {
                    bookList.add(bookObject);
                }
            }
        }
        catch (Exception e) {
            ILTApplication.debug_log(e.getMessage());
        }

        List<String> selectedLanguages = new ArrayList<>();
        // The default here is "" rather than "[]", so an absent key can be told apart from a
        // stored empty array.
        String selectedLanguagesJsonArray = prefs.getString(ILTApplication.ILT_CHILDMODE_SETTINGS_LANGUAGES_KEY, "");
        if (selectedLanguagesJsonArray.length() == 0) { // no default, languages must have been set
            return false;
        }
        try {
            JSONArray array = new JSONArray(selectedLanguagesJsonArray);
            for (int i=0; i<array.length(); i++) {
                String language = array.getString(i);
                if (language == null) {
                    continue;
                }
                if (language.length() > 0) {
                    selectedLanguages.add(language);
                }
            }
        }
        catch (Exception e) {
            ILTApplication.debug_log(e.getMessage());
        }

        List<String> preferredLanguages = new ArrayList<>();
        String preferredLanguagesJsonArray = prefs.getString(ILTApplication.ILT_CHILDMODE_SETTINGS_PREFERRED_LANGUAGES_KEY, "[]");
        try {
            JSONArray array = new JSONArray(preferredLanguagesJsonArray);
            for (int i=0; i<array.length(); i++) {
                String language = array.getString(i);
                if (language == null) {
                    continue;
                }
                if (language.length() > 0) {
                    preferredLanguages.add(language);
                }
            }
        }
        catch (Exception e) {
            ILTApplication.debug_log(e.getMessage());
        }

        // Replaced only after all three lists are parsed, so callers never see a mix of old and
        // new values.
        ILTApplication.childModeBookList = bookList;
        ILTApplication.childModeSelectedLanguageList = selectedLanguages;
        ILTApplication.childModePreferredLanguageList = preferredLanguages;
        return true;
    }

    /**
     * Process-wide guard, so child mode starts automatically at most once until the process
     * restarts.
     */
    static boolean startedChildModeOnceAlready = false;

    public void checkForAndStartChildModeIfSet(FragmentActivity fromActivity, boolean justFinishedInit) {
        if (ILTApplication.startedChildModeOnceAlready) {
            return;
        }
        // Set before the settings are checked, so even a first call that finds no settings
        // prevents later calls from trying again.
        ILTApplication.startedChildModeOnceAlready = true;
        if (!ILTApplication.this.initializeChildModeSettings()) {
            return;
        }

        // Settings were found, so the book list is non-null here. A non-empty list goes to the
        // book screen or, for a single book, straight into the reader; an empty list opens the
        // category picker.
        if (ILTApplication.childModeBookList.size() > 0) {
            ILTApplication.startChildModeActivity(fromActivity);
        }
        else {
            ILTApplication.startChildModeCategoriesActivity(fromActivity);
        }
    }

    //
    // profile specific settings
    //

    private static String getProfileSettingsKey() {
        // Profile 7 gives "p7". With no profile selected, settings share the "p0" namespace.
        int profileId = ILTApplication.selectedUserProfile != null ? ILTApplication.selectedUserProfile.profileId : 0;
        return "p" + Integer.toString(profileId);
    }

    /**
     * Each key builder appends the profile suffix, for example "AudioOffSetting_p7". The profile
     * selected at call time decides which stored value is read or written.
     */
    private static String getProfileChildModeAudioDisabledSettingKey() {
        return "ChildModeAudioDisabledSetting_" + ILTApplication.getProfileSettingsKey();
    }
    private static String getProfileAudioOffSettingKey() {
        return "AudioOffSetting_" + ILTApplication.getProfileSettingsKey();
    }
    private static String getProfileChildModeAutoPlayEnabledSettingKey() {
        return "ChildModeAutoPlaySetting_" + ILTApplication.getProfileSettingsKey();
    }
    private static String getProfileChildModeAutoPlayToggleLockedSettingKey() {
        return "ChildModeAutoPlayLockedSetting_" + ILTApplication.getProfileSettingsKey();
    }
    private static String getProfileBookmarkToogleEnabledSettingKey() {
        return "BookmarkSettings_" + ILTApplication.getProfileSettingsKey();
    }
    private static String getProfileBookmarksKey() {
        return "BookmarkArray_" + ILTApplication.getProfileSettingsKey();
    }
    private static String getProfileTextHiglightToggleEnabledSettingKey() {
        return "TextHighlightSettings_" + ILTApplication.getProfileSettingsKey();
    }
    private static String getProfileChildModeTextHiglightToggleEnabledSettingKey() {
        return "ChildModeTextHighlightSettings_" + ILTApplication.getProfileSettingsKey();
    }
    private static String getProfilePlaybackSpeedSettingKey() {
        return "ProfilePlaybackSpeedSetting_" + ILTApplication.getProfileSettingsKey();
    }
    private static String getProfileBookShelfFiltersKey() {
        return "ProfileBookShelfFiltersKey_" + ILTApplication.getProfileSettingsKey();
    }

    /**
     * An absent key returns the given default; the two-argument form defaults to false.
     */
    private static boolean getBooleanValueForSettingWithKey(Context context, String key, boolean defaultValue) {
        return ILTApplication.getSharedPreferences(context).getBoolean(key, defaultValue);
    }
    private static boolean getBooleanValueForSettingWithKey(Context context, String key) {
        boolean defaultValue = false;
        return ILTApplication.getBooleanValueForSettingWithKey(context, key, defaultValue);
    }

    private static String getStringValueForSettingWithKey(Context context, String key, String defaultValue) {
        return ILTApplication.getSharedPreferences(context).getString(key, defaultValue);
    }

    private static void setBooleanValueForSettingWithKey(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.putBoolean(key, value);
        editor.apply();
    }
    /**
     * An absent speed reads as 0.0, which getProfilePlaybackSpeedSetting turns into 1.0.
     */
    private static float getFloatValueForSettingWithKey(Context context, String key) {
        return ILTApplication.getSharedPreferences(context).getFloat(key, 0.0f);
    }

    private static void setFloatValueForSettingWithKey(Context context, String key, float value) {
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.putFloat(key, value);
        editor.apply();
    }
    private static void setStringValueForSettingWithKey(Context context, String key, String value) {
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Reads and writes the per-profile key built by getProfileBookmarkToogleEnabledSettingKey,
     * defaulting to false.
     */
    public static boolean getProfileChildModeBookmarkSetting(Context context) {
        return ILTApplication.getBooleanValueForSettingWithKey(context, ILTApplication.getProfileBookmarkToogleEnabledSettingKey());
    }
    public static void storeProfileChildModeBookmarkSetting(Context context, boolean flag) {
        ILTApplication.setBooleanValueForSettingWithKey(context, ILTApplication.getProfileBookmarkToogleEnabledSettingKey(), flag);
    }
    public static boolean getProfileChildModeAudioDisabledSetting(Context context) {
        return ILTApplication.getBooleanValueForSettingWithKey(context, ILTApplication.getProfileChildModeAudioDisabledSettingKey());
    }
    public static boolean getProfileAudioOffSetting(Context context) {
        return ILTApplication.getBooleanValueForSettingWithKey(context, ILTApplication.getProfileAudioOffSettingKey());
    }

    public static boolean getProfileAutoPlayEnabledSetting(Context context) {
        return ILTApplication.getBooleanValueForSettingWithKey(context, ILTApplication.getProfileChildModeAutoPlayEnabledSettingKey());
    }
    public static boolean getProfileAutoPlayToggleLockedSetting(Context context) {
        return ILTApplication.getBooleanValueForSettingWithKey(context, ILTApplication.getProfileChildModeAutoPlayToggleLockedSettingKey());
    }
    /**
     * Speeds outside 0.5 to 2.0 are reset to 1.0 rather than clamped: 0.75 is kept, 2.5 gives 1.0,
     * and an unset value gives 1.0.
     */
    public static float getProfilePlaybackSpeedSetting(Context context) {
        float speed = ILTApplication.getFloatValueForSettingWithKey(context, ILTApplication.getProfilePlaybackSpeedSettingKey());
        if (speed < 0.5f) {
            speed = 1.0f;
        }
        if (speed > 2.0f) {
            speed = 1.0f;
        }
        return speed;
    }
    /**
     * Defaults to true, unlike the child mode highlight setting below, which defaults to false.
     */
    public static boolean getProfileTextHiglightToggleEnabledSetting() {
        String key = ILTApplication.getProfileTextHiglightToggleEnabledSettingKey();
        boolean defaultValue = true;
        return ILTApplication.getBooleanValueForSettingWithKey(getApp(), key, defaultValue);
    }

    public static boolean getProfileChildModeTextHiglightToggleEnabledSetting() {
        String key = ILTApplication.getProfileChildModeTextHiglightToggleEnabledSettingKey();
        return ILTApplication.getBooleanValueForSettingWithKey(getApp(), key);
    }

    /**
     * Returns null rather than an empty list when nothing is stored, the stored array is empty, or
     * parsing fails before any entry is read, so callers must handle null.
     */
    public static List<String> getProfileBookShelfFilters() {
        List<String> array = new ArrayList<>();
        String key = ILTApplication.getProfileBookShelfFiltersKey();
        String defaultValue = "[]";
        String jsonArray = ILTApplication.getStringValueForSettingWithKey(getApp(), key, defaultValue);
        try {
            JSONArray jarray = new JSONArray(jsonArray);
            for (int i=0; i<jarray.length(); i++) {
                String arrayItem = jarray.getString(i);
                array.add(arrayItem);
            }
        }
        catch (Exception e) {
            ILTApplication.debug_log(e.getMessage());
        }
        if (array.size() > 0) {
            return array;
        }
        return null;
    }

    public static void storeProfileBookShelfFilters(Context context, List<String> array) {
        // Null leaves the stored filters as they are. An empty list is stored as "[]" and then
        // reads back as null.
        if (array == null) {
            return;
        }
        JSONArray jarray = new JSONArray(array);
        String key = ILTApplication.getProfileBookShelfFiltersKey();
        String val = jarray.toString();
        ILTApplication.setStringValueForSettingWithKey(getApp(), key, val);
    }
    public static void storeProfileChildModeAudioDisabledSetting(Context context, boolean flag) {
        ILTApplication.setBooleanValueForSettingWithKey(context, ILTApplication.getProfileChildModeAudioDisabledSettingKey(), flag);
    }
    public static void storeProfileAudioOffSetting(Context context, boolean flag) {
        ILTApplication.setBooleanValueForSettingWithKey(context, ILTApplication.getProfileAudioOffSettingKey(), flag);
    }
    public static void storeProfileAutoPlayEnabledSetting(Context context, boolean flag) {
        ILTApplication.setBooleanValueForSettingWithKey(context, ILTApplication.getProfileChildModeAutoPlayEnabledSettingKey(), flag);
    }
    public static void storeProfileAutoPlayToggleLockedSetting(Context context, boolean flag) {
        ILTApplication.setBooleanValueForSettingWithKey(context, ILTApplication.getProfileChildModeAutoPlayToggleLockedSettingKey(), flag);
    }
    /**
     * Stores the value as given; the 0.5 to 2.0 range is applied only when reading.
     */
    public static void storeProfilePlaybackSpeedSetting(Context context, float flag) {
        ILTApplication.setFloatValueForSettingWithKey(context, ILTApplication.getProfilePlaybackSpeedSettingKey(), flag);
    }
    public static void storeProfileTextHiglightToggleEnabledSetting(boolean flag) {
        String key = getProfileTextHiglightToggleEnabledSettingKey();
        ILTApplication.setBooleanValueForSettingWithKey(getApp(), key, flag);
    }

    public static void storeProfileChildModeTextHiglightToggleEnabledSetting(boolean flag) {
        String key = getProfileChildModeTextHiglightToggleEnabledSettingKey();
        ILTApplication.setBooleanValueForSettingWithKey(getApp(), key, flag);
    }

    //
    // UI language support
    //

    private static String ILT_SELECTED_UI_LANGUAGE = "ILT_SELECTED_UI_LANGUAGE";

    static void storeSelectedUILanguage(Context context, String lang) {
        // A null language leaves the stored language unchanged.
        if (lang == null) {
            return;
        }
        String key = ILTApplication.ILT_SELECTED_UI_LANGUAGE;
        String val = lang;
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.putString(key, val);
        editor.apply();
    }
    static void clearSelectedUILanguage(Context context) {
        String key = ILTApplication.ILT_SELECTED_UI_LANGUAGE;
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(context);
        editor.remove(key);
        editor.apply();
    }
    /**
     * Null means no language was chosen, and updateConfigurationContext then leaves contexts on
     * the system locale.
     */
    public static String getSelectedUILanguage(Context context) {
        String key = ILTApplication.ILT_SELECTED_UI_LANGUAGE;
        String lang = ILTApplication.getSharedPreferences(context).getString(key, null);
        return lang;
    }

    private static void setDefaultLanguageTag() {
        // The system resources are not affected by this app's locale overrides, so this captures
        // the device language even after a language has been set.
        Resources res = Resources.getSystem();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        ILTApplication.defaultLanguageTag = locale.toLanguageTag();
    }

    /**
     * The wrapped context returned here is discarded. What carries over is the process default
     * locale list set inside updateConfigurationContext, the stored tag used by attachBaseContext
     * on the next start, and the rebuilt localised context.
     */
    public static void setUILanguage(Context context, String lang) {
        ILTApplication.updateConfigurationContext(context, lang);
        ILTApplication.storeSelectedUILanguage(context, lang); // save in shared prefs so it can be used to set the language for the app when the app restarts (in attachBaseContext)
        ILTApplication.refreshLocalisedContext();
    }
    /**
     * Unlike setUILanguage, this does not rebuild the cached localised context, so
     * getLocalisedContext keeps the old language until refreshLocalisedContext runs.
     */
    public static void setDefaultUILanguage(Context context) {
        ILTApplication.updateConfigurationContext(context, ILTApplication.defaultLanguageTag);
        ILTApplication.storeSelectedUILanguage(context, ILTApplication.defaultLanguageTag);
    }

    /**
     * Turns a tag such as "sv-SE" into a Locale and sets it as the only entry of both the
     * configuration and the process default locale list. Locale.getDefault, and with it
     * getLocaleLanguageCode, then reflects the choice.
     */
    private static Context updateConfigurationContext(Context context, String lang) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = Locale.forLanguageTag(lang);
        configuration.setLocale(locale);

        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);

        return context.createConfigurationContext(configuration);
    }

    /**
     * With no stored language, the context is returned unchanged and follows the system locale.
     */
    public static Context updateConfigurationContext(Context context) { // static wrapper for updateConfigurationContext(); used to set the stored ui language in attachBaseContext
        String lang = ILTApplication.getSelectedUILanguage(context); // the stored ui language
        if (lang == null) {
            return context;
        }
        return ILTApplication.updateConfigurationContext(context, lang);
    }

    /**
     * Forces font scale 1.0 and sets scaledDensity equal to density, so sp sizes render like dp:
     * at density 2.0, 14sp is 28 px whatever the user's font size setting.
     */
    public static void adjustFontScale(Context context, Configuration configuration) { // used to set font scale to 1.0, independent of the system-wide font scale user setting
        configuration.fontScale = (float) 1.0;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        context.getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Converts with system display metrics: 16 dp at density 3.0 gives 48 px.
     */
    public static float applyDimension(int unit, float value) {
        Resources resources = Resources.getSystem();
        return TypedValue.applyDimension(unit, value, resources.getDisplayMetrics());
    }
    /**
     * Reads the process default locale, which updateConfigurationContext replaces, so this follows
     * the chosen UI language.
     */
    public static String getLocaleLanguageCode() {
        return Locale.getDefault().getLanguage();
    }
    public static String getLocaleRegionCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Returns 1.0 without touching the view when the base size in pixels is strictly smaller than
     * the screen in both directions. Otherwise it applies the smaller of the two screen-to-base
     * ratios, so the result never exceeds 1.0. A 1080x1920 px screen at density 3 with a 400x700
     * dp base gives 1200x2100 px, ratios 0.9 and about 0.914, and a scale of 0.9.
     */
    public static float scaleViewToFitScreen(View view, int baseWidthDp, int baseHeightDp) {
        if (view == null) {
            return 1.0f;
        }
        Resources res = Resources.getSystem();
        android.util.DisplayMetrics metrics = res.getDisplayMetrics();
        int deviceWidthPx = metrics.widthPixels;
        int deviceHeightPx = metrics.heightPixels;
        float scaledDensity = metrics.density;
        int baseWidthPx = (int) (baseWidthDp * scaledDensity);
        int baseHeightPx = (int) (baseHeightDp * scaledDensity);
        if (baseHeightPx < deviceHeightPx && baseWidthPx < deviceWidthPx) {
            return 1.0f;
        }
        float sy = deviceHeightPx / (float) baseHeightPx;
        float sx = deviceWidthPx / (float) baseWidthPx;
        float scale = sy;
        if (sx < sy) {
            scale = sx;
        }
        view.setScaleX(scale);
        view.setScaleY(scale);
        return scale;
    }

    /**
     * Width follows the current orientation: 1080 px at density 2.625 gives 411 dp, with the
     * fraction truncated.
     */
    public static int deviceDisplayWidthInDp() {
        Resources res = Resources.getSystem();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int deviceWidthPx = metrics.widthPixels;
        float scaledDensity = metrics.density;
        int minSw600Dp = (int) (deviceWidthPx / scaledDensity);
        return minSw600Dp;
    }

    /**
     * Both current dimensions must reach 600 dp. A 1600x2560 px screen at density 2 is 800x1280 dp
     * and returns true; 1080x2340 px at density 2.75 is 392 dp wide and returns false.
     */
    public static boolean deviceSupportsSw600Dp() {
        Resources res = Resources.getSystem();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int deviceHeightPx = metrics.heightPixels;
        int deviceWidthPx = metrics.widthPixels;
        float scaledDensity = metrics.density;
        int minSw600Dp = (int) (deviceWidthPx / scaledDensity);
        int deviceHeightDp = (int) (deviceHeightPx / scaledDensity);
        if (deviceHeightDp < 600) {
            return false;
        }
        if (minSw600Dp >= 600) {
            return true;
        }
        return false;
    }

    public static void debug_log(String msg) {
        // Debug messages are logged under the tag "ILTApplication".
        Log.d("ILTApplication", msg);
    }

    /**
     * The shorter overloads fill the missing parameters with null and pass everything to the
     * five-argument form.
     */
    static void logFlurryEvent(String event) {
        logFlurryEvent(event, null, null, null, null);
    }
    public static void logFlurryEvent(String event, String params1Key, String params1Value) {
        logFlurryEvent(event, params1Key, params1Value, null, null);
    }
    public static void logFlurryEvent(String event, String params1Key, String params1Value, String params2Key, String params2Value) {
        // analytics logging is disabled
    }


    /**
     * One timestamp shared by every click guard, so a tap on one button can suppress a tap on
     * another.
     */
    private static long lastClickTimeMillis = 0; // used to let a press action happen only once when buttons are pressed in quick succession
    /**
     * Returns true to suppress. The timestamp moves only when a click is accepted, so the window
     * is measured from the last accepted click. With threshold 600 and an accepted click at 1000
     * ms, a click at 1400 is suppressed and one at 1700 is accepted. The first call always passes,
     * because the stored time starts at 0.
     */
    public static boolean shouldPreventDoubleClickWithThreshold(long thresholdTimeMillis) {
        long currentTimeMillis = System.currentTimeMillis();
        long timeSinceLastClickMillis = currentTimeMillis - lastClickTimeMillis;
        if (timeSinceLastClickMillis < thresholdTimeMillis) {
            return true;
        }
        lastClickTimeMillis = currentTimeMillis;
        return false;
    }
    public static boolean shouldPreventDoubleClick() {
        long thresholdTimeMillis = 600;
        return ILTApplication.shouldPreventDoubleClickWithThreshold(thresholdTimeMillis);

    }

    /**
     * Kept apart from lastClickTimeMillis, so throttled calls and throttled clicks do not block
     * each other.
     */
    private static long lastCallTimeMillis = 0; // controls any calls to an async function that may fire up in quick succession
    public static boolean shouldPreventDoubleCallWithThreshold(long thresholdTimeMillis) {
        long currentTimeMillis = System.currentTimeMillis();
        long timeSinceLastCallMillis = currentTimeMillis - lastCallTimeMillis;
        if (timeSinceLastCallMillis < thresholdTimeMillis) {
            return true;
        }
        lastCallTimeMillis = currentTimeMillis;
        return false;
    }
    /**
     * A 100 ms window, much shorter than the 600 ms used for clicks.
     */
    public static boolean shouldPreventDoubleCall() {
        long thresholdTimeMillis = 100;
        return ILTApplication.shouldPreventDoubleCallWithThreshold(thresholdTimeMillis);
    }

    //
    // book search filter settings
    //

    private static String getProfileLanguageFilterTextLanguageSettingKey() {
        return "LanguageFilterTextLanguageSetting_" + ILTApplication.getProfileSettingsKey();
    }
    private static String getProfileLanguageFilterAudioLanguagesSettingKey() {
        return "LanguageFilterAudioLanguagesSetting_" + ILTApplication.getProfileSettingsKey();
    }

    /**
     * Null means no text language filter has been stored.
     */
    public static String getProfileLanguageFilterTextLanguageSetting() { // null means all selected
        String key = ILTApplication.getProfileLanguageFilterTextLanguageSettingKey();
        return ILTApplication.getSharedPreferences(getApp()).getString(key, null);
    }
    /**
     * Returns null, meaning all languages, when nothing is stored, the stored array is empty, or
     * parsing fails before any entry is read.
     */
    public static List<String> getProfileLanguageFilterAudioLanguagesSetting() { // null means all selected
        List<String> array = new ArrayList<>();
        String key = ILTApplication.getProfileLanguageFilterAudioLanguagesSettingKey();
        String defaultValue = "[]";
        String jsonArray = ILTApplication.getStringValueForSettingWithKey(getApp(), key, defaultValue);
        try {
            JSONArray jarray = new JSONArray(jsonArray);
            for (int i=0; i<jarray.length(); i++) {
                String arrayItem = jarray.getString(i);
                array.add(arrayItem);
            }
        }
        catch (Exception e) {
            ILTApplication.debug_log(e.getMessage());
        }
        if (array.size() > 0) {
            return array;
        }
        return null;
    }
    public static void storeProfileLanguageFilterTextLanguageSetting(String lang) {
        String key = ILTApplication.getProfileLanguageFilterTextLanguageSettingKey();
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(getApp());
        // A null lang is handed to putString, which SharedPreferences treats as removing the key,
        // so the getter returns null again.
        editor.putString(key, lang);
        editor.apply();
    }
    public static void storeProfileLanguageFilterAudioLanguagesSetting(List<String> array) {
        String key = ILTApplication.getProfileLanguageFilterAudioLanguagesSettingKey();
        // Storing null removes the key, and so does storing an empty list in effect, since "[]"
        // also reads back as null. Both mean all audio languages.
        if (array == null) {
            ILTApplication.setStringValueForSettingWithKey(getApp(), key, null);
        }
        else {
            JSONArray jarray = new JSONArray(array);
            ILTApplication.setStringValueForSettingWithKey(getApp(), key, jarray.toString());
        }
    }

    //
    // age filter settings
    //

    public static int getSystemAgeFilterMinSetting() {
        // 0 for both subscription variants.
        return ILTApplication.system_age_filter_min_setting_preschool; // same for all subscriptions
    }
    /**
     * 18 for a selected school-variant subscription; 8 when none is selected or it is not a school
     * variant.
     */
    public static int getSystemAgeFilterMaxSetting() {
        if (ILTApplication.selectedSubscription != null) {
            if (ILTApplication.selectedSubscription.isSchoolVariantSubscription()) {
                return 18;
            }
        }
        return 8;
    }
    /**
     * A positive ageFilterMax overrides the subscription default: 12 is returned even for a
     * preschool subscription, while 0 falls back to 18 or 8.
     */
    public static int getProfileAgeFilterMaxSetting() {
        int max = ILTApplication.ageFilterMax;
        if(max <= 0) {
            if (ILTApplication.selectedSubscription != null) {
                if (ILTApplication.selectedSubscription.isSchoolVariantSubscription()) {
                    return 18;
                }
            }
            max = 8;
        }
        return max;
    }

    private static String getProfileAgeFilterLowerSettingKey() {
        return "AgeFilterLowerSetting_" + ILTApplication.getProfileSettingsKey();
    }
    private static String getProfileAgeFilterUpperSettingKey() {
        return "AgeFilterUpperSetting_" + ILTApplication.getProfileSettingsKey();
    }

    private static int getProfileAgeFilterSetting(String key) {
        // Returns 0 for an absent key, which the getters treat as never stored.
        return ILTApplication.getSharedPreferences(getApp()).getInt(key, 0);
    }
    private static void setProfileAgeFilterSetting(String key, int val) {
        SharedPreferences.Editor editor = ILTApplication.getSharedPreferencesEditor(getApp());
        editor.putInt(key, val);
        editor.apply();
    }

    /**
     * Values are stored plus one so that 0 can mean unset: a stored 4 reads as age 3, and an unset
     * value reads as the system minimum.
     */
    public static int getProfileAgeFilterLowerSetting() {
        String key = ILTApplication.getProfileAgeFilterLowerSettingKey();
        int val = ILTApplication.getProfileAgeFilterSetting(key);
        if (val == 0) {
            return ILTApplication.getSystemAgeFilterMinSetting();
        }
        return val - 1;
    }
    /**
     * An unset value, or a stored age above the current maximum, yields the maximum. A stored 19
     * (age 18) under a preschool maximum of 8 reads as 8.
     */
    public static int getProfileAgeFilterUpperSetting() {
        String key = ILTApplication.getProfileAgeFilterUpperSettingKey();
        int val = ILTApplication.getProfileAgeFilterSetting(key);
        int maxval = ILTApplication.getProfileAgeFilterMaxSetting();

        if (val == 0) {
            return maxval;
        }
        if ((val - 1) > maxval) {
            return maxval;
        }
        return val - 1;
    }
    /**
     * Adds the one that the getters subtract, so age 0 is stored as 1 and stays distinct from
     * unset.
     */
    public static void storeProfileAgeFilterLowerSetting(int val) {
        String key = ILTApplication.getProfileAgeFilterLowerSettingKey();
        ILTApplication.setProfileAgeFilterSetting(key, val + 1);
    }
    public static void storeProfileAgeFilterUpperSetting(int val) {
        String key = ILTApplication.getProfileAgeFilterUpperSettingKey();
        ILTApplication.setProfileAgeFilterSetting(key, val + 1);
    }

    public static void validateAndStoreProfileAgeFilterSettings(int rangeMin, int rangeMax) {
        // rangeMin and rangeMax allowed values are ILTApplication.system_age_filter_min_setting_preschool .. ILTApplication.system_age_filter_max_setting_preschool
        //                                       or ILTApplication.system_age_filter_min_setting_school .. ILTApplication.system_age_filter_max_setting_school
        // a single returned value in a range is allowed, e.g. [2,2] to mean "age group 2 only"; [0,8] means all ages
        int systemMin = ILTApplication.getSystemAgeFilterMinSetting();
        // Clamps to the profile maximum, which honours ageFilterMax, not the plain subscription
        // maximum.
        int systemMax = ILTApplication.getProfileAgeFilterMaxSetting();
        if (rangeMin < systemMin) {
            rangeMin = systemMin;
        }
        if (rangeMax > systemMax) {
            rangeMax = systemMax;
        }
        // An inverted range collapses onto the upper bound: (6,3) is stored as (3,3), and (-2,20)
        // under preschool becomes (0,8).
        if (rangeMin > rangeMax) {
            rangeMin = rangeMax;
        }
        ILTApplication.storeProfileAgeFilterLowerSetting(rangeMin);
        ILTApplication.storeProfileAgeFilterUpperSetting(rangeMax);
    }

    /**
     * Returns "" when the range covers the full system range. Otherwise the first two literal "%d"
     * tokens in the label are replaced in order: ages 2 to 6 fill in 2 then 6.
     */
    public static String getAgesFilterDescriptionText() {
        int ageLower = ILTApplication.getProfileAgeFilterLowerSetting();
        int ageUpper = ILTApplication.getProfileAgeFilterUpperSetting();
        int systemMin = ILTApplication.getSystemAgeFilterMinSetting();
        int systemMax = ILTApplication.getSystemAgeFilterMaxSetting();

        if (ageLower == systemMin) {
            if (ageUpper == systemMax) {
                return "";
            }
        }

        return ILTApplication.getApp().getString(R.string.label_age_filter_ages).
            replaceFirst("%d", Integer.toString(ageLower)).
            replaceFirst("%d", Integer.toString(ageUpper));
    }

    /**
     * Adds the delimiter only once the builder already holds text, so a leading empty string adds
     * nothing: ["", "a"] with "," gives "a", while ["a", ""] gives "a,". A null list gives "".
     */
    public static String stringByJoiningStringList(List<String> array, String delimiter) {
        StringBuilder stringBuilder = new StringBuilder();
        if (array != null) {
            for (int i=0; i<array.size(); i++) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(delimiter);
                }
                stringBuilder.append(array.get(i));
            }
        }
        String string = stringBuilder.toString();
        return string;
    }

    /**
     * Null and "" are returned as they are. Otherwise only the first character is upper-cased,
     * with the default locale that setUILanguage may have changed: "swedish" becomes "Swedish".
     */
    public static String capitalizeFirstLetterOnlyOfString(String str) {
        if (str == null) {
            return str;
        }
        if (str.length() < 1) {
            return str;
        }
        String rstr = str.substring(0, 1).toUpperCase() + str.substring(1);
        return rstr;
    }
}
