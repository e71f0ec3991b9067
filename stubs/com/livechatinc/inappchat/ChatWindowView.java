// Stand-in for the LiveChat SDK's chat window. There is no chat service here: the window holds a web view
// (id chat_window_web_view) that shows whom the chat is for (the configuration's group, the visitor's name and
// e-mail), and showing it tells the listener it is visible.
package com.livechatinc.inappchat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.livechatinc.inappchat.models.NewMessageModel;

public class ChatWindowView extends FrameLayout {
    private ChatWindowConfiguration configuration;
    private ChatWindowEventsListener listener;
    private WebView webView;

    public interface ChatWindowEventsListener {
        void onChatWindowVisibilityChanged(boolean visible);

        void onNewMessage(NewMessageModel message, boolean windowVisible);

        void onStartFilePickerActivity(Intent intent, int requestCode);

        boolean handleUri(Uri uri);
    }

    public ChatWindowView(Context context) {
        super(context);
    }

    public ChatWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUpWindow(ChatWindowConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setUpListener(ChatWindowEventsListener listener) {
        this.listener = listener;
    }

    public void initialize() {
        if (webView != null) {
            return;
        }
        webView = new WebView(getContext());
        webView.setId(getResources().getIdentifier("chat_window_web_view", "id", getContext().getPackageName()));
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showChatWindow() {
        setVisibility(View.VISIBLE);
        webView.loadData(chatPage(), "text/html", "utf-8");
        if (listener != null) {
            listener.onChatWindowVisibilityChanged(true);
        }
    }

    private String chatPage() {
        return "<html><body><p>Live chat (group " + TextUtils.htmlEncode(String.valueOf(configuration.groupId)) + ") for "
                + TextUtils.htmlEncode(String.valueOf(configuration.visitorName)) + " &lt;"
                + TextUtils.htmlEncode(String.valueOf(configuration.visitorEmail)) + "&gt;</p></body></html>";
    }

    /**
     * The stand-in never starts a file picker, so no result is its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
