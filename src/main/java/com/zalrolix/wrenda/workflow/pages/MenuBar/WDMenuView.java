/*
 * Lays out a bottom menu bar of icon buttons or custom views, supplied by a MenuViewAdapter, in
 * one or more rows spread across the screen width. fillProperties copies the adapter's items and
 * line height into fields. addItemsToUI creates or reuses child views and places them.
 * updateItemsPosition re-places the existing children, and reloadData and onSizeChanged both call
 * it. A row holds at most 5 items in portrait and 10 in landscape. The bar is one menuLineHeight
 * per row, at the bottom of the screen, and the context must be an Activity for the display-metric
 * casts.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCommonMenuView;

import java.util.ArrayList;
import java.util.List;

public class WDMenuView extends WDMenuViewBase {
	
	private static final String TAG = "WDMenuView";
	
	public interface MenuViewAdapter {
		int getNumberOfMenuItems();
		MenuItem2 getMenuViewItemWithItemIndex(int index);
		int getMenuLineHeight();	// in DIP
	}
	
	protected MenuViewAdapter adapter = null;
	/**
	 * Converted from the adapter's DIP value in fillProperties; it sets each row's height and the
	 * button height.
	 */
	protected int menuLineHeight = 0;	// in Pixels
	/**
	 * Raw count from the adapter; items can be shorter, because null models are dropped.
	 */
	protected int itemCount = 0;
	protected List<MenuItem2> items = null;
	/**
	 * Child views in item order, so index i here matches items[i]; entries are reused across
	 * reloads instead of being recreated.
	 */
	protected List<View> viewItemButtons = new ArrayList<View>();
	
	public WDMenuView(Context context) {
		super(context);
        this.context = context;
        initLayout();
	}
	
	/**
	 * Unlike setMenuViewAdapter, this also re-places every child, so it is the call to use after
	 * the adapter's data changes.
	 */
	public void reloadData() {
		fillProperties(adapter);
		addItemsToUI();
		updateItemsPosition();
	}
	
	public void setMenuViewAdapter(MenuViewAdapter adapter) {
		this.adapter = adapter;
		fillProperties(adapter);
		addItemsToUI();
	}
	
	private MenuViewAdapter getAdapter() {
        return adapter;
    }
	
	protected void initLayout() {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout supplies R.id.main_layout, the FrameLayout that all item views are
        // added to.
        layoutInflater.inflate(R.layout.wd_menu_view, this, true);
    }
	
	protected void fillProperties(MenuViewAdapter adapter)
	{
		// With no adapter the previous fields and items stay as they were.
		if(adapter==null)
		{
			return;
		}
		menuLineHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), adapter.getMenuLineHeight());
		itemCount = adapter.getNumberOfMenuItems();
		items = new ArrayList<MenuItem2>();
		for (int index = 0; index < itemCount; index++) {
			MenuItem2 newModel = adapter.getMenuViewItemWithItemIndex(index);
			// Dropping nulls shifts later items down, so an items index can differ from the
			// adapter index.
			if(newModel!=null)
			{
				items.add(newModel);
			}
		}
	}
	
	protected void addItemsToUI()
	{
		// Only the screen width is used; it is the span the items are spread across.
		DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
		int itemWidth = getIconOrViewWidth();
		int lines = getLines();
		// Rounded up. For example, 10 items in portrait give 2 lines of 5.
		int countEachLine = lines > 0 ? (itemCount + lines - 1) / lines : 0;
		// Side margin starts at half an item width and grows by one pixel per pass. Each pass also
		// shrinks the gap, so the loop ends. A single item per line is centred.
		double startEnd = countEachLine > 1 ? (double)itemWidth*0.5 : (double)screenWidth*0.5;
		double gap = 1;
		// Example with 1080 px, item width 100 and 5 per row: startEnd starts at 50 with a gap of
		// 245. It stops at 109, the first value where gap/startEnd drops below 2, leaving a gap of
		// 215.5.
		while (countEachLine > 1) {
			gap = ((double)screenWidth - startEnd*2) / (double)(countEachLine - 1);
			// widen the side margin until the gap no longer exceeds the item width or twice the margin
			if ((gap <= (double)itemWidth) || ((gap*1.0 / startEnd) < 2.0)) {
				break;
			} else {
				startEnd++;
			}
		}
		
		Rect rect = getMenuBarRect();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
		int menuButtonHeight = getMenuButtonHeight();
		
		FrameLayout mainLayout = (FrameLayout)this.findViewById(R.id.main_layout);
		// Limits the loop to items actually built, which can be fewer than itemCount.
		int shownCount = items == null ? 0 : Math.min(itemCount, items.size());
		
		for (int index = 0; index < shownCount; index++)
		{
			final MenuItem2 item = items.get(index);
			View view = item.view;
			if(view==null)
			{
				WDMenuViewButton button = null;
				// Reuses the child at the same index, so a reload rebinds existing buttons rather
				// than stacking new ones.
				if (viewItemButtons.size() > index) {
					button = (WDMenuViewButton)viewItemButtons.get(index);
				} else {
					button = new WDMenuViewButton(context);
				}
				// Captures this item, so each button reports its own MenuItem2 to the item's
				// listener.
				WDMenuViewButton.ButtonClickListener buttonClickListener = new WDMenuViewButton.ButtonClickListener() {
					
					@Override
					public void onClick(WDMenuViewButton v) {
						if(item.listener!=null)
							item.listener.onClick(item);
						
					}
				};
				button.setButtonProperty(item.normalImage,item.highlightImage,item.title,buttonClickListener);
				button.setEnable(item.enabled);
				// Must follow setButtonProperty, because the icon size it stacks comes from the
				// new bitmap.
				button.resetElementPosition();
				
				// A reused button is already listed; only a newly made one is appended, at the
				// end, matching its index.
				boolean foundInArray = false;
				for (View viewTemp : viewItemButtons) {
					if (viewTemp.equals(button)) {
						foundInArray = true;
						break;
					}
				}
				if (foundInArray == false) {
					viewItemButtons.add(button);
				}
				int buttonWidth = getMenuButtonWidth(index);
				// The column centre is startEnd + column*gap, and half the button width is
				// subtracted to get the left edge; with startEnd 109, gap 215.5, column 2 and
				// width 120, x = 480.
				double x = startEnd + (index % countEachLine) * gap - 0.5 * buttonWidth;
				if (this instanceof WDCommonMenuView && ((WDCommonMenuView) this).getMenuType() == 1) {
					x = x - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f);
				}
				
				Rect frame = getLineFrameWithItemIndex(index);
				// Centres the button vertically in its row; subtracting rect.top makes the margin
				// relative to this view, which sits at the bar's top.
				double y = frame.top - rect.top + 0.5*frame.height() - 0.5*menuButtonHeight;
				
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.TOP|Gravity.LEFT;
				params.leftMargin = (int)x;
				params.topMargin = (int)y;
				params.width = buttonWidth;
				params.height = menuButtonHeight;
				// Adds a new button, or only updates the params of one that is already attached.
				if (button.getParent() == null) {
					mainLayout.addView(button, params);
				} else {
					mainLayout.updateViewLayout(button, params);
				}
				mainLayout.bringChildToFront(button);
			}
			else
			{
				// Custom views are attached without position params here; updateItemsPosition
				// gives them their margins.
				if (view.getParent() == null) {
					mainLayout.addView(view);
				}
				if (!viewItemButtons.contains(view)) {
					viewItemButtons.add(view);
				}
			}
		}
		// Buttons left from a longer earlier list are removed.
		while (viewItemButtons.size() > shownCount) {
			View extra = viewItemButtons.remove(viewItemButtons.size() - 1);
			mainLayout.removeView(extra);
		}
	}
	
	protected void updateItemsPosition()
	{
		DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
		
		Rect rect = getMenuBarRect();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
		// with two items only the social logo and profile photo buttons are placed, other titled buttons are hidden
		if (itemCount == 2) {
			// Bar height is rows times line height, taken from getMenuBarRect.
			lp.height = rect.height();
			setLayoutParams(lp);
			int menuButtonHeight = getMenuButtonHeight();
			
			// Only titled WDMenuViewButton children are touched; custom views and untitled buttons
			// keep their current layout.
			for (int nItemIndex = 0; nItemIndex < viewItemButtons.size(); nItemIndex++) {
				int menuButtonWidth = getMenuButtonWidth(nItemIndex);

				View viewCtrl = viewItemButtons.get(nItemIndex);
				if (!(viewCtrl instanceof WDMenuViewButton)) {
					continue;
				}
				String strTitle = ((WDMenuViewButton)viewCtrl).titleView.getText().toString();
				if (TextUtils.isEmpty(strTitle) == false) {
					Rect frame = getLineFrameWithItemIndex(nItemIndex);
					double y = frame.top - rect.top + 0.5*frame.height() - 0.5*menuButtonHeight;
					
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)viewCtrl.getLayoutParams();
					params.topMargin = (int)y;
					params.width = menuButtonWidth;
					params.height = menuButtonHeight;
					
					if (strTitle.equals(context.getString(R.string.MENU_TXT_SOCIAL_LOGO))) {
						// With a 1080 px screen and a 120 px button, the logo's left edge is 405 -
						// 60 = 345, and the profile photo's is 540 + |270 - 120| * 0.5 = 615.
						params.leftMargin = (int)(screenWidth * 0.375 - 0.5 * menuButtonWidth);
						ViewGroup layout = (ViewGroup)findViewById(R.id.main_layout);
						layout.updateViewLayout(viewCtrl, params);
					} else if (strTitle.equals(context.getString(R.string.MENU_TXT_SOCIAL_PROFILE_PHOTO))) {
						params.leftMargin = (int)(screenWidth * 0.5 + (double)Math.abs(0.25*screenWidth - (double)menuButtonWidth) * 0.5);
						ViewGroup layout = (ViewGroup)findViewById(R.id.main_layout);
						layout.updateViewLayout(viewCtrl, params);
					} else {
						viewCtrl.setVisibility(View.GONE);
					}
				}
			}
		} else {
			// Repeats the spacing from addItemsToUI so both passes give the same x; change the two
			// together.
			int itemWidth = getIconOrViewWidth();
			int lines = getLines();
			int countEachLine = lines > 0 ? (itemCount + lines - 1) / lines : 0;
			double startEnd = countEachLine > 1 ? (double)itemWidth*0.5 : (double)screenWidth*0.5;
			double gap = 1;
			while (countEachLine > 1) {
				gap = ((double)screenWidth - startEnd*2) / (double)(countEachLine - 1);
				// widen the side margin until the gap no longer exceeds the item width or twice the margin
				if ((gap <= (double)itemWidth) || ((gap*1.0 / startEnd) < 2.0)) {
					break;
				} else {
					startEnd++;
				}
			}
			
			lp.height = rect.height();
			setLayoutParams(lp);
			int menuButtonHeight = getMenuButtonHeight();
			// Walks every child, including custom views, and makes visible again any button the
			// two-item branch set to GONE.
			for (int index = 0; index < viewItemButtons.size(); index++) {
				int menuButtonWidth = getMenuButtonWidth(index);
				double x = startEnd + (index % countEachLine) * gap - 0.5 * menuButtonWidth;
				if (this instanceof WDCommonMenuView && ((WDCommonMenuView) this).getMenuType() == 1) {
					x = x - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f);
				}
				
				Rect frame = getLineFrameWithItemIndex(index);
				double y = frame.top - rect.top + 0.5*frame.height() - 0.5*menuButtonHeight;
				
				View viewCtrl = viewItemButtons.get(index);
				if (viewCtrl.getVisibility() != View.VISIBLE) {
					viewCtrl.setVisibility(View.VISIBLE);
				}
				
				// Relies on each child already holding FrameLayout params from being added to
				// main_layout.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)viewCtrl.getLayoutParams();
				params.gravity = Gravity.TOP|Gravity.LEFT;
				params.leftMargin = (int)x;
				params.topMargin = (int)y;
				params.width = menuButtonWidth;
				params.height = menuButtonHeight;
				
				ViewGroup layout = (ViewGroup)findViewById(R.id.main_layout);
				layout.updateViewLayout(viewCtrl, params);
			}
		}
	}
	
	/**
	 * A custom view takes the first item's width; a button takes the wider of its icon and its
	 * title text.
	 */
	protected int getMenuButtonWidth(int itemIndex)
	{
		// Indexes at or past itemCount get width 1.
		if(itemIndex>=itemCount)
			return 1;
		int width = 0;
		MenuItem2 item = items.get(itemIndex);
		if(item.view!=null)
			width = getIconOrViewWidth();
		else
		{
			// Reads the button from viewItemButtons, so it is only valid after addItemsToUI has
			// filled that index.
			final WDMenuViewButton button1 = (WDMenuViewButton)viewItemButtons.get(itemIndex);
			width = (int)(1.0 * button1.getButtonHorzontalSpace());
		}
		return width;
	}
	
	/**
	 * All buttons share one height, decided by the first item: a custom view gives a square slot
	 * using its width, otherwise the line height is used; with no items it is 1.
	 */
	protected int getMenuButtonHeight()
	{
		if(itemCount<=0)
			return 1;
		MenuItem2 item = items.get(0);
		if(item.view!=null)
			return getIconOrViewWidth();
		else
			return menuLineHeight;
	}
	
	public List<View> getViewItemButtons() {
		return viewItemButtons;
	}

	public void setViewItemButtons(List<View> viewItemButtons) {
		this.viewItemButtons = viewItemButtons;
	}
	
	/**
	 * Returns 0 for an index outside itemCount or items. Otherwise it returns the layout width of
	 * a custom view, or the pixel width of the normal bitmap.
	 */
	int getItemWidth(int index)
	{
		if(index<0||index>=itemCount)
			return 0;
		if(items==null||index>=items.size())
			return 0;
		MenuItem2 item = items.get(index);
		int result = 0;
		if(item.view!=null)
		{
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)item.view.getLayoutParams();
			result = lp.width;
		}
		else
		{
			result = item.normalImage.getWidth();
		}
		return result;
	}
	
	/**
	 * The first item's width stands in for every slot when computing margins and gaps.
	 */
	protected int getIconOrViewWidth()
	{
		return getItemWidth(0);
	}
	
	protected int getLimitCountEachLine()
	{
		boolean isLandScape = DeviceUtils.isScreenLandScape((FragmentActivity) context);
		return isLandScape ? 10 : 5;
	}
	
	public int getLines() {
		int limitCountEachLine = getLimitCountEachLine();
		// Adding 0.99 rounds up the quotient: 7 items in portrait give 1.4 + 0.99, so 2 lines; 10
		// give 2.99, so 2; 0 items give 0.
		return (int) (itemCount * 1.0 / limitCountEachLine + 0.99);
	}
	
	protected Rect getMenuBarRect()
	{
		DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int lines = getLines();
        int rectHeight = menuLineHeight * lines;
       
        // Full-width strip ending at the screen bottom; with 2 lines of 150 px on a 1920 px
        // screen, top is 1620.
        return new Rect(0, screenHeight - rectHeight, screenWidth, screenHeight);
	}
	
	protected Rect getLineFrameWithItemIndex(int index)
	{
		int limitCountEachLine = getLimitCountEachLine();
        double lineMenuHeight = (double)menuLineHeight;
        Rect rect = getMenuBarRect();
       
        // Only with more items than one row holds is the frame narrowed to a row. For example, 7
        // items in portrait give 4 per row, so index 5 is row 1, starting one line below the bar's
        // top.
        if (itemCount > limitCountEachLine) {
			int lines = getLines();
			int countEachLine = (itemCount + lines - 1) / lines;
			int line = index / countEachLine;
			double y = rect.top + line * lineMenuHeight;
			double x = 0;
			double width = rect.width();
			rect = new Rect((int)x, (int)y, (int)(x + width), (int)(y + lineMenuHeight));
		}
		return rect;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Re-places the children once the view has its real size.
		updateItemsPosition();
	}
}
