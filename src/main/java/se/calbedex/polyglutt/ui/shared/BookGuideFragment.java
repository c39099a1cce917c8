/*
 * Shows a web page of book guidance in a full-screen dialog and turns some of its links into app
 * actions. Each link first goes through checkForAndStartDeeplinkingIfSet, which handles links on
 * the selected service's hosts or its redirect scheme: it resolves a book id, then either shows
 * that book's info dialog or opens the reader. PDF links go to an outside viewer, and all other
 * links load in the WebView. A missing connection or a failed page load shows a message box whose
 * OK closes all dialogs through the host activity. The static url set by getInstance is loaded the
 * first time the view is created; after that, webViewBundle, saved in onPause, restores the page
 * instead, and clearInstance resets both.
 */
package se.calbedex.polyglutt.ui.shared;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.hashids.Hashids;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.services.ILTService;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;

public class BookGuideFragment extends DialogFragment {
    public static String TAG = "BookGuideFragment";

    // WEBVIEW
    private WebView webView;
    /**
     * Saved WebView state. When it is non-null, onViewCreated restores it and ignores url; onPause
     * sets it and only clearInstance clears it.
     */
    private Bundle webViewBundle;

    // SINGLETON
    private static String url;
    /**
     * The app shows one eager instance; the fragment manager makes its own when it restores the
     * dialog. Every getInstance call overwrites the static url, so the last caller's URL is the
     * one used.
     */
    private final static BookGuideFragment instance = new BookGuideFragment();
    public BookGuideFragment() {}
    public static BookGuideFragment getInstance(String urlString) {
        url = urlString;
        return instance;
    }
    /**
     * Clears url and the saved page, so the next view creation neither restores an old page nor
     * loads a stale URL; without clearing webViewBundle, a later getInstance(newUrl) would still
     * show the previous page.
     */
    public static BookGuideFragment clearInstance() {
        url = null;
        if (instance != null) {
            instance.webViewBundle = null;
        }
        return instance;
    }
    protected BookGuideFragment readResolve() {
        if (instance != null) { throw new RuntimeException("BookGuideFragment: cannot be created through serialization"); }
        return instance;
    }

    /**
     *  LIFE CYCLE
     **/
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        View mainView = inflater.inflate(R.layout.fragment_book_guide, container, false);
        return mainView;
    }

    @Override
    public void onViewCreated(View mainView, Bundle savedInstanceState) {
        super.onViewCreated(mainView, savedInstanceState);

        Button cancelButton = (Button) mainView.findViewById(R.id.cancel_area_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialogs through the host activity; outside BookShelfActivity nothing
                // happens.
                dismissAllDialogFragments();
            }
        });

        webView = (WebView) mainView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        // File URLs may not read other file URLs or other origins, while file and content loads
        // themselves stay allowed below.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // APP URLS
                debug_log("ILTWebViewActivity:shouldOverrideUrlLoading:"+request.getUrl());
                // App links are checked first, and returning true keeps the WebView from loading
                // the link, even when the app action later does nothing.
                if (checkForAndStartDeeplinkingIfSet(request.getUrl())) {
                    return true;
                }
                String extension = FilenameUtils.getExtension(request.getUrl().toString());
                if (extension != null) {
                    if (extension.equalsIgnoreCase("pdf")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,request.getUrl());
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            debug_log("BookGuideFragment:noPdfViewer:"+e.toString());
                        }
                        // True even when no viewer is found, so the WebView never tries to show
                        // the PDF itself.
                        return true;
                    }
                }
                // False lets the WebView load the link itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                debug_log("BookGuideFragment:onReceivedError:"+error.toString());
                // Failed subresources are only logged; only a failed page load hides the WebView
                // and shows the message.
                if (!request.isForMainFrame()) { return; }
                view.setVisibility(View.INVISIBLE);
                // SHOW MESSAGE: an error occurred
                presentNoInternetErrorMessageThenFinish();
            }

            // only for debug
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                debug_log("BookGuideFragment:onReceivedHttpError");
            }
        });

        // CHECK FOR INTERNET CONNECTIVITY
        if (!hasInternetConnection()) {
            // Returns before any load or restore, so any saved state stays in webViewBundle for a
            // later view.
            presentNoInternetErrorMessageThenFinish();
            return;
        }
        // Saved state takes precedence over url; url is loaded only when it is set and longer than
        // 12 characters, otherwise the WebView stays empty.
        if (webViewBundle == null) {
            if (url != null && url.length() > 12) {
                debug_log("BookGuideFragment:loading:"+url);
                webView.loadUrl(url);
            }
        }
        else {
            webView.restoreState(webViewBundle);
        }

    }

    /**
     * DEEPLINKING
     **/
    private ArrayList<String> csvStringToArrayList(String csv) {
        // Splits on commas with no trimming. Null gives an empty list, and split drops trailing
        // empty parts, so "a,b," gives [a, b].
        ArrayList<String> list = new ArrayList<>();
        if (csv == null) { return list; }
        list.addAll(Arrays.asList(csv.split(",")));
        return list;
    }
    private boolean checkForAndStartDeeplinkingIfSet(Uri uri) {
        // Runs for every link, including those rejected below.
        ILTApplication.clearDeeplinkingSettings();
        if (uri == null) {
            return false;
        }
        //are we logged into a service?
        if (ILTApplication.selectedService == null) {
            // if not cancel
            return false;
        }
        ILTService service = ILTApplication.selectedService;

        // handle different formats
        String openingPathSegment = "";
        boolean isIPLApp = false;
        if (uri.getScheme().startsWith("http")) {
            Uri endpointURL = Uri.parse(service.endpoint);
            if (endpointURL == null) {
                return false;
            }
            isIPLApp = uri.getHost().equals(endpointURL.getHost());
            if (!isIPLApp && service.alternativeEndpoint.length() > 0) {
                Uri altEndpointURL = Uri.parse(service.alternativeEndpoint);
                isIPLApp = uri.getHost().equals(altEndpointURL.getHost());
            }
            openingPathSegment = uri.getLastPathSegment();
        }
        else if (service.openIdRedirectUrl.startsWith(uri.getScheme())) {
            isIPLApp = true;
            openingPathSegment = uri.getHost();
        }

        if (!isIPLApp) { return false; } // we are not in an ipl app

        int bookID = 0;
        // A missing or non-numeric id leaves bookID at 0.
        try { bookID = Integer.parseInt(uri.getQueryParameter("id")); } catch (Exception e) {}
        String paramID = uri.getQueryParameter("id");
        String paramPolyglot = uri.getQueryParameter("pl");
        String paramHashID = uri.getQueryParameter("hash");
        String paramSubscription = uri.getQueryParameter("sub");
        // A hash replaces any plain id: it is decoded with the service's salt and its first value
        // becomes the book id, and a hash that decodes to nothing rejects the link.
        if (paramHashID != null && !paramHashID.isEmpty()) {
            Hashids hashids = new Hashids(ILTApplication.selectedService.hashidSalt);
            long[] ids =  hashids.decode(paramHashID);
            if (ids.length == 0) {
                return false;
            }
            bookID = (int)ids[0];
        }

        // With no usable id the link is not claimed, and the WebView loads it as a normal page.
        if (bookID == 0) { return false; } // we dont have a id or hash

        // With a sub parameter the link works only when a subscription is selected and its type
        // equals that value exactly.
        if (paramSubscription != null && (paramSubscription.length() > 0)) {
            // must have selected subscription to proceed
            if (ILTApplication.selectedSubscription == null) {
                return false;
            }
            // must have subscription match
            if (!ILTApplication.selectedSubscription.subscriptionType.equals(paramSubscription)) {
                return false;
            }
        }

        final ArrayList<String> preferredLanguagesList = csvStringToArrayList(paramPolyglot);

        // showbook fetches the book asynchronously and returns true at once; when the result
        // arrives, the info dialog is shown only if the fragment is still attached.
        if (openingPathSegment.equals("showbook")) {
            // get the book and show in dialog
            ILTAPI.getInstance().getBookWithId(ILTApplication.selectedSubscription, bookID, new ILTAPI.Callback() {
                @Override
                public void objectValue(Object bookObject) {
                    if (getContext() == null) { return; }
                    final BookMetaData resultBook = (BookMetaData) bookObject;
                    if (resultBook == null) { return; }
                    BookInfoFragment bookInfoFragment = BookInfoFragment.newInstance(resultBook, preferredLanguagesList);
                    // show
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    bookInfoFragment.show(transaction, BookGuideFragment.TAG);
                }
            });
            return true;
        }
        else if (openingPathSegment.equals("openbook")) {
            // openbook uses the id-only lookup and its direct result. The link is consumed even
            // when the book is unknown or not fully available, and in those cases nothing is
            // shown.
            BookMetaData resultBook = ILTAPI.getInstance().getBookWithId(bookID);

            // check book
            if (resultBook == null) {
                return true;
            }

            // check if we have license or if it is available to read
            boolean fullAvailability = resultBook.availabilityIsFull();
            if (!fullAvailability) {
                return true;
            }

            // The languages from the pl parameter are passed to the reader.
            ILTApplication.startReaderActivity(getActivity(), bookID,null,preferredLanguagesList,false);
            return true;
        }
        // Other actions on the app's hosts are not claimed and load in the WebView.
        return false;
    }

    private void presentNoInternetErrorMessageThenFinish() {
        // Dismissal waits for OK, so the message box is shown over this dialog first.
        presentMessageBox(getString(R.string.message_error_occurred), getString(R.string.message_no_internet_connection), new MessageBoxFragment.Callback() {
            @Override
            public void okPressed(MessageBoxFragment messageBoxFragment) {
                dismissAllDialogFragments();
            }
        });
    }

    private void dismissAllDialogFragments() {
        FragmentActivity activity = getActivity();
        // Only BookShelfActivity can close the dialogs; in any other host this does nothing and
        // the dialog stays open.
        if (!(activity instanceof BookShelfActivity)) { return; }
        ((BookShelfActivity)activity).dismissAllDialogFragments();
    }

    private void presentMessageBox(String title, String message, MessageBoxFragment.Callback callback) {
        MessageBoxFragment messageBox = new MessageBoxFragment();
        messageBox.title = title;
        messageBox.message = message;
        messageBox.setCallback(callback);
        // The box is added through the activity's fragment manager, not this fragment's child
        // manager.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        messageBox.show(transaction, MessageBoxFragment.TAG);
    }

    public boolean hasInternetConnection() { return ILTOpenId.getInstance().hasInternetConnection(); }
    public boolean hasValidAccessToken() { return ILTOpenId.getInstance().hasValidAccessToken(); }

    /**
     *  LIFE CYCLE
     **/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setUserInteractionEnabled(boolean bool) {
        if (bool) { getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); }
        else { getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // No dimming behind the dialog.
            params.dimAmount = 0;
            window.setAttributes(params);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // save current webView state
        webViewBundle = new Bundle();
        webView.saveState(webViewBundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference; onPause has already saved the page, since pause always comes
        // before the view is destroyed.
        webView = null;
    }

    /**
     *  HELPERS
     **/
    protected void debug_log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

}
