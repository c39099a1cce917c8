/*
 * Shows extra content for one book in a full-screen dialog that hosts a WebView. The caller sets
 * bookId; onViewCreated sets up the WebView with JavaScript, DOM storage and a bridge object.
 * Given a connection and a selected service with a content URL, it waits until authentication no
 * longer needs a refresh, then loads that URL with the book id as a query parameter. When a page
 * finishes, the fragment passes the access token, user id and profile id to the page's script and
 * installs Done and Cancel hooks that call the bridge, and both dismiss the dialog. A failed
 * main-frame load shows a no-internet message whose OK button dismisses.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.annotation.SuppressLint;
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
import java.util.Locale;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.UserProfile;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;

public class AdditionalBookContentFragment extends DialogFragment {
    public static String TAG = "AdditionalBookContentFragment";

    /**
     * Must be set before showing; it goes into the page URL, and a value of 0 stops the page from
     * being initialised.
     */
    public int bookId;

    private View mainView;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mainView = inflater.inflate(R.layout.fragment_additional_book_content_view, container, false);
        connectButtonsToListenerForView(mainView);

        return mainView;
    }

    /**
     * Dismissal waits until the user presses OK in the message box instead of happening right
     * away.
     */
    private void presentNoInternetErrorMessageThenFinish() {

        presentMessageBox(getString(R.string.message_error_occurred), getString(R.string.message_no_internet_connection), new MessageBoxFragment.Callback() {
            @Override
            public void okPressed(MessageBoxFragment v) {
                dismiss();
            }
        });
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = mainView.findViewById(R.id.additionalBookContentWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Exposes the bridge to page scripts under the global name
        // AndroidAdditionalBookContentView, the name the injected Done and Cancel hooks call.
        webView.addJavascriptInterface(new ShareViewJavascriptInterface(getContext()), "AndroidAdditionalBookContentView");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                debug_log("AdditionalBookContentFragment:shouldOverrideUrlLoading:" + request.getUrl());
                // Only navigations started by a user gesture leave the WebView and open in an
                // external ACTION_VIEW activity; redirects and script-driven loads stay inside it.
                if (request.hasGesture()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    startActivity(intent);
                    return true;
                }

                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                debug_log("AdditionalBookContentFragment:onReceivedError:" + error.toString());
                // The WebView reports errors for subresources here too; only a failed main page
                // hides the page and ends with the no-internet message.
                if (!request.isForMainFrame()) {
                    return;
                }
                view.setVisibility(View.INVISIBLE);
                presentNoInternetErrorMessageThenFinish();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                debug_log("AdditionalBookContentFragment:onReceivedHttpError");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs each time a page finishes loading, subject to the double-call guard inside
                // initializeAndStartShareView.
                initializeAndStartShareView();
            }
        });

        // These checks run after the client is installed but before anything loads; a missing
        // service or empty URL closes the dialog with only a log entry.
        if (!hasInternetConnection()) {
            presentNoInternetErrorMessageThenFinish();
            return;
        }

        if (ILTApplication.selectedService == null) {
            debug_log("AdditionalBookContentFragment:selectedService not set");
            dismiss();
            return;
        }

        if (ILTApplication.selectedService.additionalBookContentViewUrl == null || ILTApplication.selectedService.additionalBookContentViewUrl.length() == 0) {
            debug_log("AdditionalBookContentFragment:additionalBookContentViewUrl not set");
            dismiss();
            return;
        }

        checkAndRefreshAuthenticationIfNeeded();
    }

    /**
     * Wires only the Button and ImageButton instances among the layout's touchable views; the
     * shared listener acts on cancel_area_button and logs any other id.
     */
    private void connectButtonsToListenerForView(View view) {
        if (view == null) {
            return;
        }

        // Connect every touchable button in the layout to the click listener
        ArrayList<View> buttonList = view.getTouchables();
        for (View v : buttonList) {
            if (v instanceof Button) {
                ((Button) v).setOnClickListener(onClickListener);
            } else if (v instanceof ImageButton) {
                ((ImageButton) v).setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Checks again every second on the main looper: while ILTOpenId reports that a refresh is
     * needed, it starts authorize and checks again. The page loads once a check finds no refresh
     * needed. With no activity the check reports false, so the page loads at once.
     */
    private void checkAndRefreshAuthenticationIfNeeded() {
        boolean authneedsedRefresh = refreshAuthenticationIfNeeded();

        if (authneedsedRefresh) {
            // Check again in a second if we need to refresh (if we do)
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::checkAndRefreshAuthenticationIfNeeded, 1000);
        } else {
            loadWebView();
        }
    }

    private void loadWebView() {
        // Locale.US keeps the %d digits ASCII; e.g. a base URL X and bookId 42 give X?bookId=42.
        String fullResourceUrl = String.format(Locale.US, "%s?bookId=%d", ILTApplication.selectedService.additionalBookContentViewUrl, bookId);

        if (fullResourceUrl.length() > 0) {
            webView.loadUrl(fullResourceUrl);
        }
    }

    /**
     * Returns ILTOpenId's idToken_sub value, or null when the fragment has no context.
     */
    public String getUserID() {
        if (getContext() == null) {
            return null;
        }

        return ILTOpenId.getInstance().idToken_sub;
    }

    /**
     * Returns 0 when no profile is selected app-wide; initializeAndStartShareView treats 0 as
     * invalid.
     */
    public int getProfileId() {
        UserProfile profile = ILTApplication.selectedUserProfile;

        if (profile == null) {
            return 0;
        } else {
            return profile.profileId;
        }
    }

    /**
     * Each failed precondition logs and returns without touching the page, so a missing token,
     * user, profile or book leaves the page uninitialised.
     */
    private void initializeAndStartShareView() {
        if (ILTApplication.shouldPreventDoubleCall()) {
            return;
        }

        String accessToken = ILTOpenId.getInstance().getAccessToken();
        if (accessToken == null) {
            debug_log("initializeAndStartShareView:invalid access token");
            return;
        }

        String userID = getUserID();
        if (userID == null) {
            debug_log("initializeAndStartShareView:invalid userId");
            return;
        }

        int profileId = getProfileId();
        if (profileId == 0) {
            debug_log("initializeAndStartShareView:invalid profileId");
            return;
        }

        if (bookId == 0) {
            debug_log("initializeAndStartShareView:invalid bookId");
            return;
        }

        // All three values are passed as single-quoted string arguments, profileId included; e.g.
        // profile 7 becomes '7'.
        String initializationString = String.format(Locale.US, "window.initializeExercisesView('%s', '%s', '%d');", accessToken, userID, profileId);
        debug_log("initializeAndStartShareView:initializing exercises view");
        webView.evaluateJavascript(initializationString, null);

        // Defines global functions the page can call when finished or cancelled; each forwards to
        // a bridge method, and both bridge methods dismiss the dialog.
        String nativeBridgeString =
            "window.appNativeBridge_Done = function() {" +
                "  AndroidAdditionalBookContentView.donePressed();" +
                "};" +
            "window.appNativeBridge_Cancel = function() {" +
            "  AndroidAdditionalBookContentView.cancelPressed();" +
            "};";
        webView.evaluateJavascript(nativeBridgeString, null);
    }

    final public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ILTApplication.shouldPreventDoubleClick()) {
                return;
            }

            int id = v.getId();
            if (id == R.id.cancel_area_button) {
                dismiss();
            } else {
                debug_log("onClick:unhandled button " + Integer.toString(v.getId()));
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        if (getDialog() == null) {
            return;
        }

        // Force this dialog to fill the screen
        Window window = getDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.35f;
        window.setAttributes(params);
    }

    public boolean hasInternetConnection() {
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    private void presentMessageBox(String title, String message, MessageBoxFragment.Callback callback) {
        MessageBoxFragment messageFragment = new MessageBoxFragment();
        messageFragment.title = title;
        messageFragment.message = message;
        messageFragment.setCallback(callback);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        messageFragment.show(ft, MessageBoxFragment.TAG);
    }

    /**
     * Returns true only when an authorisation was started, which tells the caller to check again
     * later.
     */
    private boolean refreshAuthenticationIfNeeded() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        ILTOpenId clientAuth = ILTOpenId.getInstance();
        if (clientAuth.shouldRefreshAuthentication()) {
            clientAuth.authorize(activity);
            return true;
        }

        return false;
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

    private void debug_log(String s) {
        // Tags each entry with the runtime class's simple name.
        Log.d(this.getClass().getSimpleName(), s);
    }
}
