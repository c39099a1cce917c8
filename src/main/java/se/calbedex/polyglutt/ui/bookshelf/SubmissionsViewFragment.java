/*
 * Shows the selected service's submissions web page full-screen in a dialog and links the page to
 * the app through a JavaScript bridge. onViewCreated configures the WebView and its client, then
 * checks connectivity, the service and its URL before starting an authentication poll that ends in
 * loadWebView. Each finished page from the submissions origin is sent the access token, then the
 * start call with the profile id, then the bridge functions. The page calls back through
 * AndroidSubmissionsView to close the dialog or to send showbook/openbook messages, which become a
 * book-info dialog or the reader. The bridgeAllowed flag is written by the WebView client at each
 * page start and read by the interface.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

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

/**
 * Needs ILTApplication.selectedService with a non-empty submissionsViewUrl, or it dismisses itself
 * at once; without ILTApplication.selectedUserProfile the page loads but is never started.
 */
public class SubmissionsViewFragment extends DialogFragment {
    public static String TAG = "SubmissionsViewFragment";
    private View mainView;
    private WebView webView;
    // Set as each page starts: the bridge answers only pages from the submissions view's origin.
    private volatile boolean bridgeAllowed;

    public SubmissionsViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is created; onStart also forces the window
        // to full size.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept in a field because onViewCreated finds the WebView through it rather than through
        // its own view argument.
        mainView = inflater.inflate(R.layout.fragment_submissions_view, container, false);
        // getTouchables only returns views that are touchable at inflation time, so a button that
        // is hidden or disabled now gets no listener.
        connectButtonsToListenerForView(mainView);
        return mainView;
    }

    /**
     * Used both when the device is offline before loading and when the main frame fails to load;
     * OK dismisses this whole dialog, not just the message box.
     */
    private void presentNoInternetErrorMessageThenFinish() {
        presentMessageBox(getString(R.string.message_error_occurred),
                getString(R.string.message_no_internet_connection),
                new MessageBoxFragment.Callback() {
                    @Override
                    public void okPressed(MessageBoxFragment dialog) {
                        dismiss();
                    }
                });
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = mainView.findViewById(R.id.submissionsViewWebView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on, because every exchange with the page goes through
        // evaluateJavascript and the bridge interface.
        webSettings.setJavaScriptEnabled(true);
        // Lets the page use localStorage and sessionStorage.
        webSettings.setDomStorageEnabled(true);

        // The object is visible to every page as window.AndroidSubmissionsView whatever its
        // origin; its methods answer only while bridgeAllowed is true.
        webView.addJavascriptInterface(new SubmissionsViewJavascriptInterface(getContext()),
                "AndroidSubmissionsView");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                debug_log("SubmissionsViewFragment:shouldOverrideUrlLoading:" + request.getUrl());
                // Returning false lets the WebView load every navigated URL itself, including
                // other origins; such pages then start with bridgeAllowed false.
                return false;
            }

            @Override
            public void onReceivedError(@NonNull WebView view, @NonNull WebResourceRequest request, @NonNull WebResourceError error) {
                debug_log("SubmissionsViewFragment:onReceivedError:" + error.toString());
                // Failures of subresources such as images or scripts are only logged; only a
                // main-frame failure hides the page and ends the dialog.
                if (!request.isForMainFrame()) return;
                view.setVisibility(View.INVISIBLE);
                presentNoInternetErrorMessageThenFinish();
            }

            @Override
            public void onReceivedHttpError(@NonNull WebView view, @NonNull WebResourceRequest request, @NonNull WebResourceResponse errorResponse) {
                // HTTP error statuses are only logged; the page stays shown and onPageFinished
                // still runs for it.
                debug_log("SubmissionsViewFragment:onReceivedHttpError");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recomputed per URL, so navigating to another origin turns the bridge off before
                // that page can call it.
                bridgeAllowed = isSubmissionsViewOrigin(url);
            }

            // Runs after every finished page load, including in-page navigations, so pages from
            // the submissions view's origin get the access token and the bridge functions again
            // each time. The token is sent before the view is started so the page already holds
            // it when initializeAndStartView runs.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Pages from other origins get neither the token nor the start call nor the bridge
                // functions.
                if (!isSubmissionsViewOrigin(url)) {
                    debug_log("SubmissionsViewFragment:onPageFinished:page outside submissions view");
                    return;
                }
                updateAccessToken();
                initializeAndStartView();
            }
        });

        // Checks run in order: connectivity, then service, then URL, then authentication; a
        // missing service or URL dismisses silently, without a message box.
        if (!hasInternetConnection()) {
            presentNoInternetErrorMessageThenFinish();
            return;
        }

        if (ILTApplication.selectedService == null) {
            debug_log("SubmissionsViewFragment:selectedService not set");
            dismiss();
            return;
        }

        if (ILTApplication.selectedService.submissionsViewUrl == null ||
                ILTApplication.selectedService.submissionsViewUrl.length() == 0) {
            debug_log("SubmissionsViewFragment:submissionsViewUrl not set");
            dismiss();
            return;
        }

        // Starts the poll that ends by loading the page.
        checkAndRefreshAuthenticationIfNeeded();
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // prevent double clicks
            if (ILTApplication.shouldPreventDoubleClick()) {
                return;
            }

            // Only cancel_area_button is handled; any other wired button is just logged.
            switch (view.getId()) {
                case R.id.cancel_area_button:
                    dismiss();
                    break;

                default:
                    debug_log("onClick:unhandled button " + Integer.toString(view.getId()));
                    break;
            }
        }
    };

    /**
     * Wires every Button and ImageButton in the tree to the shared listener; other touchable views
     * are left alone.
     */
    private void connectButtonsToListenerForView(View view) {
        if (view == null) return;
        ArrayList<View> buttons = view.getTouchables();
        for (View button : buttons) {
            if (button instanceof Button) {
                ((Button) button).setOnClickListener(onClickListener);
            } else if (button instanceof ImageButton) {
                ((ImageButton) button).setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * refreshAuthenticationIfNeeded returns true when it has just started authorize; the check
     * then repeats every second until no refresh is needed, and only then is the page loaded.
     * Example: if the refresh is still pending after 2 seconds, checks run at 0, 1, 2 and 3
     * seconds before the load. With no activity attached the check returns false, which also ends
     * the loop and loads.
     */
    private void checkAndRefreshAuthenticationIfNeeded() {
        boolean requestedAuthentication = refreshAuthenticationIfNeeded();
        if (requestedAuthentication) {
            // check for authentication changes every second
            new Handler(Looper.getMainLooper()).postDelayed(this::checkAndRefreshAuthenticationIfNeeded, 1000);
        } else {
            loadWebView();
        }
    }

    private boolean isSubmissionsViewOrigin(String url) {
        // Returns false when no service is selected, which keeps the bridge off and blocks token
        // injection.
        return ILTApplication.selectedService != null && ILTService.isSameOrigin(url, ILTApplication.selectedService.submissionsViewUrl);
    }

    private void loadWebView() {
        // Checked again because the poll may run this well after onViewCreated validated the URL.
        String urlStr = ILTApplication.selectedService.submissionsViewUrl;
        if (urlStr.length() > 0) {
            webView.loadUrl(urlStr);
        }
    }

    /**
     * Returns 0 when no profile is selected; initializeAndStartView treats 0 as invalid and then
     * does not start the page.
     */
    public int getProfileId() {
        UserProfile profile = ILTApplication.selectedUserProfile;
        if (profile == null) {
            return 0;
        }

        return profile.profileId;
    }

    /**
     * Returns the subject from the OpenID id token, or null when the fragment is not attached to a
     * context.
     */
    public String getUserID() {
        if (getContext() == null) {
            return null;
        }

        return ILTOpenId.getInstance().idToken_sub;
    }

    private void updateAccessToken() {
        // update access token in webView
        String accessToken = ILTOpenId.getInstance().getAccessToken();
        // Without a token the page is sent none, but onPageFinished still goes on to
        // initializeAndStartView.
        if (accessToken == null) {
            debug_log("updateAccessToken:invalid access token");
            return;
        }

        // Example: a token abc123 gives window.updateAccessToken('abc123'); Locale.US keeps the
        // formatting independent of the device language.
        String js = String.format(Locale.US, "window.updateAccessToken('%s');", accessToken);
        webView.evaluateJavascript(js, null);
    }

    private void initializeAndStartView() {
        // prevent double calls
        if (ILTApplication.shouldPreventDoubleCall()) {
            return;
        }

        int profileId = getProfileId();
        if (profileId == 0) {
            debug_log("initializeAndStartView:invalid profileId");
            return;
        }

        // The id goes in as a quoted string: profileId 42 gives
        // window.initializeAndStartView({profileId:'42'});.
        String js = String.format(Locale.US, "window.initializeAndStartView({profileId:'%d'});", profileId);

        debug_log(js);

        webView.evaluateJavascript(js, null);

        // set up native app callback
        js = "window.appNativeBridge_Done = function() {" +
                "  AndroidSubmissionsView.donePressed();" +
                "};" +
                "window.appNativeBridge_Cancel = function() {" +
                "  AndroidSubmissionsView.cancelPressed();" +
                "};" +
                "window.appNativeBridge_Message = function(message) {" +
                "  AndroidSubmissionsView.handleMessage(message);" +
                "};";

        // Defines the page-side bridge functions after the start call; each one forwards to the
        // interface method of the same name.
        webView.evaluateJavascript(js, null);
    }

    /**
     * Example: "showbook:B1:x,y" splits into method showbook, uid B1 and parameters [x, y]. An
     * empty message still splits into one element, but a message made only of colons gives length
     * 0, because split drops trailing empty strings.
     */
    private void handleMessage(String message) {
        debug_log("handleMessage:" + message);

        // message is the encoded bridge message received from webView
        // variants for commands are:
        //   "showbook:<bookUid>:<optional-parameters>"
        //   "openbook:<bookUid>:<optional-parameters>"
        // where <optional-parameters> is a comma separated list of keywords

        String[] splitArray = message.split(":");
        if (splitArray.length == 0) {
            debug_log("handleMessage:received empty message");
            return;
        }

        if (showOrOpenBookWithParameters(splitArray)) {
            return;
        }

        debug_log("handleMessage:received unsupported message:" + message);
    }

    /**
     * Returns true only when a command was carried out; false for fewer than two parts, an unknown
     * uid or an unknown method. Parts after the third are ignored: "openbook:B1:a,b:c" gives
     * parameters [a, b] and drops c.
     */
    private boolean showOrOpenBookWithParameters(String[] splitArray) {
        if (splitArray == null || splitArray.length == 0) {
            return false;
        }

        if (splitArray.length < 2) {
            return false;
        }

        String method = splitArray[0];
        String bookUid = splitArray[1];

        // check if bookUid exists
        BookMetaData bookMetaData = ILTAPI.getInstance().getBookWithUid(bookUid);
        if (bookMetaData == null) {
            debug_log("showOrOpenBookWithParameter:received invalid bookUid:" + bookUid);
            return false;
        }

        int bookId = bookMetaData.bookId;

        ArrayList<String> parameterList = new ArrayList<>();
        if (splitArray.length >= 3) {
            // parse commaseparate parameter string
            ArrayList<String> addList = new ArrayList<>(Arrays.asList(splitArray[2].split(",")));
            parameterList.addAll(addList);
        }

        // Method names are matched case-sensitively, so "ShowBook" is rejected.
        if (method.equals("showbook")) {
            showBookInfoFragment(bookId, parameterList);
        } else if (method.equals("openbook")) {
            openBook(bookId, parameterList);
        } else {
            debug_log("showOrOpenBookWithParameter:received unsupported method:" + method);
            return false;
        }

        return true;
    }

    private void showBookInfoFragment(int bookId, ArrayList<String> parameterList) {
        BookMetaData bookMetaData = ILTAPI.getInstance().getBookWithId(bookId);
        if (bookMetaData == null) {
            return;
        }

        DialogFragment fragment = BookInfoFragment.newInstance(bookMetaData, parameterList);
        // Shown through the activity's fragment manager, over this dialog, which stays open
        // beneath it.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        fragment.show(ft, BookInfoFragment.TAG);
    }

    private void openBook(int bookId, ArrayList<String> parameterList) {
        FragmentActivity currentActivity = getActivity();
        // Passes the id and the parsed keywords to ILTApplication.startReaderActivity; this dialog
        // is not dismissed here.
        ILTApplication.startReaderActivity(currentActivity, bookId, null, parameterList, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // make the dialog fill the screen
        if (getDialog() != null) {

            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // set dimming 65% transparent
            final WindowManager.LayoutParams windowParams = window.getAttributes();
            // dimAmount runs from 0, no dimming, to 1, fully black behind the window.
            windowParams.dimAmount = 0.35f;
            window.setAttributes(windowParams);
        }
    }

    public boolean hasInternetConnection() {
        ILTOpenId openId = ILTOpenId.getInstance();
        return openId.hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        ILTOpenId openId = ILTOpenId.getInstance();
        return openId.hasValidAccessToken();
    }

    private void presentMessageBox(String title, String message,
                                   MessageBoxFragment.Callback callback) {
        // The title, message and callback are set as fields before show, so they are in place
        // before the box creates its view.
        DialogFragment messageBox = new MessageBoxFragment();
        ((MessageBoxFragment) messageBox).title = title;
        ((MessageBoxFragment) messageBox).message = message;
        ((MessageBoxFragment) messageBox).setCallback(callback);
        // Uses the fragment manager this dialog belongs to, so the box is shown in the same place
        // as this dialog.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        messageBox.show(ft, MessageBoxFragment.TAG);
    }

    private boolean refreshAuthenticationIfNeeded() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        ILTOpenId openId = ILTOpenId.getInstance();

        if (openId.shouldRefreshAuthentication()) {
            openId.authorize(activity);
            return true;
        }
        return false;
    }

    private void debug_log(String message) {
        // The tag is the runtime class's simple name.
        Log.d(getClass().getSimpleName(), message);
    }

    // app native javascript interface
    public class SubmissionsViewJavascriptInterface {
        Context context;

        SubmissionsViewJavascriptInterface(Context c) {
            context = c;
        }

        /**
         * WebView calls interface methods on a background thread, not on the UI thread where
         * onPageStarted writes bridgeAllowed; the field is volatile so each call sees the latest
         * value. Done and cancel both just dismiss.
         */
        @JavascriptInterface
        public void cancelPressed() {
            if (!bridgeAllowed) return;
            dismiss();
        }

        @JavascriptInterface
        public void donePressed() {
            if (!bridgeAllowed) return;
            dismiss();
        }

        @JavascriptInterface
        public void handleMessage(String jsonStr) {
            if (!bridgeAllowed) return;
            // Qualified with the outer instance because this method has the same name; an
            // unqualified call would call itself.
            SubmissionsViewFragment.this.handleMessage(jsonStr);
        }
    }
}
