/*
 * Shows a full-screen dialog holding a WebView share page for a book, a list of books or a shelf.
 * Setup checks the connection and the configured share URL first. It then re-checks authentication
 * once per second until no refresh is needed, and only then loads the page. When a page from the
 * share view's origin finishes loading, the fragment calls window.initializeAndStartShareView with
 * the access token, user id, profile id and chosen ids. It also defines done and cancel functions
 * that call the AndroidShareView bridge, which dismisses the dialog.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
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
import androidx.fragment.app.FragmentTransaction;

import java.util.List;
import java.util.Locale;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.UserProfile;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.services.ILTService;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;

public class ShareViewFragment extends DialogFragment {
    public static String TAG = "ShareViewFragment";

    private View mainView;
    private WebView webView;
    /**
     * Callers set these before showing the dialog. A positive bookId takes precedence over
     * bookList, and shelfId is sent separately. Zero means not set.
     */
    public List<Book> bookList;
    public int bookId;
    public int shelfId;

    public ShareViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This style is paired with the MATCH_PARENT layout and 0.35 dim set in onStart.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container,savedInstanceState);
        mainView = inflater.inflate(R.layout.fragment_share_view, container, false);
        // Buttons are wired straight after inflation, so only controls that are touchable at that
        // moment get the listener.
        connectButtonsToListenerForView(mainView);
        return mainView;
    }

    private void presentNoInternetErrorMessageThenFinish() {
        presentMessageBox(getString(R.string.message_error_occurred), getString(R.string.message_no_internet_connection), new MessageBoxFragment.Callback() {
            @Override
            public void okPressed(MessageBoxFragment messageBoxFragment) {
                dismiss();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (WebView)mainView.findViewById(R.id.shareViewWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The bridge name must match the AndroidShareView calls in the script injected by
        // initializeAndStartShareView.
        webView.addJavascriptInterface(new ShareViewJavascriptInterface(getContext()), "AndroidShareView");
        webView.setWebViewClient(new WebViewClient() {

            // Returning false lets the WebView load every URL itself. The request is only logged.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                debug_log("ShareViewFragment:shouldOverrideUrlLoading:" + request.getUrl());
                return false;
            }

            // A main-frame load error hides the page and shows the no-connection message, and OK
            // dismisses the dialog. HTTP error statuses below are only logged.
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                debug_log("ShareViewFragment:onReceivedError:" + error.toString());
                if (!request.isForMainFrame()) {
                    return;
                }
                view.setVisibility(View.INVISIBLE);
                presentNoInternetErrorMessageThenFinish();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                debug_log("ShareViewFragment:onReceivedHttpError");
            }

            // Runs after every finished page load. Pages from the share view's origin then pass
            // the shouldPreventDoubleCall check.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Loads from any other origin, or while no service is selected, never start the
                // share view.
                if (!isShareViewOrigin(url)) {
                    debug_log("ShareViewFragment:onPageFinished:unexpected origin");
                    return;
                }
                initializeAndStartShareView();
            }
        });

        // The checks run in order: connection, then a selected service, then a non-empty share
        // URL. Any failure ends setup without loading a page.
        if (!hasInternetConnection()) {
            presentNoInternetErrorMessageThenFinish();
            return;
        }

        if (ILTApplication.selectedService == null) {
            debug_log("ShareViewFragment:selectedService not set");
            dismiss();
            return;
        }

        if (ILTApplication.selectedService.shareViewUrl == null || ILTApplication.selectedService.shareViewUrl.length() == 0) {
            debug_log("ShareViewFragment:shareViewUrl not set");
            dismiss();
            return;
        }

        checkAndRefreshAuthenticationIfNeeded();
    }

    private void connectButtonsToListenerForView(View view) {

        if (view == null) {
            return;
        }

        // getTouchables returns only views that accept touch at this point. Only Button and
        // ImageButton instances among them get the shared listener.
        for(View v : view.getTouchables() ){
            if( v instanceof Button){
                ((Button)v).setOnClickListener(onClickListener);
            } else if (v instanceof ImageButton){
                ((ImageButton)v).setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * While an authorization flow has been started, this reschedules itself after 1000 ms on the
     * main looper. The page loads once no refresh is needed or the fragment has no activity,
     * because refreshAuthenticationIfNeeded then returns false.
     */
    private void checkAndRefreshAuthenticationIfNeeded() {
        boolean showingDialog = refreshAuthenticationIfNeeded();
        if (showingDialog) {
            new Handler(Looper.getMainLooper()).postDelayed(this::checkAndRefreshAuthenticationIfNeeded,1000);
        } else {
            loadWebView();
        }
    }

    private boolean isShareViewOrigin(String url) {
        return ILTApplication.selectedService != null && ILTService.isSameOrigin(url, ILTApplication.selectedService.shareViewUrl);
    }

    private void loadWebView() {
        String shareViewUrl = ILTApplication.selectedService.shareViewUrl;
        // Repeats the emptiness check from onViewCreated, since loading can happen after one or
        // more polling delays.
        if (shareViewUrl.length() > 0) {
            webView.loadUrl(shareViewUrl);
        }
    }

    public String getUserID() {
        Context context = getContext();
        // A null result makes initializeAndStartShareView stop.
        if (context == null) {
            return null;
        }
        return ILTOpenId.getInstance().idToken_sub;
    }

    public int getProfileId() {
        UserProfile userProfile = ILTApplication.selectedUserProfile;
        // A missing profile gives 0, which also stops initialization.
        if (userProfile == null) {
            return 0;
        }
        return userProfile.profileId;
    }

    private void initializeAndStartShareView() {

        // Stops early when ILTApplication.shouldPreventDoubleCall() reports true, so a repeated
        // page-finish may not inject a second time.
        if (ILTApplication.shouldPreventDoubleCall()) {
            return;
        }

        String accessToken = ILTOpenId.getInstance().getAccessToken();
        if (accessToken == null) {
            debug_log("initializeAndStartShareView:invalid access token");
            return;
        }

        String userId = getUserID();
        if (userId == null) {
            debug_log("initializeAndStartShareView:invalid userId");
            return;
        }

        int profileId = getProfileId();
        if (profileId == 0) {
            debug_log("initializeAndStartShareView:invalid profileId");
            return;
        }

        // the following code will convert the selected id(s) to a string usable in the javascript
        String jsonBookIds = "null";
        if (bookId > 0) {
            jsonBookIds = String.format(Locale.US, "[\"%d\"]", bookId);
        } else if (bookList != null) {
            StringBuilder sb = new StringBuilder();
            for (Book book : bookList) {

                if (sb.length() == 0) {
                    sb.append("[");
                } else {
                    sb.append(",");
                }

                sb.append("\"");
                sb.append(book.bookId);
                sb.append("\"");
            }
            // An empty bookList leaves the builder empty, so this adds "[" before the closing "]"
            // to give [].
            if (sb.length() == 0) {
                sb.append("[");
            }
            sb.append("]");
            jsonBookIds = sb.toString();
        }

        String jsonShelfId = "null";
        if (shelfId > 0) {
            // For example, shelfId 7 gives "7" with quotes, and 0 or less sends null.
            jsonShelfId = String.format(Locale.US, "\"%d\"", shelfId);
        }

        // The token, user id and profile id go into single-quoted JavaScript strings, while the id
        // arrays and shelf value are put in as raw literals. Locale.US keeps the digits ASCII.
        String injectIdentityJS = String.format(Locale.US, "window.initializeAndStartShareView('%s', '%s', '%d', %s, %s);", accessToken, userId, profileId, jsonBookIds, jsonShelfId);
        debug_log("initializeAndStartShareView:starting share view");
        webView.evaluateJavascript(injectIdentityJS, null);
        // These global functions let the page finish through the bridge. Both done and cancel end
        // in dismiss().
        webView.evaluateJavascript("window.appNativeBridge_Done = function() {" +
                "  AndroidShareView.donePressed();" +
                "};window.appNativeBridge_Cancel = function() {" +
                "  AndroidShareView.cancelPressed();" +
                "};", null);
    }

    public class ShareViewJavascriptInterface {
        Context context;

        ShareViewJavascriptInterface(Context context) {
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

    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a dialog, for example when the fragment is embedded, the window is not changed.
        if (getDialog() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        WindowManager.LayoutParams params = window.getAttributes();
        // Dims whatever is behind the full-screen window to 35 percent.
        float dimAmount = 0.35f;
        params.dimAmount = dimAmount;
        window.setAttributes(params);
    }

    public boolean hasInternetConnection() {
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    private void presentMessageBox(String aTitle, String aMessage, MessageBoxFragment.Callback aCallback) {
        MessageBoxFragment messageBoxFragment = new MessageBoxFragment();
        messageBoxFragment.title = aTitle;
        messageBoxFragment.message = aMessage;
        messageBoxFragment.setCallback(aCallback);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        messageBoxFragment.show(ft, MessageBoxFragment.TAG);
    }

    /**
     * Returns true when it has started an authorization flow, so the caller waits and checks
     * again. Returns false when no refresh is needed or no activity is attached.
     */
    private boolean refreshAuthenticationIfNeeded() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        ILTOpenId ilt = ILTOpenId.getInstance();
        if (ilt.shouldRefreshAuthentication()) {
            ilt.authorize(activity);
            return true;
        }
        return false;
    }

    public final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Clicks that come too quickly after an earlier one are dropped by the
            // application-wide guard.
            if (ILTApplication.shouldPreventDoubleClick()) {
                return;
            }

            int viewID = v.getId();
            // Only the cancel area closes the dialog, and clicks on any other wired button are
            // just logged with their id.
            if (viewID == R.id.cancel_area_button) {
                dismiss();
            } else {
                debug_log("onClick:unhandled button " + Integer.toString(viewID));
            }
        }
    };

    private void debug_log(String aMessage) {
        // The log tag is the runtime class's simple name.
        Log.d(getClass().getSimpleName(), aMessage);
    }
}
