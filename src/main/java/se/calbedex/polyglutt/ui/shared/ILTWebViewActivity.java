/*
 * Shows one page, named by the launching intent's "url" extra, in a full-screen WebView with a
 * close button. A custom WebViewClient keeps "polyglutt" scheme links out of the view, passes URLs
 * whose path ends in a pdf extension to another app, and turns a failed main-frame load into an
 * error dialog. Connectivity is checked through ILTOpenId before loading. Without a connection,
 * the same dialog is shown and nothing loads. In either error case, pressing OK in the dialog
 * finishes the activity.
 */
package se.calbedex.polyglutt.ui.shared;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import org.apache.commons.io.FilenameUtils;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.utils.Theme;

public class ILTWebViewActivity extends AppCompatActivity
{
    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The context is passed through ILTApplication.updateConfigurationContext before the
        // activity uses it, so later resource lookups go through the returned context.
        super.attachBaseContext(ILTApplication.updateConfigurationContext(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate so that it applies to the window and to the
        // views inflated below.
        setTheme(Theme.getFullscreenTheme());
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate because it reads the activity's current resource
        // configuration.
        ILTApplication.adjustFontScale(this.getBaseContext(), this.getResources().getConfiguration());

        // The launching intent must carry extras, because getExtras returns null otherwise. A
        // missing "url" key gives a null url, and the load step below is then skipped.
        Bundle extras = this.getIntent().getExtras();
        String url = extras.getString("url");

        setContentView(R.layout.activity_webview);

        // hide the top status bar
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Button closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        WebView webview = findViewById(R.id.webview);
        // With the immersive sticky flags, the status and navigation bars stay hidden, and a swipe
        // shows them only briefly.
        webview.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                |
                View.SYSTEM_UI_FLAG_FULLSCREEN
                |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |
                View.SYSTEM_UI_FLAG_LOW_PROFILE
        );

        // enable javascript and file/content access:
        webview.getSettings().setJavaScriptEnabled(true);
        // Pages loaded from file URLs may not read other files or other origins, but the WebView
        // itself may still open file and content URLs.
        webview.getSettings().setAllowFileAccessFromFileURLs(false);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAllowContentAccess(true);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                debug_log("ILTWebViewActivity:shouldOverrideUrlLoading:" + request.getUrl());
                // Do not load polyglutt: URLs into the WebView
                if (request.getUrl().getScheme().equals("polyglutt"))
                {
                    return true;
                }
                // Do not load pdf:s into the webview, delegate such URLs to the OS
                String extension = FilenameUtils.getExtension(request.getUrl().toString());
                if (extension != null && extension.equalsIgnoreCase("pdf"))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    startActivity(intent);
                    return true;
                }
                // Returning false lets the WebView load the URL itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // WebView reports this for subresources too; only a failed main page hides the
                // page and ends the activity once the message is confirmed.
                debug_log("ILTWebViewActivity:onReceivedError:" + error.toString());
                if (!request.isForMainFrame()) return;
                // Hide the page and show an error message
                view.setVisibility(View.INVISIBLE);
                presentNoInternetErrorMessageThenFinish();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP error statuses are only logged, and the page stays visible.
                debug_log("ILTWebViewActivity:onReceivedHttpError");
            }
        });

        if (!this.hasInternetConnection())
        {
            presentNoInternetErrorMessageThenFinish();
        }
        else
        if (url != null && url.length() > 12)
        {
            debug_log("ILTWebViewActivity:loading:" + url);
            webview.loadUrl(url);
        }
    }

    private void presentNoInternetErrorMessageThenFinish()
    {
        // The dialog's OK callback is the only path that finishes the activity here.
        presentMessageBox(
                getString(R.string.message_error_occurred),
                getString(R.string.message_no_internet_connection),
                new MessageBoxFragment.Callback() {
                    @Override
                    public void okPressed(MessageBoxFragment messageBoxFragment) {
                        finish();
                    }
                });
    }

    /**
     * This delegates to the ILTOpenId singleton.
     */
    public boolean hasInternetConnection()
    {
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    /**
     * This delegates to the ILTOpenId singleton.
     */
    public boolean hasValidAccessToken()
    {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    private void presentMessageBox(String title, String message, MessageBoxFragment.Callback callback)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MessageBoxFragment messageBoxFragment = new MessageBoxFragment();
        messageBoxFragment.title = title;
        messageBoxFragment.message = message;
        messageBoxFragment.setCallback(callback);

        // show(transaction, tag) adds the fragment and commits the transaction itself, so no
        // separate commit is needed.
        messageBoxFragment.show(transaction, MessageBoxFragment.TAG);
    }

    private void debug_log(String msg)
    {
        // The log tag is the runtime class's simple name.
        Log.d(this.getClass().getSimpleName(), msg);
    }
}
