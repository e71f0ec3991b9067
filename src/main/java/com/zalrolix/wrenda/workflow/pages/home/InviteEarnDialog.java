/*
 * Shows a static invite-and-earn web page in a transparent WebView, keeping the content layout
 * invisible until the page finishes loading. Link taps are swallowed, and which page loads depends
 * on the invite_earn variation and on the region.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.TLSCompatibleWebViewClient;

@SuppressLint("NewApi")
public class InviteEarnDialog extends Dialog {
    private LinearLayout contentLayout;
    private WebView webView;

    public InviteEarnDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_webview);
        CountryManager.sharedManager().RetainCurrentAppLanguage();
        contentLayout = (LinearLayout) findViewById(R.id.fragment_webview_layout);
        // Stays hidden until onPageFinished makes it visible, so a partly loaded page is not
        // shown.
        contentLayout.setVisibility(View.INVISIBLE);
        webView = (WebView) findViewById(R.id.fragment_webview_web);
        webView.setBackgroundColor(Color.TRANSPARENT);//设置背景
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//关闭WEBVIEW硬件加速
        }
        webView.setWebViewClient(new TLSCompatibleWebViewClient() {  
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
                // Returning true stops the WebView from following any link, so the dialog stays on
                // its first page.
                return true;  
            }   
            @Override
        	public void onPageFinished(WebView view, String url){
            	contentLayout.setVisibility(View.VISIBLE);
        	}
        });

        // Baseline users and every region other than US and UK get invite_earn_info; only
        // non-baseline US or UK users get the other page.
        if(Account.isVariationBaseline("invite_earn") || (!RegionHelper.isUS() && !RegionHelper.isUK())) {
            webView.loadUrl(Preference.urlForStaticPage("invite_earn_info.php"));
        } else {
            webView.loadUrl(Preference.urlForStaticPage("invite_earn_info_free_8_10.php"));
        }
    }
}
