package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view of the photo picker whose host is told about scroll positions through
 * IMyImageViewDelegate.
 */
public class MyImageView extends AppCompatImageView {

    public interface IMyImageViewDelegate {
        /**
         * Whether the image view may be used at all.
         */
        boolean EnableImageView();

        void IMyImageViewScrollPosition(int position);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
