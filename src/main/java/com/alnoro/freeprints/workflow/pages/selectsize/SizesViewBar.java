/*
 * Builds a horizontally scrolling bar of print-size tabs, one per visible size type, with left and
 * right arrow buttons and transparent dividers between the tabs. The constructor sizes the tabs
 * from the display width, the system font scale and the tablet screen size. It then builds each
 * tab through newSizeView and tags it with a SizeTabHolder that maps the tab back to its index in
 * sizeTypes. Tab taps and scroll ends are reported to a SizesViewListener. Arrow taps either step
 * by tab index, taking an extra step when an easel size is in view, or snap to the nearest
 * divider, chosen by the shared useIndexScroll flag. currentItemIndex, focusItemIndex and
 * lastScreenFirstIndex are shared by the arrow handlers and adjustArrowButtonStates, which enables
 * or dims each arrow from them.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.ShoppingCart.CartItem;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.tools.AppLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("NewApi")
public class SizesViewBar extends FrameLayout
{
	
	/**
	 * Stored as each tab view's tag; position is the tab's index into sizeTypes and sizeViews,
	 * which the touch and click handlers use to find their size. isEasel and isWallet are set only
	 * when useIndexScroll is on.
	 */
	public static class SizeTabHolder
	{
		LinearLayout rootLayout;
		LinearLayout textLayout;
		TextView sizeText;
		TextView qtyText;
		int position;
		boolean isEasel= false;
		boolean isWallet= false;
	};
	
	protected LinearLayout content;
	protected ImageButton leftArrow;
	protected ImageButton rightArrow;
	public LinearLayout sizesBar;
	protected LinearLayout container;
	protected LinearLayout footer;
	protected Context context;
	protected Rect tempBounds;
	protected Rect bounds;
	protected Rect clipBounds;
	protected LayoutInflater inflater;
	
	public int layoutMode;
	public int focusItemIndex;
	
	protected int lastPosition = 0;
	protected int pendingPosition = 0;
	public List<String> sizeTypes = null;
	protected List<String> sizeTitles = null;
	
	/**
	 * How many ordinary tabs fit across the screen: 4 by default, raised to between 5 and 8 for
	 * tablets in the constructor. Because it is a float, the itemSpacing formula divides in
	 * floating point before truncating.
	 */
	protected float sizesPerScreen = 4;
	protected int titleTextSize = 18;
	protected int qtyTextSize = 12;
	Typeface titleTypeface=null;
	Typeface qtyTypeface=null;
	
	protected SizesViewListener listener = null;
	protected DisplayMetrics displayMetrics;
	protected boolean isTablet;
	protected double screenSize;
	public int itemSpacing;
	public int itemHeight;
	/**
	 * In index-scroll mode, the tab the arrows last scrolled to the left edge; it is moved by the
	 * arrow handlers and by setcurItemIndex.
	 */
	protected int currentItemIndex = 0;
	/**
	 * Index of the first tab on the last full screen, from getlastScreenFirstItemIndex; reaching
	 * it dims the right arrow in index mode.
	 */
	protected int lastScreenFirstIndex=0;
	protected float fontScale;
	/**
	 * Static, so every bar shares it: true scrolls by tab index, false snaps to dividers. It is
	 * read when tabs are built and on each arrow tap.
	 */
	public static boolean useIndexScroll = true;
	
	public FixedHorizontalScrollView scrollView;
	public View[] sizeViews;
	public ImageView[] dividers;
	/**
	 * Set true when an arrow starts a smooth scroll, and cleared by the scroll view's onClick
	 * callback.
	 */
	public boolean userScrolling = false;
	
	// Holds the system configuration used to find the font scaling factor
	protected Configuration configuration = new Configuration();

	@SuppressWarnings("static-access")
	public SizesViewBar(Context context, SizesViewListener _listener, boolean growupSizesEnabled) {
		super(context);
		this.context = context;
		// Instances of SizesViewBarNew and SizesViewBarC return here, so the views, lists and
		// arrays stay null and layoutMode stays 0 unless the subclass sets them itself.
		if(this instanceof SizesViewBarNew||this instanceof SizesViewBarC)
		{
			AppLogger.d("test-535","this = SizesViewBarNew");
			return;
		}
		if(growupSizesEnabled)
			layoutMode=1;
		else
			layoutMode=0;
		
		// The tab focused at first follows layoutMode: tab 1 with growup sizes, tab 0 without.
		focusItemIndex=layoutMode;
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.selectsize_sizesbar, this, true);
		
		if(TypefaceCache.medium!=null){
			titleTypeface=TypefaceCache.medium;
		}else{
			titleTypeface=FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_MEDIUM);
		}
		
		if(TypefaceCache.regular!=null){
			qtyTypeface=TypefaceCache.regular;
		}else{
			qtyTypeface=FontHelper.getInstance().getTypeface(context, FontHelper.FONT_TYPE.ROBOTO_REGULAR);
		}
		
		this.listener = _listener;
		this.sizeTypes = SizeTypeManager.sharedController().getVisibleSizeTypes(growupSizesEnabled);
		
		sizeTitles = SizeTypeManager.sharedController().getVisibleSizeTypeStandardTitles(growupSizesEnabled);
		
		leftArrow = (ImageButton) findViewById(R.id.leftArrow);
		rightArrow = (ImageButton) findViewById(R.id.rightArrow);

	
		// Arrow visibility is decided with the default of 4 per screen, before the tablet
		// adjustment below; with four or fewer titles both arrows are hidden and get no click
		// handlers.
		if (sizeTitles.size() <= sizesPerScreen) {
			if(leftArrow!=null)
				leftArrow.setVisibility(INVISIBLE);
			if(rightArrow!=null)
				rightArrow.setVisibility(INVISIBLE);
		} else {
			if(leftArrow!=null)
				leftArrow.setVisibility(VISIBLE);
			if(rightArrow!=null)
				rightArrow.setVisibility(VISIBLE);
			leftArrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onClickLeftArrow();
				}
			});
			
			rightArrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					onClickRightArrow();
				}
			});
		} /*End if sizeTitles*/
		
		scrollView = (FixedHorizontalScrollView) findViewById(R.id.s_layout);

		// Passes the final scroll offset to the listener when a scroll ends; the onClick callback
		// resets userScrolling.
		scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.OnEndScrollListener() {
			public void onEndScroll(FixedHorizontalScrollView scrollView, int scrollX) {
				if (listener != null) {
					AppLogger.d("test", "onEndScroll");
					listener.onEndSizesViewEndScroll(SizesViewBar.this, scrollX);
				}
			}
			public void onClick() {
				userScrolling = false;
			}
		});
		
		displayMetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

		isTablet = PurpleRainApp.getLastInstance().isPossibleTabletDevice();
		screenSize = PurpleRainApp.getLastInstance().getTabletScreenSize();
		
		// The left arrow starts dimmed unless growup sizes are enabled.
		if (growupSizesEnabled)
			enableArrowButton(leftArrow, true);	
		else		
			enableArrowButton(leftArrow, false);	

		// Small screens under 4 start at 18sp, or 16 when 320px wide or less; larger screens start
		// at 19. The font-scale reduction below runs after either branch. Example: screen size 5
		// at font scale 1.2 gives 19 − 3 = 16.
		if (screenSize < 4.0) {
			titleTextSize = 18;
			if (displayMetrics.widthPixels <= 320) {
				titleTextSize -= 2;
			}
		}else{
			titleTextSize=19;		}
			fontScale = getSystemFontScale();
			if (fontScale >= 1.3f) {				
					titleTextSize -= 4;			
			} else if (fontScale >= 1.2f) {
					titleTextSize -= 3;
			} else if (fontScale >= 1.1f) {
					titleTextSize -= 2;
			}
			
		// Tablets show more tabs per screen with a title 2sp smaller; screen size 10 at font scale
		// 1.0 gets 8 tabs and 19 − 2 = 17. Size 6 changes only when wider than 720px.
		if (isTablet && screenSize >= 9) {
			sizesPerScreen = 8;
			titleTextSize -= 2;
		}else if (isTablet && screenSize >= 8) {
			sizesPerScreen = 7;
			titleTextSize -= 2;
		}else if (isTablet && screenSize >= 7) {
			sizesPerScreen = 6;
			titleTextSize -= 2;
		}else if (isTablet && screenSize >= 6) {
			if (displayMetrics.widthPixels > 720) {
				sizesPerScreen = 5;
				titleTextSize -= 2;
			}
		}
					
		// The right arrow is dimmed when every size fits on one screen under the adjusted count.
		if(sizeTypes.size()>sizesPerScreen) 
		{
			
		}else{
			enableArrowButton(rightArrow, false);		}
		
		
		// Tab width is the screen width minus a 26dp margin on each side and one rounded 1dp
		// divider per gap (count + 1), split equally. Example: 1080px at density 3 with 4 per
		// screen: 1080 − 156 = 924, minus 3 × 5 = 15 gives 909, and 909 / 4 = 227.25, truncated to
		// 227.
		itemSpacing = (int) (((displayMetrics.widthPixels - (int) (26f*displayMetrics.density) * 2) - (int) (1*displayMetrics.density + 0.5) * (sizesPerScreen + 1)) / sizesPerScreen);
		
		itemHeight = (int)(50f*displayMetrics.density);
		
		sizeViews = new View[sizeTypes.size()];
		
		sizesBar = (LinearLayout) findViewById(R.id.sizesBar_layout);
		// One more divider than sizes: the bar alternates divider 0, tab 0, divider 1, tab 1, up
		// to divider n, so divider i sits at the left edge of tab i.
		dividers = new ImageView[sizeTypes.size() + 1];
		
		dividers[0] = new ImageView(context);
		dividers[0].setBackgroundColor(Color.argb(0, 255, 255, 255));
		dividers[0].setLayoutParams(new LinearLayout.LayoutParams((int) (1*displayMetrics.density + 0.5), (int)(30f*displayMetrics.density)));
		sizesBar.addView(dividers[0]);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.divider, options);
        int width = options.outWidth;
	        
		for (int i = 0; i < sizeTypes.size(); i++) {
			sizeViews[i] = newSizeView(i);
			sizesBar.addView(sizeViews[i]);
			
			dividers[i + 1] = new ImageView(context);
	        dividers[i + 1].setBackgroundColor(Color.argb(0, 255, 255, 255));
			dividers[i + 1].setLayoutParams(new LinearLayout.LayoutParams((int) (1*displayMetrics.density + 0.5), (int)(30f*displayMetrics.density)));
			sizesBar.addView(dividers[i + 1]);
		}
		// Computed last because it reads sizeViews, which is filled above.
		lastScreenFirstIndex=getlastScreenFirstItemIndex();
	}
	
	/**
	 * In divider mode, snaps to the divider nearest one tab width left of the current scroll. The
	 * divider index, which equals the index of the tab it precedes, is passed on as the position.
	 * If no divider lies within half a tab width, nothing moves.
	 */
	protected void onClickLeftArrow()
	{
		if(!useIndexScroll)
		{
			int mScreenPoint = scrollView.getScrollX() - itemSpacing;
			for(int i = 0; i < dividers.length; i++)
			{
				if(Math.abs(mScreenPoint - dividers[i].getLeft()) <= itemSpacing / 2)
				{
					scrollView.smoothScrollTo(dividers[i].getLeft(), 0);
					adjustArrowButtonStates(i);
					return;
				}
			}
			return;
		}
		// Steps back one tab, and one more when IsBigItemInScreen reports an easel at a positive
		// index in the screen starting there. If that would pass 0, it returns without scrolling.
		// A -2 result is only logged and the scroll still runs. Example: from 3 to 2, with an
		// easel at 4, ends on tab 1.
		if(currentItemIndex<=0)return;
			currentItemIndex--;
		
		int valid = IsBigItemInScreen(currentItemIndex);
		if(valid>0)
		{
			if(currentItemIndex<=0)return;
			currentItemIndex--;
		}
		else if(valid == -2)
		{
			AppLogger.e("test", "onClickLeftArrow--->error!");
		}
		userScrolling = true;
		scrollView.smoothScrollTo(sizeViews[currentItemIndex].getLeft(), 0);
	
		adjustArrowButtonStates(currentItemIndex);
	}
	
	protected void onClickRightArrow()
	{
		if(!useIndexScroll)
		{
			// Same divider snap as the left arrow, but one tab width to the right.
			int mScreenPoint = scrollView.getScrollX() + itemSpacing;
			for(int i = 0; i < dividers.length; i++)
			{
				if(Math.abs(mScreenPoint - dividers[i].getLeft()) <= itemSpacing / 2)
				{
					scrollView.smoothScrollTo(dividers[i].getLeft(), 0);
					adjustArrowButtonStates(i);
					return;
				}
			}
			return;
		}
		// Steps forward one tab, or two when an easel is found at a positive index in the screen
		// starting at the new index. If that screen runs past the end before any easel (-2), the
		// step is undone and nothing scrolls. Example: 10 sizes, 4 per screen, no easels, at 6:
		// index 7 gives the window 7 to 10, which passes the end, so the bar stays at 6.
		if(currentItemIndex>=(sizeViews.length-1))return;		
			currentItemIndex++;
			
			int valid = IsBigItemInScreen(currentItemIndex);
			if(valid>0)
			{
				if(currentItemIndex>=(sizeViews.length-1))return;
					currentItemIndex++;
			}
			else if(valid == -2)
			{
				AppLogger.e("test", "onClickRightArrow--->error!");
				currentItemIndex--;
				return;
			}
			userScrolling = true;
			scrollView.smoothScrollTo(sizeViews[currentItemIndex].getLeft(), 0);
		
			adjustArrowButtonStates(currentItemIndex);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * Child positions from getLeft are set only after layout, so the jump is posted 100 ms later
	 * on a Handler tied to the calling thread's Looper. The position must be a valid index into
	 * sizeViews.
	 */
	protected void initializePosition(final int position)
	{
		Runnable runnableOnCreate = new Runnable() 
		{
			 public void run() 
			 {
				 setcurItemIndex(position);
				 scrollView.scrollTo(sizeViews[position].getLeft(), 0);
				 adjustArrowButtonStates(position);
			 }
		};
		Handler handler = new Handler();
		handler.postDelayed(runnableOnCreate, 100);
	}
	
	/**
	 * Enabled arrows are fully opaque and disabled ones half transparent: setAlpha(float) from API
	 * 11, otherwise ImageView's setAlpha(int) on a 0–255 scale. A null button is ignored.
	 */
	@SuppressLint("NewApi")
	protected void enableArrowButton(ImageButton arrowButton, Boolean bEnable)
	{
		if (bEnable) {
		    if (Build.VERSION.SDK_INT >= 11){
		        if(null!=arrowButton)
		        	arrowButton.setAlpha(1.0f);
	        }else {
	        	if(null!=arrowButton)
	        		arrowButton.setAlpha(255);
	        }
	        if(null!=arrowButton)
	        	arrowButton.setEnabled(true);    
	    }else{
	        if (Build.VERSION.SDK_INT >= 11){
	        	if(null!=arrowButton)
	        		arrowButton.setAlpha(0.5f);
	        }else {
	        	if(null!=arrowButton)
	        		arrowButton.setAlpha(125);
	        }
	        if(null!=arrowButton)
	        	arrowButton.setEnabled(false);
		}
	}
	
	/**
	 * Reads titleTextSize, fontScale, itemSpacing and itemHeight, so it must run after the
	 * constructor has computed them; the returned view is not yet attached.
	 */
	protected View newSizeView(final int i)
	{
		View v = inflater.inflate(R.layout.size_tab_item, null, true);
		SizeTabHolder viewHolder = new SizeTabHolder();
		
		viewHolder.position = i;
		viewHolder.rootLayout = (LinearLayout) v.findViewById(R.id.root_size_tab_item);		
		viewHolder.textLayout=(LinearLayout)v.findViewById(R.id.layout_text);
		viewHolder.sizeText = (TextView) v.findViewById(R.id.text_size);
		viewHolder.qtyText = (TextView) v.findViewById(R.id.text_qty);
		viewHolder.sizeText.setSingleLine();
		viewHolder.sizeText.setTextSize(titleTextSize);
		
		// With the default 12sp and a font scale of 1.3, the quantity text becomes 8sp.
		int size=qtyTextSize;
		// Shrink the quantity text for large system font scales
			if (fontScale >= 1.3f) {				
				size-=4;
			} else if (fontScale >= 1.2f) {
					size-=3;
			} else if (fontScale >= 1.1f) {
					size-=2;
			}
	        viewHolder.qtyText.setTextSize(size);
		
		if(null!=titleTypeface)viewHolder.sizeText.setTypeface(titleTypeface);
		if(null!=qtyTypeface)viewHolder.qtyText.setTypeface(qtyTypeface);
		
		String sizeType = sizeTypes.get(i);
		
		/****special view type***/
		if ((sizeType != null)&&(SizeTypeManager.sharedController().isEaselType(sizeType) || (SizeTypeManager.sharedController().isWalletType(sizeType))) && useIndexScroll){
			if(SizeTypeManager.sharedController().isEaselType(sizeType))
				viewHolder.isEasel = true;
			else if(SizeTypeManager.sharedController().isWalletType(sizeType))
				viewHolder.isWallet = true;
			viewHolder.sizeText.setWidth(itemSpacing);
			viewHolder.sizeText.setHeight(itemHeight);
			viewHolder.qtyText.setWidth(itemSpacing);
			viewHolder.qtyText.setHeight(itemHeight);
			
			LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(itemSpacing, itemHeight);
			rootParams.width = itemSpacing;

			viewHolder.rootLayout.setLayoutParams(rootParams);
			// Below screen size 4 the text block loses its margins; on larger screens in the
			// listed regions the root gets 10dp of side padding.
			if(screenSize<4.0)
			{
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				param.leftMargin = 0;
				param.rightMargin = 0;
				viewHolder.textLayout.setLayoutParams(param);
			}
			else if(RegionHelper.isFR()||RegionHelper.isDE()||(RegionHelper.isBE()&&RegionHelper.isLaunguageFR()))
			{
				viewHolder.rootLayout.setPadding((int)(10*displayMetrics.density), 0, (int)(10*displayMetrics.density), 0);
			}
			else if(RegionHelper.isDE())
			{
				viewHolder.rootLayout.setPadding((int)(5*displayMetrics.density), 0, (int)(5*displayMetrics.density), 0);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
			if(displayMetrics.densityDpi >= 480){
				params.topMargin = 7;
			}else if(displayMetrics.densityDpi >= 360){
				params.topMargin = 5;
			}else if(displayMetrics.densityDpi >= 240){
				params.topMargin = 2;
			}else{
				params.topMargin = 0;
			}
			
			params.leftMargin = (int)(10*displayMetrics.density);				
				
		}
 else {
     viewHolder.isEasel= false;
			viewHolder.sizeText.setWidth(itemSpacing);
			viewHolder.sizeText.setHeight(itemHeight);
			viewHolder.qtyText.setWidth(itemSpacing);
			viewHolder.qtyText.setHeight(itemHeight);
			
			LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(itemSpacing, itemHeight);
			rootParams.width = itemSpacing;

			viewHolder.rootLayout.setLayoutParams(rootParams);
			
			// Ordinary tabs give their text block a 10px right margin.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			param.leftMargin = 0;
			param.rightMargin = 10;
			viewHolder.textLayout.setLayoutParams(param);
		}		
		
		// The listeners below and setSizeViewTouchState find this tab's index and text views
		// through this tag.
		v.setTag(viewHolder);
		
		String sizeTypeMainKey = sizeTypes.get(i);
		String uiTitle = sizeTitles.get(i);
		
		// Easel and wallet tabs show fixed string resources; every other tab shows its standard
		// title.
		if (SizeTypeManager.sharedController().isEaselType(sizeTypeMainKey))
		{
			if(RegionHelper.isFR()||RegionHelper.isDE()||RegionHelper.isIT()||RegionHelper.isES()||RegionHelper.isNL()||RegionHelper.isBE())
			viewHolder.sizeText.setText(RegionHelper.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
			else
			viewHolder.sizeText.setText(RegionHelper.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
		}
		else if(SizeTypeManager.sharedController().isWalletType(sizeTypeMainKey))
		{
			viewHolder.sizeText.setText(RegionHelper.getString(R.string.TXT_SIZETYPE_WALLET));
		}
		else
		{
			// Each space in the title is replaced with the single character that UnicodeToString
			// builds from hex 2009.
			uiTitle=uiTitle.replace(" ",UnicodeToString("2009"));
			viewHolder.sizeText.setText(uiTitle);
		}
		viewHolder.sizeText.setGravity(Gravity.CENTER);
		
		// Returning false leaves the event unconsumed, so the click listener below still fires
		// after the touch colouring.
		v.setOnTouchListener(new OnTouchListener() 
		{
			@SuppressLint("ClickableViewAccessibility") 
			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {

				SizeTabHolder selectedViewHolder = (SizeTabHolder) touchedView.getTag();
				setSizeViewTouchState(selectedViewHolder.position, event);
				return false;
			}
		});
		
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					SizeTabHolder holder = (SizeTabHolder)v.getTag();
					listener.onSizeViewClick(sizeTypes.get(holder.position));
				}
			}
		});
		
		return v;
	}
	
	/**
	 * While the tab is pressed or dragged, its texts take the highlight colour. On any other
	 * action, such as up or cancel, they go back to the focused or unfocused colour, depending on
	 * focusItemIndex.
	 */
	protected void setSizeViewTouchState(final int position, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
		{
			((SizeTabHolder)(sizeViews[position].getTag())).sizeText.setTextColor(0xFF5BD6D6);
			((SizeTabHolder)(sizeViews[position].getTag())).qtyText.setTextColor(0xFF5BD6D6);
		} 
		else
		{
			if(focusItemIndex==position){
				((SizeTabHolder)(sizeViews[position].getTag())).sizeText.setTextColor(0xFFFFFFFF);
				((SizeTabHolder)(sizeViews[position].getTag())).qtyText.setTextColor(0xFFFFFFFF);
			}
			else{
				((SizeTabHolder)(sizeViews[position].getTag())).sizeText.setTextColor(0xFFBFFFFF);
				((SizeTabHolder)(sizeViews[position].getTag())).qtyText.setTextColor(0xFFBFFFFF);
			}
		}
	}
	
	/**
	 * An out-of-range position unfocuses every tab and leaves focusItemIndex unchanged.
	 */
	public void setSizeViewFocus(final int position)
	{
		for(int i = 0; i < sizeViews.length; i++)
		{			
			if(i==position)
			{
				((SizeTabHolder)(sizeViews[i].getTag())).sizeText.setTextColor(0xFFFFFFFF);
				((SizeTabHolder)(sizeViews[i].getTag())).qtyText.setTextColor(0xFFFFFFFF);
				focusItemIndex=i;
			}
			else
			{
				((SizeTabHolder)(sizeViews[i].getTag())).sizeText.setTextColor(0xFFBFFFFF);
				((SizeTabHolder)(sizeViews[i].getTag())).qtyText.setTextColor(0xFFBFFFFF);
			}
		}
	}
	
	/**
	 * In index mode the checks use currentItemIndex, and currentPosition is compared only with
	 * lastScreenFirstIndex. Otherwise currentPosition is a tab or divider index: both arrows dim
	 * when every size fits, and the right arrow dims once the position reaches the size count
	 * minus sizesPerScreen, e.g. position 6 with 10 sizes at 4 per screen.
	 */
	public void adjustArrowButtonStates(int currentPosition)
	{
		if(useIndexScroll)
		{
			if(currentItemIndex == 0)
			{
				enableArrowButton(leftArrow, false);
				enableArrowButton(rightArrow, true);
			}
			else if(currentItemIndex == (sizeViews.length - 1) || lastScreenFirstIndex==currentPosition)		
			{
				enableArrowButton(leftArrow, true);
				enableArrowButton(rightArrow, false);
			}
			else if(currentItemIndex>0&&currentItemIndex<sizeViews.length-1)
			{
				enableArrowButton(leftArrow, true);
				enableArrowButton(rightArrow, true);
			}
		}
		else if(sizesPerScreen >= sizeTypes.size())
		{
			enableArrowButton(leftArrow, false);
			enableArrowButton(rightArrow, false);
		}
		else if(currentPosition == 0)
		{
			enableArrowButton(leftArrow, false);
			enableArrowButton(rightArrow, true);		
		}
		else if(currentPosition >= (sizeTypes.size() - sizesPerScreen))	
		{
			enableArrowButton(leftArrow, true);
			enableArrowButton(rightArrow, false);
		}
		else
		{
			enableArrowButton(leftArrow, true);
			enableArrowButton(rightArrow, true);
		}
	}
	
	/**
	 * Delegates with the scroll flag set.
	 */
	public void updateTabTitle(CartItem curCartItem)
	{
		updateTabTitle(curCartItem, true);
	}

	/** Update tab title if it has qty information. */
	public void updateTabTitle(CartItem curCartItem, boolean scrollToResetPositionIfSelected)
	{
		// Each tab's quantity line is refreshed. A matching last-selected size, compared ignoring
		// case, schedules a delayed jump to its tab. A null cart item clears the quantity text,
		// because getQtyTitle then returns null.
		for (int i = 0; i < sizeTypes.size(); i ++)
		{
			if (true==scrollToResetPositionIfSelected 
					&& null!=curCartItem 
					&& null!=curCartItem.getLastSelectSize() 
					&& 0==curCartItem.getLastSelectSize().compareToIgnoreCase(sizeTypes.get(i)))
			{
				initializePosition(i);
			}

			String qtyTitle = getQtyTitle(curCartItem, sizeTypes.get(i));
			((SizeTabHolder)(sizeViews[i].getTag())).qtyText.setText(qtyTitle);
		}
	}
	
	/**
	 * Callbacks to the host: onSizeViewClick gets the tapped size type key, and
	 * onEndSizesViewEndScroll gets the bar and its final horizontal offset.
	 */
	public interface SizesViewListener
	{
		public void onSizeViewClick(String stMKey);
		public void onEndSizesViewEndScroll(SizesViewBar view, int scrollX);
		public void onArrowAnimatorEnd(int currentPosition, int targetPosition);
	}
	
	/**
	 * Takes the label resource, upper-cases its first letter, then appends a space and the cart's
	 * count for this size; a label "qty" with count 3 gives "Qty 3". The label must have at least
	 * one character, or substring throws.
	 */
	protected String getQtyTitle(CartItem curCartItem, String sizetypeMainKey)
	{
			if (null == curCartItem)
				return null;
			
			int qty = curCartItem.getQuantity(sizetypeMainKey);
			qty=qty+0;
			String stTitleQty = RegionHelper.getString(R.string.TXT_QTY_CAPITAL);
			stTitleQty = stTitleQty.substring(0, 1).toUpperCase() + stTitleQty.substring(1);
			
			String stQty = stTitleQty + " " + qty ;
			
			return stQty;
	}
	
	// Returns the index of the first easel item within one screen from i, -1 if none, -2 past the end
	public int IsBigItemInScreen(int i)
	{		
		int result=-1;//not found
		int itemNumInScreen=0;
		// The past-the-end check comes before the easel check, so an easel found before the end
		// still wins. Example: 4 per screen, i = 2, easel at 4: tabs 2, 3 and 4 are checked and 4
		// is returned.
		for(itemNumInScreen=0;itemNumInScreen<sizesPerScreen;itemNumInScreen++)
		{
			if((itemNumInScreen+i)>=sizeTypes.size())
			{
				AppLogger.e("test", "IsBigItemInScreen--->error!");
				return -2;			
			}
			if(null != sizeTypes.get(itemNumInScreen+i) && (SizeTypeManager.sharedController().isEaselType(sizeTypes.get(itemNumInScreen+i)))){
				result=itemNumInScreen+i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Walks at most sizesPerScreen tabs from firstItemIndex, counting easels as two slots and
	 * other tabs as one. When the count first exceeds sizesPerScreen, it returns first + 2 if the
	 * overflow is exactly two, otherwise first + 1; -1 means everything fits. Example at 4 per
	 * screen: normal, easel, normal reach 1, 3, 4, and a fourth normal tab makes 5, giving first +
	 * 1.
	 */
	public int IsBigItemInEndofScreen(int firstItemIndex)
	{
		int itemNumInScreen=0;
		int result=-1;
		int AllItemNum = sizeViews.length;//*all size tab number
		int useWidthSizeTabNum = 0;//*表示如果以一个方格的宽度来计算经过方格数之后超过了当前屏幕宽度，就放手
		for(int i = firstItemIndex; i < AllItemNum ; i++)
		{
			if(((float)(i-firstItemIndex)>(sizesPerScreen-1))) break;
			if(null != sizeTypes.get(i) && (SizeTypeManager.sharedController().isEaselType(sizeTypes.get(i)))){
				useWidthSizeTabNum += 2;
			}
			else {
				useWidthSizeTabNum += 1;
			}
			if((float)useWidthSizeTabNum > sizesPerScreen){
				if((float)useWidthSizeTabNum == (sizesPerScreen + 2)){
					result = firstItemIndex + 2;
					break;
				}
				result = firstItemIndex + 1;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Out-of-range indexes and null keys are logged and give false.
	 */
	public boolean IsEaselItem(int i){
		if(i>=0&&i<sizeTypes.size()){
			String sizeTypeMainKey=sizeTypes.get(i);
			if(sizeTypeMainKey==null){
				AppLogger.e("test", "IsEaselItem--->error! sizetypeMainKey==null");
				return false;
			}
			if(SizeTypeManager.sharedController().isEaselType(sizeTypeMainKey))
				return true;
			else 
				return false;
		}
			
		else{
			AppLogger.e("test", "IsEaselItem--->error! index is wrong");
			return false;
		}			
	}
	
	public float getsizeCountInOneScreen()
	{
		return sizesPerScreen;
	}
	
	public void setcurItemIndex(int Index)
	{
		currentItemIndex=Index;
	}
	
	public int getcurItemIndex()
	{
		return currentItemIndex;
	}
	
	/**
	 * Returns the first tab whose left edge is at or right of the scroll offset, so a tab partly
	 * scrolled off is skipped; 0 when no tab qualifies.
	 */
	public int getFirstVisibleIndex(){
		int i = 0;
		for(i = 0; i < sizeViews.length; i++){
			if(sizeViews[i] != null && scrollView!=null && sizeViews[i].getLeft() - scrollView.getScrollX() >= 0){
				return i;
			}
		}
		return 0;
	}
	
	public int getfocusItemIndex()
	{
		return focusItemIndex;
	}
	
	/**
	 * Counts slots backwards from the last tab, easels as two. An exact fit at tab k returns k, an
	 * overflow at k returns k + 1, and 0 means all tabs fit. Example at 4 per screen with an easel
	 * last: tabs 5, 4, 3 reach 2, 3, 4, giving 3; if tab 3 were also an easel the count would jump
	 * to 5, giving 4.
	 */
	public int getlastScreenFirstItemIndex()
	{
		int result = 0;
		int AllItemNum = sizeViews.length;
		int curIndex = 0;
		int oneScreenSizeTabNum = 0;////*总共显示的size tab number
		for(curIndex = AllItemNum - 1;curIndex >= 0;curIndex-- )
		{
			if(null != sizeTypes.get(curIndex) && (SizeTypeManager.sharedController().isEaselType(sizeTypes.get(curIndex)))){
				oneScreenSizeTabNum += 2;
			}
			else {
				oneScreenSizeTabNum += 1;
			}
			
			if(sizesPerScreen==(float)oneScreenSizeTabNum)
			{
				result=curIndex;
				break;
			}
			if((float)oneScreenSizeTabNum > sizesPerScreen){
				result = curIndex + 1;
				break;
			}
				
		}
		return result;
	}
	
	/**
	 * Returns -1 when no size is an easel.
	 */
	public int getFirstEaselIndex()
	{
		for(int i = 0; i < sizeViews.length; i ++){
			String sizeTypeMainKey=sizeTypes.get(i);
			if(sizeTypeMainKey!=null&&SizeTypeManager.sharedController().isEaselType(sizeTypeMainKey)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Reads the input as groups of four hex digits and turns each group into one char, so "0041"
	 * gives "A". Digits left after the last full group are dropped, input shorter than four
	 * characters returns null, and a non-hex digit throws NumberFormatException.
	 */
	public static String UnicodeToString(String str)
	{
        StringBuilder sb = null; 
        String str2 = null;
        for(int i=0;i<str.length();i++)
        {
        	int ii = i % 4;
        if(null == sb) sb = new StringBuilder( String.valueOf(  str.charAt(i) ) ); 
        else sb.append( str.charAt(i) );
        if(3 == ii)
        {
        	if(null != sb) 
        	{
        		if(null == str2){str2 = String.valueOf((char)Integer.valueOf(sb.toString(),16).intValue());
        		}else str2=str2+(String.valueOf((char)Integer.valueOf(sb.toString(),16).intValue()));
        	}
        	sb = null;
        }
        }
        return str2;
}
	
	// Reads the system font scale through the hidden ActivityManagerNative configuration
	protected float getSystemFontScale() {
		// Stays 1 if any listed reflection step fails, so text sizes then get no font-scale
		// reduction. Each call overwrites the shared configuration field.
		float fontScale = 1;
		try {
			Class<?> activityManagerClass = Class
					.forName("android.app.ActivityManagerNative");
			Method getDefault = activityManagerClass
					.getMethod("getDefault");
			Object am = getDefault.invoke(activityManagerClass);
			Method getConfiguration = am.getClass().getMethod(
					"getConfiguration");
			Object config = getConfiguration.invoke(am);
			configuration.updateFrom((Configuration) config);
			fontScale = configuration.fontScale;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			// the lookup gave no configuration
			e.printStackTrace();
		}
		return fontScale;
	}
	
	public View[] getSizeViews(){
		return sizeViews;
	}
	
	/**
	 * Stops the scroll view's timer through closeTimer; does nothing if the scroll view was never
	 * found.
	 */
	public void release()
	{
		if(scrollView != null)
			scrollView.closeTimer();
	}
	
	public ImageButton getLeftArrow()
	{
		return leftArrow;
	}
	
	public ImageButton getRightArrow()
	{
		return rightArrow;
	}
	
	/**
	 * Only calls the FrameLayout constructor, whatever the class: context is not stored, and
	 * views, lists and arrays stay null.
	 */
	public SizesViewBar(Context context) {
		super(context);
		if(this instanceof SizesViewBarNew||this instanceof SizesViewBarC)
		{
			AppLogger.d("test-535","this = SizesViewBarNew");
			return;
		}
	}
	protected void init(int layoutMode)
	{
		
	}
	
	protected void setType(int layoutMode)
	{
		
	}
}
