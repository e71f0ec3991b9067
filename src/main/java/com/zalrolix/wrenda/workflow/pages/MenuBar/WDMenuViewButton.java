/*
 * A tappable menu cell with an ImageButton icon stacked above a one-line TextView title, inflated
 * from wd_menu_view_button. setButtonProperty fixes the icon size from the normal bitmap and
 * stores the click listener. setEnable wires or blanks the click and touch handlers, and
 * resetElementPosition stacks icon and title inside the cell's measured height. While enabled, a
 * press swaps in the pressed bitmap and text colour, and release or cancel restores them. The
 * touch handler returns false, so the click listener still fires.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;

public class WDMenuViewButton extends FrameLayout {

	protected Context context = null;
	protected ImageButton iconButton = null;
	protected TextView titleView = null;
	protected Bitmap normalBitmap = null;
	protected Bitmap pressedBitmap = null;
	/**
	 * Set by setButtonProperty; the enabled click handler forwards the tap through it.
	 */
	protected ButtonClickListener clickListener;
	protected boolean enabled = true;
	protected LayoutInflater layoutInflater;
	/**
	 * Icon size in pixels taken from the normal bitmap; both stay 0 until setButtonProperty runs.
	 */
	protected int buttonWidth = 0;
	protected int buttonHeight = 0;
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public WDMenuViewButton(Context context) {
		super(context);

		this.context = context;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.wd_menu_view_button, this, true);
        
        iconButton = (ImageButton)this.findViewById(R.id.mainButton);
		titleView = (TextView)this.findViewById(R.id.descText);
	}

	public interface ButtonClickListener {
		public void onClick(WDMenuViewButton v);
	}
	
	/**
	 * Width the menu reserves for this cell: with a 96 px icon and a title measuring 130 px, it
	 * returns 130.
	 */
	public int getButtonHorzontalSpace()
	{
		int gap = (int)this.titleView.getPaint().measureText(titleView.getText().toString());
		return Math.max(this.buttonWidth, gap);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);

		// Re-stacks the children once the real size is known, because resetElementPosition reads
		// getMeasuredHeight, which is 0 before the first measure.
		resetElementPosition();
	}
	
	public void resetElementPosition() {
		
		int buttonHeight = this.getMeasuredHeight();
		
		if(iconButton==null||titleView==null)
			return;
		
		int iconWidthTmp = this.buttonWidth;
		int iconHeightTmp = this.buttonHeight;
		
		if (titleView.getText().length() > 0) {
			int lineHeight = titleView.getLineHeight() + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
			int descMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
			
			int y = (int)((buttonHeight - lineHeight - descMargin - iconHeightTmp) * 0.52);
			
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)iconButton.getLayoutParams();
			layoutParams.topMargin = y;
			layoutParams.width = iconWidthTmp;
			layoutParams.height = iconHeightTmp;
			layoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			
			iconButton.setLayoutParams(layoutParams);
			
			layoutParams = (FrameLayout.LayoutParams)titleView.getLayoutParams();
			layoutParams.topMargin = y + iconHeightTmp;
			layoutParams.height = lineHeight;
			layoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			
			titleView.setLayoutParams(layoutParams);
			titleView.setVisibility(View.VISIBLE);
		} else {
			int descMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
			// Without a title the icon alone is centred: (150 - 3 - 60)*0.5 gives 43, and the
			// title view is hidden.
			int y = (int)((buttonHeight - descMargin - iconHeightTmp) * 0.50);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)iconButton.getLayoutParams();
			layoutParams.topMargin = y;
			layoutParams.width = iconWidthTmp;
			layoutParams.height = iconHeightTmp;
			layoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
			
			iconButton.setLayoutParams(layoutParams);
			titleView.setVisibility(View.GONE);
		}
	}
	
	public void setButtonProperty(Bitmap normalBitmap, Bitmap pressedBitmap, String title, ButtonClickListener clickListener) {
		
		// The bitmap's own size becomes the icon size, so normalBitmap cannot be null here.
		buttonWidth = normalBitmap.getWidth();
		buttonHeight = normalBitmap.getHeight();
		
		iconButton.setImageBitmap(normalBitmap);
		
		titleView.setText(title);
		
		this.normalBitmap = normalBitmap;
		this.pressedBitmap = pressedBitmap;
		this.clickListener = clickListener;
		
		// This is View.setEnabled, not setEnable; no handlers are installed until setEnable runs,
		// as WDMenuView does right after.
		setEnabled(true);
	}

	@SuppressLint("ClickableViewAccessibility")
	public void setEnable(boolean enable) {
		this.enabled = enable;
		iconButton.setEnabled(this.enabled);
		titleView.setEnabled(enable);
		
		// Resets the text to white on every call; the disabled branch then overrides it with the
		// caption colour.
		titleView.setTextColor(getResources().getColor(R.color.clrWhite));
		
		if (this.enabled) {
			final OnClickListener onClickListener = new OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(WDMenuViewButton.this);
                    }
                }
            };
            
            final OnTouchListener onTouchListener = new OnTouchListener(){

        		@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
        			ImageButton btnCtrl = iconButton;
        			TextView texCtrl = titleView;
        			if (event.getAction() == MotionEvent.ACTION_DOWN) {
        				if (pressedBitmap != null) {
        					btnCtrl.setImageBitmap(pressedBitmap);
        				}
        				texCtrl.setTextColor(getResources().getColor(R.color.clrBottomBarPressedText));
        			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
        				btnCtrl.setImageBitmap(normalBitmap);
        				texCtrl.setTextColor(getResources().getColor(R.color.title_text));
        			}
        			
        			return false;
        		}};
        		
			iconButton.setAlpha(1.0f);
			titleView.setAlpha(1.0f);
			
            iconButton.setOnClickListener(onClickListener);
			titleView.setOnClickListener(onClickListener);
			setOnClickListener(onClickListener);
            
            iconButton.setOnTouchListener(onTouchListener);
			titleView.setOnTouchListener(onTouchListener);
			setOnTouchListener(onTouchListener);
		} else {
			// No-op handlers replace any earlier enabled ones, so a disabled cell neither reacts
			// to a press nor calls clickListener.
			final OnClickListener onClickListener = new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Do nothing
				}};
				
			final OnTouchListener onTouchListener = new OnTouchListener(){

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Do nothing
					return false;
				}};
				
			titleView.setTextColor(getResources().getColor(R.color.caption_menu_text));
			iconButton.setAlpha(0.3f);
			
			iconButton.setOnClickListener(onClickListener);
			titleView.setOnClickListener(onClickListener);
			setOnClickListener(onClickListener);
            
            iconButton.setOnTouchListener(onTouchListener);
			titleView.setOnTouchListener(onTouchListener);
			setOnTouchListener(onTouchListener);
		}
	}
}
