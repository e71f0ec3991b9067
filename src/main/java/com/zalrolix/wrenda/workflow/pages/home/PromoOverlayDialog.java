/*
 * Shows a promotional web page in a dialog sized to a fixed 280 by 390 aspect ratio. Subclasses
 * supply the URL and may override the deep-link, Instagram-login and close hooks. onCreate finds
 * the views, sizes them through adjustLayoutSize and applyLayoutSize, and configures a transparent
 * WebView. It then routes every link the page opens. App-scheme links go to onDeepLink,
 * social-book jumps start photo selection, the exit URL and login jumps dismiss the dialog, and
 * other URLs go to an external viewer. One known promo address is replaced with a bundled asset
 * page.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.TLSCompatibleWebViewClient;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

@SuppressLint("NewApi")
public abstract class PromoOverlayDialog extends Dialog {

    private ViewGroup contentLayout;
    private ImageView closeButton;
    private WebView webView;

    private Context context;

    private boolean clickToDismiss;

    /**
     * Called once, at the end of onCreate; a null or empty result is passed straight to loadUrl.
     */
    protected abstract String getUrl();

    /**
     * Receives the full link URL; the dialog is dismissed right after this returns.
     */
    protected void onDeepLink(String url) {

    }

    protected void onShowInstagramLogin() {

    }

    protected void onCloseClicked() {
    }

    /**
     * The stored context is used to start activities, and the social-book branch casts it to
     * FragmentActivity, so it must be one for that path.
     */
    public PromoOverlayDialog(Context context, int theme) {
        super(context, theme);

        this.context = context;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_promo_overlay);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float dpWidth	= (float)dm.widthPixels / dm.density;
        float dpHeight	= (float)dm.heightPixels/ dm.density;

        contentLayout = (ViewGroup) findViewById(R.id.content_layout);
        webView = (WebView) findViewById(R.id.fragment_webview_web);
        closeButton	= (ImageView) findViewById(R.id.image_close);

        // Runs after the views are found, since applyLayoutSize reads and rewrites their layout
        // params.
        adjustLayoutSize();

        webView.getSettings().setJavaScriptEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);}
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebViewClient(new TLSCompatibleWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The social_book prefix is excluded here so those links fall through to the next
                // branch, which handles them without dismissing.
                if ((url.startsWith("wrenda://") && !url.startsWith("wrenda://open?jump=social_book")) || url.startsWith("wrendaapp://") || url.startsWith("wrendaapp://")) {
                    onDeepLink(url);
                    dismiss();
                } else if (url.startsWith("wrenda://open?jump=social_book")) {
                    if (context != null) {
                        if (url.contains("instagram")) {
                            HomeFragment.startSelectPhotoForSocialBook((FragmentActivity) context, Source.Instagram);
                        } else {
                            HomeFragment.startSelectPhotoForSocialBook((FragmentActivity) context, Source.Facebook);
                        }
                    }
                } else if (url.endsWith("jump=login_instagram")) {
                    onShowInstagramLogin();
                    dismiss();
                } else if (url.equalsIgnoreCase("exampleapp://exit")) {
                    dismiss();
                } else {
                    if (context != null) {
                        // Links carrying auto_redirect=1 are neither loaded nor opened, because
                        // the method still returns true.
                        if (!url.contains("auto_redirect=1")) {
                            try {
                                Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW);
                                webBrowserIntent.setData(Uri.parse(url));
                                // If no app can handle the URL, startActivity throws; the
                                // exception is printed and the dialog stays open.
                                context.startActivity(webBrowserIntent);
                                dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        AppLogger.e(PromoOverlayDialog.class.getSimpleName(), "shouldOverrideUrlLoading--->mContext!");
                    }
                }

                // Always true, so the WebView itself never navigates away from the promo page.
                return true;
            }

        });

        // The listener returns false, so the touch that dismisses the dialog is still delivered to
        // the WebView.
        if (clickToDismiss) {
            webView.setOnTouchListener(new View.OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismiss();
                    return false;
                }
            });
        }
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCloseClicked();
                PromoOverlayDialog.this.dismiss();
            }
        });

        String urlToLoad = getUrl();
        // Any URL that starts, ignoring case, with this promo address is replaced by the bundled
        // asset page; every other value, including empty, is loaded as given.
        if (TextUtils.isEmpty(urlToLoad) || !urlToLoad
                .toLowerCase()
                .startsWith("http://www.promos.example/promos/APP/5NEWSHIPV2.html".toLowerCase())) {
            webView.loadUrl(urlToLoad);
        } else {
            webView.loadUrl("file:///android_asset/localpo.htm");
        }
    }

    /**
     * Fits a 280:390 box into the screen. For a 1080x1920 screen at density 3, the ratio 1.78 is
     * above 1.39, so the width is fixed at 1080-44*3=948 and the height at 390*948/280≈1320. The
     * frame adds 72 each way, giving 1020x1392.
     */
    public void adjustLayoutSize() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Despite the dp names, these hold raw pixel counts, which is why the spacing constants
        // are multiplied by density below.
        float dpWidth	= dm.widthPixels; // screen resolution
        float dpHeight	= dm.heightPixels; // screen resolution

        float contentWidth, contentHeight;

        if (dpHeight / dpWidth > PromoOverlayDialog.HEIGHT / PromoOverlayDialog.WIDTH) {
            // Set Width.
            contentWidth = dpWidth - (PromoOverlayDialog.SIDE_SPACING * 2) * dm.density;
            contentHeight = PromoOverlayDialog.HEIGHT * contentWidth / PromoOverlayDialog.WIDTH;

        } else {
            // Set Height.
            contentHeight = dpHeight - (PromoOverlayDialog.UP_DOWN_SPACING * 2) * dm.density;
            contentWidth = PromoOverlayDialog.WIDTH * contentHeight / PromoOverlayDialog.HEIGHT;
        }

        applyLayoutSize(
            (int)(contentWidth + PromoOverlayDialog.BOARDER * 2 * dm.density),
            (int)(contentHeight + PromoOverlayDialog.BOARDER * 2 * dm.density),
            (int)contentWidth, (int)contentHeight);
    }

    /**
     * The outer layout gets the border-inclusive size, while the WebView and its parent get the
     * inner size, leaving the border visible around the page.
     */
    private void applyLayoutSize(int width, int height, int webWidth, int webHeight) {
        ViewGroup.LayoutParams params;
        params = contentLayout.getLayoutParams();
        params.width  = width;
        params.height = height;
        contentLayout.setLayoutParams(params);

        ViewGroup scroll = (ViewGroup) webView.getParent();
        if (scroll != null) {
            params = scroll.getLayoutParams();
            params.width  = webWidth;
            params.height = webHeight;
            scroll.setLayoutParams(params);
        }

        params = webView.getLayoutParams();
        params.width  = webWidth;
        params.height = webHeight;
        webView.setLayoutParams(params);
    }


    /**
     * Dimensions are in dp; only the WIDTH to HEIGHT ratio and the density-scaled insets enter the
     * pixel math.
     */
    private static final float WIDTH = 280, HEIGHT = 390; // content size
    private static final float BOARDER = 12, SIDE_SPACING = 22, UP_DOWN_SPACING= 39.5f; // insets of X and Y to screen

}
