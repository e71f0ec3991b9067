/*
 * A horizontally scrolling row of size items, built as a variant of SizesViewBar. The constructor
 * reads the visible size types and titles from SizeTypeManager and measures the display. From the
 * screen size, tablet status and system font scale it decides how many items fit per screen and
 * how large the titles are. It then fills the bar with a leading transparent divider, followed by
 * each item view from newSizeView with its own divider, and forwards end-of-scroll events to the
 * SizesViewListener. The arrow buttons are wired to the inherited handlers but hidden by this
 * class's enableArrowButton.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.tools.AppLogger;

public class SizesViewBarC extends SizesViewBar {

	public SizesViewBarC(Context context, SizesViewListener listener, boolean showall) {
		super(context, listener, showall);
		
		// This is the phone default, and the tablet branch below may raise it.
		sizesPerScreen = 4.5f;
		
		if (showall) {
			layoutMode = 1;
			
		} else {
			layoutMode = 0;
		}
		
		// The focused item starts at index 1 when showall is true and at 0 otherwise.
		focusItemIndex = layoutMode;
		
		// Inflate the layout
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.selectsize_sizesbar_c, this, true);
		
		// Load font
		if (TypefaceCache.medium != null){
			titleTypeface = TypefaceCache.medium;
		} else{
			titleTypeface = FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_MEDIUM);
		}
		
		if (TypefaceCache.medium != null){
			qtyTypeface = TypefaceCache.regular;
		} else{
			qtyTypeface = FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_REGULAR);
		}
		
		this.listener = listener;
		// Both lists come from the same showall flag, and the size of sizeTypes sets how many item
		// views and dividers are built below.
		sizeTypes = SizeTypeManager.sharedController().getVisibleSizeTypes(showall);
		sizeTitles = SizeTypeManager.sharedController().getVisibleSizeTypeStandardTitles(showall);

		// Analysis the screen
		displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		
		isTablet = PurpleRainApp.getLastInstance().isPossibleTabletDevice();
		screenSize = PurpleRainApp.getLastInstance().getTabletScreenSize();
		
		// Left button
		leftArrow = (ImageButton)findViewById(R.id.leftArrow);
		leftArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onClickLeftArrow();
			}
		});
		
		// With this class's enableArrowButton, both branches hide the left arrow.
		if (showall) {
			enableArrowButton(leftArrow, true);
		} else {
			enableArrowButton(leftArrow, false);
		}
		
		// Right button
		rightArrow = (ImageButton)findViewById(R.id.rightArrow);
		rightArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onClickRightArrow();
			}
		});
		
		// ScrollView
		scrollView = (FixedHorizontalScrollView) findViewById(R.id.s_layout);
		scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.OnEndScrollListener() {
			
			@Override
			public void onEndScroll(FixedHorizontalScrollView scrollView, int direction) {
				if (SizesViewBarC.this.listener != null) {
					AppLogger.debug("test", "onEndScroll");
					SizesViewBarC.this.listener.onEndSizesViewEndScroll(SizesViewBarC.this, direction);
				}
			}
			
			@Override
			public void onClick() {
				// A click on the scroll view clears the user-scrolling flag.
				userScrolling = false;
			}
		});
		
		// Title text size according to screen size
		if (screenSize < 4.0f) {
			titleTextSize = 18;
			if (displayMetrics.widthPixels <= 320) {
				titleTextSize -= 2;
			}
		} else {
			titleTextSize = 19;
		}

		// Adjust text size according to system font scale setting
		fontScale = getSystemFontScale();
		if (fontScale >= 1.3f){
			titleTextSize -= 4;
		}else if (fontScale >= 1.2f){
			titleTextSize -= 3;
		}else if (fontScale >= 1.1f){
			titleTextSize -= 2;
		}
		
		// More items per screen on tablet devices
		if (isTablet) {
			if (screenSize >= 9.f) {
				sizesPerScreen = 8.5f;
				titleTextSize -= 2;
			} else if (screenSize >= 8.f) {
				sizesPerScreen = 7.5f;
				titleTextSize -= 2;
			} else if (screenSize >= 7.f) {
				sizesPerScreen = 6.5f;
				titleTextSize -= 2;
			} else if (screenSize >= 6.f) {
				if (displayMetrics.widthPixels > 720) {
					sizesPerScreen = 5.5f;
					titleTextSize -= 2;
				}
			}
		}
		
		// The right arrow is hidden when every size fits on one screen, for example 4 sizes
		// against 4.5 per screen.
		if (sizeTypes.size() <= sizesPerScreen) {
			enableArrowButton(rightArrow, false);
		}
		
		int screenWidth = displayMetrics.widthPixels;
		// The screen width, less sizesPerScreen + 1 one-dp dividers, is shared among the items.
		// For example, 1080 px at density 3 with 4.5 per screen gives (1080 - 3 * 5.5) / 4.5 = 236
		// px.
		itemSpacing = (int)((screenWidth - (int)(1.0f * displayMetrics.density + 0.5) * (sizesPerScreen+1)) / sizesPerScreen);
		// This is 50 dp, for example 150 px at density 3.
		itemHeight = (int)(50.f * displayMetrics.density);
		
		// Add items
		sizeViews = new View[sizeTypes.size()];
		sizesBar = (LinearLayout)findViewById(R.id.sizesBar_layout);
		// Items are separated by dividers, with one before the first and one after each item
		dividers = new ImageView[sizeTypes.size() + 1];
		
		// First divider
		dividers[0] = new ImageView(context);
		dividers[0].setBackgroundColor(Color.argb(0, 255, 255, 255));
		// The divider is transparent, one dp wide after rounding and 30 dp tall, the same as every
		// divider added in the loop.
		dividers[0].setLayoutParams(new LinearLayout.LayoutParams((int)(1.0f * displayMetrics.density + 0.5), (int)(30.f * displayMetrics.density)));
		
		sizesBar.addView(dividers[0]);
		
		// Get the size without scale
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.divider, options);
		
		final int itemDivWidth = options.outWidth;
				
		// dividers[i+1] is added right after sizeViews[i], so item i pairs with divider i + 1 in
		// the bar.
		for (int i = 0; i < sizeTypes.size(); i++) {	
			// Item			
			sizeViews[i] = newSizeView(i);
			sizesBar.addView(sizeViews[i]);
			
			// Each divider for the SizeView
			dividers[i+1] = new ImageView(context);
			dividers[i+1].setBackgroundColor(Color.argb(0, 255, 255, 255));			
			dividers[i+1].setLayoutParams(new LinearLayout.LayoutParams((int)(1.0f * displayMetrics.density + 0.5), (int)(30.f * displayMetrics.density)));
			
			sizesBar.addView(dividers[i+1]);
		}
		
		// Last screen items
		lastScreenFirstIndex = getlastScreenFirstItemIndex();
	}
	
	/**
	 * The enable flag is ignored and the button is always hidden, so a call with true also hides
	 * it.
	 */
	@Override
	protected void enableArrowButton(ImageButton button, Boolean enable) {
		button.setVisibility(View.GONE);
	}
}
