/*
 * Shows one URL in a WebView, with a progress bar until the first page finishes loading. onCreate
 * reads the URL and the menu flag from the arguments before onCreateView builds the view and loads
 * the page. A chrome client swaps full-screen custom views, such as video, into a separate
 * container, and checkGoback lets a back press leave that mode. The web client keeps "authorize"
 * links in place and handles privacy jumps either in place or through the navigator. Any other
 * link goes to an external viewer.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.tools.TLSCompatibleWebViewClient;

public class WebViewFragment extends BaseFragment {

    /**
     * These public fields are set by whoever creates the fragment and are not stored in the
     * arguments bundle.
     */
    public Context context;
    public PrivacyNavigationListener navigator;
    public int pageIndex;
    WebView webView;
    private String webUrl;
    private boolean hasOwnMenu;
    private ProgressBar progressBar;
    private FrameLayout videoContainer;
    private CustomViewChromeClient wvccClient;

    public static WebViewFragment newInstacne(Context context, int backgroundResourceID, String webData) {
        // Defaults to the fragment having its own options menu.
        return newInstacne(context, backgroundResourceID, webData, true);
    }

    public static WebViewFragment newInstacne(Context context, int backgroundResourceID, String webData, boolean hasOwnMenu) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("BackgroundResourceID", backgroundResourceID);
        bundle.putString("WebData", webData);
        bundle.putBoolean("HasOwnMenu", hasOwnMenu);
        fragment.setArguments(bundle);
        fragment.context = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webview, container, false);
        this.progressBar = (ProgressBar) v.findViewById(R.id.fragemnt_webivew_indicator);
        // The page stays hidden behind the progress bar until onPageFinished swaps their
        // visibility.
        progressBar.setVisibility(View.VISIBLE);
        webView = (WebView) v.findViewById(R.id.fragment_webview_web);
        webView.setVisibility(View.GONE);
        videoContainer = (FrameLayout) v.findViewById(R.id.video_view);

        // hasOwnMenu was filled in onCreate, which runs before onCreateView.
        setHasOptionsMenu(hasOwnMenu);

        if (webView != null) {
            webView.setWebViewClient(new InternalJumpWebViewClient());
            wvccClient = new CustomViewChromeClient();
            webView.setWebChromeClient(wvccClient);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            webView.getSettings().setJavaScriptEnabled(true);
            // webUrl is null if the fragment had no arguments.
            webView.loadUrl(webUrl);

        }

        return v;
    }

    private class CustomViewChromeClient extends WebChromeClient {
        private CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            customViewCallback = callback;
            videoContainer.removeAllViews();
            videoContainer.addView(view);
            videoContainer.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Clearing the callback here is why checkGoback reads it before calling this method.
            customViewCallback = null;
            videoContainer.removeAllViews();
            videoContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    private class InternalJumpWebViewClient extends TLSCompatibleWebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links starting with "authorize" load inside this WebView.
            if (url.startsWith("authorize")) {
                return false;
            }
            if (url.contains("mobile_client_internal_jump=privacy")) {
                // Without a navigator, as when shown on its own, the privacy page loads in place
                // and the title changes; the catch covers a detached fragment, where getActivity()
                // is null.
                if (WebViewFragment.this.navigator == null) {
                    try {
                        webUrl = url;
                        getActivity().setTitle(RegionHelper.getString(R.string.TXT_TAB_PRIVACY));
                    } catch (Exception e) {

                    }
                    return false;
                } else {
                    // Inside the pager, the host switches to its privacy page and this page stays
                    // put, because the method returns true.
                    WebViewFragment.this.navigator.NavigateToPrivacy(WebViewFragment.this.pageIndex);
                }
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // A detached fragment has no activity, so the link is dropped.
                FragmentActivity a = WebViewFragment.this.getActivity();
                if (a != null) {
                    a.startActivity(i);
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs for every finished load, not only the first, so later pages also make the
            // WebView visible.
            WebViewFragment.this.progressBar.setVisibility(View.INVISIBLE);
            WebViewFragment.this.webView.setVisibility(View.VISIBLE);

        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reload the page so its scripts run again.
        super.onConfigurationChanged(newConfig);
        if (this.webView != null) {
            this.webView.reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate, and onCreateView later depends on webUrl and
        // hasOwnMenu.
        Bundle data = this.getArguments();
        if (data != null) {
            webUrl = data.getString("WebData");
            hasOwnMenu = data.getBoolean("HasOwnMenu");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void release() {
    }

    /**
     * Returns true only while a custom view is showing. In that case it hides the custom view and
     * tells the WebView, and the caller should treat the back press as handled.
     */
    public boolean checkGoback() {
        // Returns false when no custom view is showing, and also when the fragment is detached
        // even if one is.
        if (this.videoContainer != null && this.videoContainer.getVisibility() == View.VISIBLE) {
            if (wvccClient != null && getActivity() != null) {
                WebChromeClient.CustomViewCallback callback = wvccClient.customViewCallback;
                wvccClient.onHideCustomView();
                if (callback != null) {
                    callback.onCustomViewHidden();
                }
                return true;
            }
        }

        return false;
    }
}
