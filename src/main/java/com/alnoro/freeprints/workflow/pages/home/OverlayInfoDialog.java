/*
 * Shows a static information page in a WebView inside a dialog. onCreate sizes the container,
 * hides it until onPageFinished makes it visible, and then loads the page. A touch anywhere on the
 * page dismisses the dialog, and the page cannot navigate away.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.TLSCompatibleWebViewClient;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;

@SuppressLint("NewApi")
public class OverlayInfoDialog extends Dialog {
	
	private LinearLayout layoutContainer;
	private Context context;
	private WebView webView;
	public OverlayInfoDialog(Context context){
		
        super(context, R.style.WebViewDialog);
        this.context = context;
    }

	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.dialog_webview);
        CountryManager.sharedManager().RetainCurrentAppLanguage();
        
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        
        // 80% of the screen width, at most 320dp
        layoutContainer = ((LinearLayout) findViewById(R.id.fragment_webview_layout));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutContainer.getLayoutParams();
        // For example, a 1080-pixel-wide screen gives 864 pixels before the cap is applied.
        params.width = (int) (width * .8);
        
        if (params.width > WrendaCommonUtils.dipToPixels(320))
        	params.width = WrendaCommonUtils.dipToPixels(320);
        layoutContainer.setLayoutParams(params);
        layoutContainer.setVisibility(View.INVISIBLE);


        webView = (WebView) findViewById(R.id.fragment_webview_web);
 
        // Colour 0 is fully transparent in ARGB, so the page is drawn without a background of its
        // own.
        webView.setBackgroundColor(0);

		// setMixedContentMode exists only from API 21. ALWAYS_ALLOW lets a page served over https
		// load http resources.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebViewClient client = new TLSCompatibleWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            		// This is where the container first becomes visible, and it stays visible for
            		// the life of the dialog.
            		layoutContainer.setVisibility(View.VISIBLE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Returning true cancels every navigation the page starts, so the WebView stays on
            	// the loaded page.
            	return true;
            }
        };
        
        webView.setWebViewClient(client);
        
        webView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				OverlayInfoDialog.this.dismiss();
				// Consuming the event also keeps the WebView from scrolling or following clicks.
				return true;
			}
		});
        
        webView.loadUrl(Preference.urlForStaticPage("overlay_info.php"));
		// Lets the back key cancel the dialog as well.
		setCancelable(true);
	}
}
