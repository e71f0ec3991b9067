/*
 * Base FrameLayout for menu views that passes show, dismiss and presence checks to a
 * MenuViewPresenter each instance owns, and records the Activity it was shown in. These
 * constructors set neither context nor layoutInflater, so subclasses assign them.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WDMenuViewBase extends FrameLayout {

	protected Context context = null;
	protected LayoutInflater layoutInflater;
	protected Activity parentActivity = null;
	/**
	 * Created per view, so every menu instance keeps its own presentation state.
	 */
	protected MenuViewPresenter menuController = new MenuViewPresenter();
	
	public WDMenuViewBase(Context context) {
		super(context);
	}

	public WDMenuViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WDMenuViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Activity getParentActivity() {
		return parentActivity;
	}
	
	public void show(Activity parent, boolean animated) {
		parentActivity = parent;
		// Passes no animation listener; the three-argument overload does the work and sets
		// parentActivity again.
		show(parent, animated, null);
	}
	
	public void show(Activity parent, boolean animated, MenuViewPresenter.MenuViewAnimationListener listener) {
		parentActivity = parent;
		menuController.showMenuView(parent, WDMenuViewBase.this, animated, listener);
	}
	
	public void dissMiss(boolean animated) {
		dissMiss(animated, null);
	}
	
	public void dissMiss(boolean animated, MenuViewPresenter.MenuViewAnimationListener listener) {
		menuController.dissMiss(animated, listener);
	}
	
	public boolean isMenuViewPresented() {
		return menuController.isMenuViewPresented();
	}
	
	public int getMenuTotalHeightInPixels() {
		// Returns 0 at this level; the base has no height of its own.
		return 0;
	}
}
