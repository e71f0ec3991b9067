/*
 * Shows the Instagram login page in a WebView and captures the access token from the OAuth
 * redirect. onCreate binds the views and posts showInstagramLogin to run afterwards; when a token
 * is already saved there is no login URL, and the activity closes. When a finished page URL is the
 * redirect with an access_token fragment, the token is saved and registered with the server to
 * generate a book. A dialog then confirms before the activity closes, and the released flag is
 * checked at each of these callbacks.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;

import org.json.JSONObject;

public class WDInstagramLoginActivity extends FBYActivity {

    private static final String tag = "WDInstagramLoginActivity";

    private ProgressBar progressBar;
    private WebView webView;

    /**
     * Set by release(). The WebViewClient callbacks and the registration reply check it and stop
     * once the activity is released.
     */
    private boolean released = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram_login);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }
        setTitle(RegionHelper.getString(R.string.TXT_LOGIN));

        initViews();
        // Posted to this thread's handler, so the login load starts only after onCreate has
        // returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                showInstagramLogin();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void release() {
        // Dropping the WebView reference makes any later showInstagramLogin call do nothing.
        webView = null;
        released = true;
    }

    public void showInstagramLogin() {
        if (webView != null) {
            showProgress(RegionHelper.getString(R.string.TXT_LOGIN) + "...", RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
            webView.requestFocus(View.FOCUS_DOWN);
            String url = getLoginURL();
            // With a saved token getLoginURL returns null: there is nothing to log into, so the
            // page closes.
            if (url != null && url.length() > 0) {
                webView.loadUrl(url);
            } else {
                closeActivity();
            }
            webView.requestFocus(View.FOCUS_DOWN);
        }
    }

    private void closeActivity() {
        finish();
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressIndicator);
        webView = (WebView) findViewById(R.id.web);
        // JavaScript is enabled for the login page, and the WebView does not save passwords.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (released) {
                    return false;
                }
                if (url.startsWith("https://instagram.com/oauth") ||
                        url.startsWith("https://accounts.google.com") ||
                                url.startsWith("https://www.flickr.com")) {
                    // this is safe link, don't open it in browser!!!
                    hideProgress();
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (released) {
                    return;
                }
                super.onPageFinished(view, url);
                hideProgress();
                // The token is all the text after "#access_token=" to the end of the URL. For
                // example, a redirect ending in "#access_token=abc" saves "abc".
                if (url.startsWith(InstagramGalleryProvider.cRedirectURL + "#access_token=")) {
                    InstagramGalleryProvider.saveToken(url.substring((InstagramGalleryProvider.cRedirectURL + "#access_token=").length()));
                    // setTokenExpired(false) below is called right after registration is started,
                    // not inside its callback.
                    InstagramGalleryProvider.registerTokenForInstagramAndGenerateBook(new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            if (!released) {
                                showGenerationDialog();
                            }
                        }

                        @Override
                        public void onFailed(JSONObject result) {
                            // A failed registration closes the page without showing a dialog.
                            closeActivity();
                        }
                    });
                    InstagramGalleryProvider.setTokenExpired(false);
                } else if (url.startsWith(InstagramGalleryProvider.cRedirectURL)) {
                    url.indexOf("error");
                }
            }
        });

    }

    /**
     * The dialog is non-cancelable, so only OK dismisses it, and OK also closes the activity.
     */
    private void showGenerationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TXT_PREMADEBOOK_INSTAGRAM_AUTH_TITLE)
                .setMessage(R.string.TXT_PREMADEBOOK_INSTAGRAM_BOOKGENERATION)
                .setCancelable(false)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeActivity();
                    }
                });
        builder.show();
    }

    /**
     * Formats cLoginURLFormat with the app id first and the redirect URL second; it returns null
     * when a non-empty token is already stored.
     */
    public String getLoginURL() {
        String result = null;

        String accessToken = InstagramGalleryProvider.readToken();
        // already logged in
        if (accessToken == null || accessToken.length() <= 0) {

            // need to log in
            result = String.format(InstagramGalleryProvider.cLoginURLFormat, InstagramGalleryProvider.cAppID, InstagramGalleryProvider.cRedirectURL);
        }
        return result;
    }

    private void showProgress(String title, String message) {
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
            progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * GONE hides the bar and also frees its layout space.
     */
    private void hideProgress() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
            progressBar.setVisibility(View.GONE);
    }
}
