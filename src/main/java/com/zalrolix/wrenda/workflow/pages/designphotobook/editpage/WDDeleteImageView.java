/*
 * RelativeLayout that fills itself from the item_delete_image layout when built in code with the
 * one-argument constructor; the two XML constructors add no content.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalrolix.fpin.R;

public class WDDeleteImageView extends RelativeLayout {

	public WDDeleteImageView(Context context) {
		super(context);
		setupLayout(context);
	}


    public WDDeleteImageView(Context context,
                             AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WDDeleteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * Because inflate is called with attachToRoot true, it returns the parent, so v is this view
	 * itself, and these params make it wrap its content. The empty click listener makes it
	 * clickable, so it consumes taps instead of passing them to views behind it.
	 */
	private void setupLayout(Context context) {
		RelativeLayout v = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.item_delete_image, this, true);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        v.setLayoutParams(layoutParams);
        v.setOnClickListener(new OnClickListener() {

			@Override
            public void onClick(View v) {
			}
		});
	}

}
