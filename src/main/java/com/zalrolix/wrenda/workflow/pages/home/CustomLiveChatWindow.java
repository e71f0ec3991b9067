/*
 * Subclasses the library's ChatWindowView with its code and layout-inflation constructors only,
 * adding no behaviour of its own.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.util.AttributeSet;

import com.livechatinc.inappchat.ChatWindowView;

/**
 * The embedded live chat window of FeedbackLiveChatActivity.
 */
public class CustomLiveChatWindow extends ChatWindowView {

    public CustomLiveChatWindow(Context context) {
        super(context);
    }

    public CustomLiveChatWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
