/*
 * Shows a full-screen dialog whose WebView loads the selected service's book-talk page for
 * bookUid, and links that page to native book screens. onViewCreated sets up the WebView and its
 * JavaScript bridge, then checks the internet connection, the selected service and its URL, and
 * hands off to checkAndRefreshAuthenticationIfNeeded. That method checks again every second while
 * authorization is still needed, and only then loads the page. When a page from the service's
 * origin finishes loading, initializeAndStartBookTalkView passes it the access token, user id and
 * profile id, and installs window functions that call back through the AndroidBookTalkView bridge.
 * Through that bridge the page can close the dialog or open book info and reader screens.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.models.UserProfile;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.services.ILTService;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;

public class BookTalkViewFragment extends DialogFragment {
    public static String TAG = "BookTalkViewFragment";

    private View mainView;
    private WebView webView;

    /**
     * Must be set before the view is created, because it goes into the page URL query.
     * String.format writes a null value as the text null, so a missing bookUid only shows up
     * later, when initializeAndStartBookTalkView refuses to initialize the page.
     */
    public String bookUid;

    // Required empty public constructor
    public BookTalkViewFragment() {}

    // Handle pressed button
     public final View.OnClickListener
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap that follows too soon is ignored, so the dialog is not dismissed
                // twice.
                if (ILTApplication.shouldPreventDoubleClick()) return;

                View v = view;
                int id = v.getId();
                // The only handled button is the cancel area; any other Button or ImageButton
                // wired by connectButtonsToListenerForView is just logged.
                if (id == R.id.cancel_area_button) {
                    dismiss();
                } else {
                    debug_log("onClick:unhandled button " + Integer.toString(id));
                }
            }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full-screen theme together with the window sizing in onStart makes this dialog cover
        // the whole screen.
        int style = DialogFragment.STYLE_NORMAL;
        int theme = R.style.FullScreenDialogStyle;
        setStyle(style, theme);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept in a field because onViewCreated finds the WebView through mainView and not through
        // its own view parameter.
        mainView = inflater.inflate(R.layout.fragment_booktalk_view, container, false);
        connectButtonsToListenerForView((mainView));

        return mainView;
    }

    private void presentNoInternetErrorMessageThenFinish() {
        presentMessageBox(
            getString(R.string.message_error_occurred),
            getString(R.string.message_no_internet_connection),
            new MessageBoxFragment.Callback() {
                @Override
                public void okPressed(MessageBoxFragment fragment) {
                    dismiss();
                }
            });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = mainView.findViewById(R.id.booktalkViewWebView);
        WebSettings settings = webView.getSettings();
        // The page needs JavaScript for the bridge and for evaluateJavascript calls, and DOM
        // storage for its own state.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // The name AndroidBookTalkView must match the object that the script injected in
        // initializeAndStartBookTalkView calls.
        webView.addJavascriptInterface(new BookTalkViewJavascriptInterface(getContext()), "AndroidBookTalkView");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            // Links tapped by the user are opened outside the web view
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
                debug_log("BookTalkViewFragment:shouldOverrideUrlLoading:" + request.getUrl());
                // Only navigations started by a user gesture are handed to an external ACTION_VIEW
                // intent. Redirects and script-driven loads return false and stay inside the
                // WebView.
                if (request.hasGesture()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    startActivity(intent);
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                debug_log("BookTalkViewFragment:onReceivedError:" + error.toString());
                // Failed subresources such as images or scripts are ignored. Only a main-frame
                // failure hides the page and shows the error box, which dismisses the dialog when
                // its OK is pressed.
                if (!request.isForMainFrame()) return;
                view.setVisibility(View.INVISIBLE);
                presentNoInternetErrorMessageThenFinish();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP error statuses are only logged, so an error page from the server stays
                // visible.
                debug_log("BookTalkViewFragment:onReceivedHttpError");
                }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This fires for every finished page, including pages reached by navigation, so
                // the page is set up only when its origin matches the service URL.
                if (!isBookTalkViewOrigin(url)) {
                    debug_log("BookTalkViewFragment:onPageFinished:page outside book talk view");
                    return;
                }
                initializeAndStartBookTalkView();
                }
        });

        // The checks run in order: no internet shows a message, while a missing service or an
        // empty URL dismisses the dialog silently. The WebView client is installed first, so it is
        // in place before any load.
        if (!hasInternetConnection()) {
            presentNoInternetErrorMessageThenFinish();
            return;
        }

        if (ILTApplication.selectedService == null) {
            debug_log("BookTalkViewFragment:selectedService not set");
            dismiss();
            return;
        }

        if (ILTApplication.selectedService.bookTalkViewUrl == null || ILTApplication.selectedService.bookTalkViewUrl.length() == 0) {
            debug_log("BookTalkViewFragment:bookTalkViewUrl not set");
            dismiss();
            return;
        }

        checkAndRefreshAuthenticationIfNeeded();
    }

    private void connectButtonsToListenerForView(View view) {
        if (view == null) return;

        // getTouchables collects the touchable views in the inflated tree, and only Button and
        // ImageButton instances get the shared listener.
        ArrayList<View> views = view.getTouchables();
        for (View v : views) {
            if (v instanceof Button) {
                ((Button)(v)).setOnClickListener(onClickListener);
            } else if (v instanceof ImageButton) {
                ((ImageButton)(v)).setOnClickListener(onClickListener);
            }
        }
    }

    private void checkAndRefreshAuthenticationIfNeeded() {
        boolean dialogPresented = refreshAuthenticationIfNeeded();

        if (dialogPresented) {
            // Posting to the main looper keeps the check on the UI thread. For example, if
            // authorization is still needed at three checks in a row, the page loads about three
            // seconds later, and authorize is called again at each of those checks.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::checkAndRefreshAuthenticationIfNeeded, 1000);
        } else {
            loadWebView();
        }
    }

    private void loadWebView() {
        String bookTalkViewUrlFormat = "%s?bookIdQuery=%s";
        // For a service URL B and bookUid abc, this gives B?bookIdQuery=abc. The book uid is
        // inserted as it is, with no encoding.
        String bookTalkViewUrl = String.format(Locale.US, bookTalkViewUrlFormat, ILTApplication.selectedService.bookTalkViewUrl, bookUid);
        if (bookTalkViewUrl.length() > 0) webView.loadUrl(bookTalkViewUrl);
    }

    /**
     * Compares origin only (ILTService.isSameOrigin).
     */
    private boolean isBookTalkViewOrigin(String url) {
        // With no selected service, no page counts as the book-talk page, so the page is never
        // initialized.
        if (ILTApplication.selectedService == null) return false;
        return ILTService.isSameOrigin(url, ILTApplication.selectedService.bookTalkViewUrl);
    }

    public String getUserUID() {
        // Returns null when the fragment has no context, even though the id itself comes from the
        // OpenId singleton.
        Context context = getContext(); if (context == null) return null;
        return ILTOpenId.getInstance().idToken_sub;
    }

    public int getProfileId() {
        // A result of 0 means there is no selected profile, and initializeAndStartBookTalkView
        // treats 0 as invalid.
        UserProfile selectedProfile = ILTApplication.selectedUserProfile; if (selectedProfile == null) return 0;
        return selectedProfile.profileId;
    }

    /**
     * The page reaches these methods through the global functions that
     * initializeAndStartBookTalkView installs. Done and cancel both just close the dialog.
     */
    public class BookTalkViewJavascriptInterface {
        Context context;

        BookTalkViewJavascriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void cancelPressed() {
            dismiss();
        }

        @JavascriptInterface
        public void donePressed() {
            dismiss();
        }

        @JavascriptInterface
        public void handleMessage(String message) {
            BookTalkViewFragment.this.handleMessage(message);
        }
    }

    private void initializeAndStartBookTalkView() {
        // onPageFinished can fire more than once, and this guard skips a repeated call.
        if (ILTApplication.shouldPreventDoubleCall()) return;

        // If the token, user id, profile id or bookUid is missing, the method logs and returns
        // before running any script, so the page is never initialized.
        String accessToken = ILTOpenId.getInstance().getAccessToken();
        if (accessToken == null) {
            debug_log("initializeAndStartBookTalkView:invalid access token"); return;
        }

        String userUid = getUserUID();
        if (userUid == null) {
            debug_log("initializeAndStartBookTalkView:invalid userUid"); return;
        }

        int profileId = getProfileId();
        if (profileId == 0) {
            debug_log("initializeAndStartBookTalkView:invalid profileId"); return;
        }

        if (bookUid == null) {
            debug_log("initializeAndStartBookTalkView:invalid bookUid"); return;
        }

        // For token T, user U and profile 7, this produces window.initializeBookTalkWebView('T',
        // 'U', '7'); so the profile id reaches the page as a quoted string.
        final String urlFormat = "window.initializeBookTalkWebView('%s', '%s', '%d');";
        String initializeBookTalkWebView = String.format(Locale.US, urlFormat, accessToken, userUid, profileId);
        debug_log("initializeAndStartBookTalkView:initializeBookTalkWebView");
        webView.evaluateJavascript(initializeBookTalkWebView, null);
        // Installs appNativeBridge_Done, appNativeBridge_Cancel and appNativeBridge_Message on
        // window, mapping each one to the matching AndroidBookTalkView method.
        final String initJavascriptFormat = "window.appNativeBridge_Done = function() {  AndroidBookTalkView.donePressed();};" +
                "window.appNativeBridge_Cancel = function() {  AndroidBookTalkView.cancelPressed();};" +
                "window.appNativeBridge_Message = function(message) {  AndroidBookTalkView.handleMessage(message);};";
        webView.evaluateJavascript(initJavascriptFormat, null);
    }

    private void handleMessage(String message) {
        debug_log("handleMessage:" + message);
        // Messages have the form method:bookUid with an optional :chapter,chapter part. Java's
        // split drops trailing empty strings, so the length is 0 only when the message is made up
        // of colons alone.
        String[] params = message.split(":");
        if (params.length == 0) {
            debug_log("handleMessage:received empty message");
            return;
        }

        if (showOrOpenBookWithParameters(params)) {
            return;
        }

        debug_log("handleMessage:received unsupported message:" + message);
    }

    /**
     * For example, openbook:abc:1,2 looks up the book with uid abc and opens it with chapters 1
     * and 2. A false result makes handleMessage log the message as unsupported.
     */
    private boolean showOrOpenBookWithParameters(String[] params) {
        if (params == null || params.length == 0) return false;

        // A message with only one part, such as showbook, carries no book uid and is rejected.
        if (params.length < 2) return false;

        String method = params[0];
        String bookUid = params[1];

        BookMetaData book = ILTAPI.getInstance().getBookWithUid(bookUid);
        if (book == null) {
            debug_log("showOrOpenBookWithParameter:received invalid bookUid:" + bookUid); return false;
        }

        int bookId = book.bookId;
        ArrayList<String> chapters = new ArrayList<>();
        if (params.length >= 3) {
            // Chapters are optional. Any parts after the third are ignored.
            chapters.addAll(Arrays.asList(params[2].split(",")));
        }

        // Method names are matched exactly and are case-sensitive.
        if (method.equals("showbook")) {
            showBookInfoFragment(bookId, chapters);
        } else if (method.equals("openbook")) {
            openBook(bookId, chapters);
        } else {
            debug_log(
            "showOrOpenBookWithParameter:received unsupported method:" + method);
            return false;
        }

        return true;
    }

    private void showBookInfoFragment(int bookId, ArrayList<String> chapterIds) {
        // The book is looked up again by numeric id, and if it cannot be found the method does
        // nothing.
        BookMetaData book = ILTAPI.getInstance().getBookWithId(bookId);
        if (book == null) return;

        // Shown through the activity's support fragment manager, so the info dialog is stacked
        // above this dialog and not nested inside it.
        BookInfoFragment.newInstance(book, chapterIds)
            .show(getActivity().getSupportFragmentManager().beginTransaction(), BookInfoFragment.TAG);
    }

    private void openBook(int bookId, ArrayList<String> chapterIds) {
        // The reader starts without dismissing this dialog, so the book-talk page is still there
        // when the user returns.
        ILTApplication.startReaderActivity(getActivity(), bookId, null, chapterIds, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stretches the dialog window to fill the screen and dims whatever lies behind it to 0.35.
        android.app.Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0.35f;
            window.setAttributes(layoutParams);
        }
    }

    public boolean hasInternetConnection() {
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    private void presentMessageBox(String title, String message, MessageBoxFragment.Callback callback) {
        MessageBoxFragment messageBox = new MessageBoxFragment();
        messageBox.title = title;
        messageBox.message = message;
        messageBox.setCallback(callback);
        messageBox.show(getFragmentManager().beginTransaction(), MessageBoxFragment.TAG);
    }

    private boolean refreshAuthenticationIfNeeded() { // returns dialogPresented (login or retry)
        // With no activity the method reports that no dialog was shown, so the caller goes on to
        // load the page without authorizing.
        FragmentActivity activity = getActivity(); if (activity == null) return false;

        ILTOpenId iltOpenId = ILTOpenId.getInstance();
        // A true result makes checkAndRefreshAuthenticationIfNeeded schedule another check instead
        // of loading the page.
        if (iltOpenId.shouldRefreshAuthentication()) {
            iltOpenId.authorize(activity);
            return true;
        }

        return false;
    }

    private void debug_log (String message) {
        // The log tag is the runtime class's simple name, so subclasses log under their own name.
        Class thisClass = getClass();
        String simpleClassName = thisClass.getSimpleName();
        Log.d(simpleClassName, message);
    }

}
