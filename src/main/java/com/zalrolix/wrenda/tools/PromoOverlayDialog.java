/*
 * Shows a dialog holding a WebView that loads the URL from getUrl, sized to a 280:390 frame, and
 * routes the links tapped in it by URL. onCreate inflates the layout, sizes the views through
 * adjustLayoutSize, configures the WebView, installs the link handler and the touch and close
 * listeners, and loads the URL last. Subclasses must supply getUrl, and may override onDeepLink,
 * onCloseClicked and onShowInstagramLogin, which the handlers call before dismissing. The static
 * refresh replaces a dialog that is showing with a new one for another URL.
 */
package com.zalrolix.wrenda.tools;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

@SuppressLint("NewApi")
public abstract class PromoOverlayDialog extends Dialog{


    private Context context;
    private ImageView closeButton;
    /**
     * When true, any touch on the web view closes the dialog; the one-argument constructor sets it
     * to true.
     */
    private boolean dismissOnTouch;
    private WebView webView;
    private ViewGroup contentLayout;


    public PromoOverlayDialog(Context context) {
        this(context, true);
    }

    public PromoOverlayDialog(Context context, boolean dismissOnTouch){
        super(context, R.style.WebViewDialog);
        this.context = context;
        this.dismissOnTouch = dismissOnTouch;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_promo_overlay);

        CountryManager.sharedManager().RetainCurrentAppLanguage();
        contentLayout = (ViewGroup) findViewById(R.id.content_layout);
        webView = (WebView) findViewById(R.id.fragment_webview_web);
        closeButton = (ImageView) findViewById(R.id.image_close);

        // Sizing must come after the views are looked up, because applyLayoutSize changes the
        // layout params of contentLayout and webView.
        adjustLayoutSize();

        // Clearing the cache, including its disk files, makes each opening fetch the page anew.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Color 0 is fully transparent, so the dialog's own background shows behind the page.
        webView.setBackgroundColor(0);
        webView.setWebViewClient(new TLSCompatibleWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // App-scheme links, except the social book jump, go to onDeepLink and close the dialog.
                if ((url.startsWith("wrenda://") && !url.startsWith("wrenda://open?jump=social_book")) || url.startsWith("wrendaapp://") || url.startsWith("wrendaapp://")){
                    onDeepLink(url);
                    dismiss();
                }
                else if (url.startsWith("wrenda://open?jump=social_book")) {
                    // The context is cast to FragmentActivity, so the dialog must be built with
                    // one for social-book links; this branch leaves the dialog open.
                    if (context != null) {
                        if (url.contains("instagram")) {
                            HomeFragment.startSelectPhotoForSocialBook((FragmentActivity) context, Source.Instagram);
                        } else {
                            HomeFragment.startSelectPhotoForSocialBook((FragmentActivity) context, Source.Facebook);
                        }
                    }
                }
                else if (url.endsWith("jump=login_instagram")){
                    onShowInstagramLogin();
                    dismiss();
                }
                else if (context != null) {
                    // Only URLs carrying auto_redirect=1 are loaded inside the WebView itself.
                    if (url.contains("auto_redirect=1")) {
                        return false;
                    }

                    // Any other URL goes to an external viewer; if starting it throws, the
                    // exception is caught and the dialog stays open.
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        context.startActivity(i);
                        dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                else {
                    AppLogger.error(PromoOverlayDialog.class.getSimpleName(), "shouldOverrideUrlLoading--->mContext!");
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        if (dismissOnTouch) {
            webView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    //Hide the dialog when the invitation image is clicked.
                    dismiss();
                    // Returning false leaves the touch unconsumed, so the WebView still receives
                    // it.
                    return false;
                }
            });
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
                dismiss();
            }
        });

        // Loading comes after the client is installed, so even the first navigation passes through
        // the routing above.
        webView.loadUrl(getUrl());
    }

    /**
     * Fits a 280:390 frame to the screen. Tall screens fix the width with a 44dp margin, and
     * others fix the height with a 79dp margin. On 1080 x 1920 at density 3, the ratio of 1.78
     * exceeds 1.39, so the content is 948 wide and 1320 high; 12dp padding on each side makes the
     * outer view 1020 x 1392.
     */
    public void adjustLayoutSize(){
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        float ratio = (float)screenHeight / (float)screenWidth;

        float contentWidth;
        float contentHeight;
        if (ratio > 390f / 280f) {
            // Adjust based on width
            contentWidth = screenWidth - 44 * metrics.density;
            contentHeight = contentWidth * 390f / 280f;
        }
        else {
            // Adjust based on height
            contentHeight = screenHeight - 79 * metrics.density;
            contentWidth = contentHeight * 280f / 390f;
        }

        float viewPadding = 12 * metrics.density;
        applyLayoutSize((int)(contentWidth + 2 * viewPadding), (int)(contentHeight + 2 * viewPadding), (int)contentWidth, (int)contentHeight);
    }

    /**
     * The outer layout gets the padded size, while the WebView and its direct parent both get the
     * unpadded content size.
     */
    private void applyLayoutSize(int viewWidth, int viewHeight, int camVideoWidth, int camVideoHeight) {
        ViewGroup.LayoutParams viewParams = contentLayout.getLayoutParams();
        viewParams.width = viewWidth;
        viewParams.height = viewHeight;
        contentLayout.setLayoutParams(viewParams);

        ViewGroup videoParent = (ViewGroup)webView.getParent();
        if (videoParent != null){
            ViewGroup.LayoutParams params = videoParent.getLayoutParams();
            params.width = camVideoWidth;
            params.height = camVideoHeight;
            videoParent.setLayoutParams(params);
        }

        ViewGroup.LayoutParams videoParams = webView.getLayoutParams();
        videoParams.width = camVideoWidth;
        videoParams.height = camVideoHeight;
        webView.setLayoutParams(videoParams);
    }

    protected abstract String getUrl();
    protected void onDeepLink(String url){

    }

    protected void onCloseClicked() {

    }

    protected void onShowInstagramLogin() {

    }


    /**
     * Acts only when the given dialog is showing: it cancels that dialog and shows a new
     * cancelable one for externalUrl, with dismiss-on-touch on. Otherwise it returns null and
     * shows nothing.
     */
    public static Dialog refresh(PromoOverlayDialog mInvitationDailog, String externalUrl, Context context) {
        if (mInvitationDailog != null && mInvitationDailog.isShowing()) {
            mInvitationDailog.cancel();

            PromoOverlayDialog dialog = new PromoOverlayDialog(context) {

                @Override
                protected String getUrl() {
                    return externalUrl;
                }
            };
            dialog.setCancelable(true);
            dialog.show();

            return dialog;
        }

        return null;
    }
}
