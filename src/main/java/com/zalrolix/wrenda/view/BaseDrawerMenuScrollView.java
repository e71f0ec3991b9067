/*
 * Abstract ScrollView base for the side drawer menu. It keeps the hosting activity, the home and
 * current fragments and an inflater for subclasses, and declares the navigation operations that
 * each concrete menu must supply: showing fragments, returning home, refreshing the drawer and
 * toggling account info. Title changes go out through an optional TitleChangeListener. changeTitle
 * passes that listener either a string resolved from a resource id or null.
 */
package com.zalrolix.wrenda.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ScrollView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.account.AccountSettingsFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeBaseFragment;

public abstract class BaseDrawerMenuScrollView extends ScrollView {

	/**
	 * Stays null until a subclass assigns it, and changeTitle reads resources through it for any
	 * non-zero id, so it must be set before a title change with a real resource.
	 */
	protected FBYDrawerBaseActivity activity = null;

	protected HomeBaseFragment homeFragment;

	protected Fragment curFragment;

	protected boolean drawerEnabled = true;

	protected LayoutInflater inflater;

	/**
	 * Default root layout id, kept in a protected field so subclasses can point at a different
	 * container.
	 */
	protected int rootLayoutId = R.id.root_layout;

	public interface TitleChangeListener {
		void onChangeTitle(String title);
	};

	private TitleChangeListener titleChangeListener = null;

	public BaseDrawerMenuScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseDrawerMenuScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected abstract void initView(Context context, AttributeSet attrs, int defStyle);

	protected abstract void findViewById();

	/**
	 * Both checks must pass: the app must flag a possible tablet and the real screen size must be
	 * at least 6.8. For example, a flagged device measuring 6.5 returns false.
	 */
	protected boolean isTablet() {
		return (PurpleRainApp.getLastInstance().isPossibleTabletDevice() && (PurpleRainApp.getLastInstance().getRealScreenSize() >= 6.8f));
	}

	/**
	 * Does nothing without a listener. An id of 0 sends null, which callers such as
	 * backToHomeFragment use to clear the title. Any other id is resolved through the activity's
	 * resources.
	 */
	protected void changeTitle(int resId) {
		if (titleChangeListener != null) {
			if (resId == 0) {
				titleChangeListener.onChangeTitle(null);
			} else {
				titleChangeListener.onChangeTitle(activity.getResources().getString(resId));
			}
		}
	}

	public TitleChangeListener getTitleChangeListener() {
		return titleChangeListener;
	}

	public void setTitleChangeListener(TitleChangeListener listener) {
		this.titleChangeListener = listener;
	}

	public abstract void showChangePasswordFragment();

	public abstract AccountSettingsFragment getChangePasswordFragment();

	public abstract void showFeedBackFragment();

	public abstract void refreshDrawer();

	public abstract void backToHomeFragment();

	public abstract boolean isCurrentHome();

	public abstract HomeBaseFragment getHomeFragment();

	public abstract void setCurFragment(Fragment fragment);

	public abstract Fragment getCurFragment();

	public abstract void setDrawerLayout(DrawerLayout layout);

	public abstract void replaceFragment(Fragment fragment);

	/**
	 * The three hooks here and below have empty default bodies, so subclasses override only the
	 * ones their layout needs.
	 */
	public void changeItemBgState(String fragmentClass) {
	}

	public void updateAccountInfoAsync() {
	}

	public abstract void setAccountInfoVisibility(boolean accountFlag);

	public void udpateRemainCountsCtrls() {
	}

	/**
	 * Subclasses implement their own release of drawer resources here.
	 */
	public abstract void destory();
}
