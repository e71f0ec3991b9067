/*
 * A RelativeLayout that reports each size change to at most one observer. The observer is called
 * before the base class handles the change.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SelectPhotoRootView extends RelativeLayout {

	private RootSizeChangedObserver mSizeChangedObserver;

	public SelectPhotoRootView(Context context) {
		super(context);
	}

	public SelectPhotoRootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		if (mSizeChangedObserver != null){
			mSizeChangedObserver.onSizeChanged( w,  h,  oldw,  oldh);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Setting a new observer replaces the old one, and passing null stops the notifications.
	 */
	public void setSizeChangedObserver(RootSizeChangedObserver b) {
		mSizeChangedObserver = b;
	}
	public interface RootSizeChangedObserver {
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}

}
