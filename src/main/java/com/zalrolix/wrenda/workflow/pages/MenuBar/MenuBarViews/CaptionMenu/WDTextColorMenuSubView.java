/*
 * Shows a panel of circular color swatches and reports the tapped color to the caption menu
 * listener as a hex string. The constructor builds no buttons. Each size change posts a rebuild
 * that lays the swatches out in one row in landscape or two rows in portrait. Every rebuild
 * discards and recreates all buttons, so the chosen color is kept in selectedColor and reapplied.
 * setSelected updates the buttons on screen and records the color for later rebuilds.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleButton;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.WDCircleColorButton;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class WDTextColorMenuSubView extends WDBaseCaptionMenuSubView {

	private LinearLayout container;
	private int[] colors;
	/**
	 * Buttons currently on screen, cleared and refilled by every layoutButtons call; the click
	 * handler and setSelected walk this list to keep a single swatch selected.
	 */
	protected List<WDCircleColorButton> colorButtons = null;
	private Configuration configuration;
	
	/**
	 * Color reapplied to the matching swatch after each rebuild; an int field starts at 0, so
	 * until setSelected runs a swatch whose color value is 0 would come up selected.
	 */
	private int selectedColor;
	
	public WDTextColorMenuSubView(Context context, int[] colors) {
		super(context);
		this.colors = colors;
		inflater.inflate(R.layout.menu_text_color, this, true);
		container = (LinearLayout)findViewById(R.id.layout_container);
		colorButtons = new ArrayList<WDCircleColorButton>();
		configuration = context.getResources().getConfiguration();
	}

	/**
	 * Rebuilds the grid from scratch with the given number of rows; buttons are only ever placed
	 * in the first two rows.
	 */
	private void layoutButtons(int rows) {
		
		if (context == null) {
			return;
		}
		
		// Clearing both the views and the list keeps colorButtons matching what is shown after
		// repeated size changes.
		container.removeAllViews();
		colorButtons.clear();

		container.setBackgroundResource(R.color.clrBottomTabMenuBackground);
	
		LinearLayout[] rowLayouts = new LinearLayout[rows];
		for (int i=0; i<rowLayouts.length; ++i) {
			rowLayouts[i] = new LinearLayout(context);
			rowLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
			// Zero height with weight 1 splits the container's height evenly among the rows.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			params.weight = 1;
			params.gravity = Gravity.CENTER;
			rowLayouts[i].setLayoutParams(params);
			container.addView(rowLayouts[i]);
		}
		
		for (int i=0; i<colors.length; ++i)
		{

			WDCircleColorButton button = new WDCircleColorButton(context, colors[i]);
			button.clickListener = new WDCircleButton.OnClickListener() {
				@Override
				public void onClick(WDCircleButton button) {
					// The tapped button is selected first, then every other button in colorButtons
					// is cleared, so exactly one swatch in the list stays selected.
					button.setSelected(true);
					if (listener != null) {
						if (button instanceof WDCircleColorButton) {
							listener.onTextColorChanged(DeviceUtils.hexStringForColor(((WDCircleColorButton)button).getColor()));
						}
					}
					
					for (WDCircleColorButton b : colorButtons) {
						if (b != button) {
							b.setSelected(false);
						}
					}
				}

			};
			if (button.getColor() == selectedColor)
				 button.setSelected(true);
			LinearLayout buttonLayout = new LinearLayout(context);
			// Each swatch sits in a cell of zero width and weight 1, so a row's width is split
			// evenly among its swatches, with the button centered at a fixed 45 dp square.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			params.weight = 1;
			params.gravity = Gravity.CENTER;
			buttonLayout.setLayoutParams(params);
			buttonLayout.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 45), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 45));
			buttonParams.gravity = Gravity.CENTER;
			buttonLayout.addView(button, buttonParams);
			// in two-row layout the first half of the colors goes to the top row
			if (rows > 1) {
				// With 7 colors, 7 / 2 = 3, so indices 0 to 2 go to the top row and 3 to 6 to the
				// bottom; an odd count puts the extra swatch below.
				if (i < colors.length / 2) {
					rowLayouts[0].addView(buttonLayout);
				} else {
					rowLayouts[1].addView(buttonLayout);
				}
			} else {
				rowLayouts[0].addView(buttonLayout);
			}
			colorButtons.add(button);
		}
	
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int old_width, int old_height) 
	{
		super.onSizeChanged(width, height, old_width, old_height);
		
		// Posting defers the rebuild until after this size-change callback has returned, rather
		// than changing the view tree during it.
		Handler handler = new Handler();
		handler.post(new Runnable() {
            public void run() {
				// Orientations other than landscape or portrait trigger no rebuild, leaving any
				// existing buttons as they are.
				if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					layoutButtons(1);
				} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
					layoutButtons(2);
				}			
            }
        });
	}
	
	/**
	 * Marks only buttons whose color equals the argument as selected; a color matching no swatch
	 * clears them all.
	 */
	public void setSelected(int color) {
		for (WDCircleColorButton button : colorButtons) {
			if (button.getColor() != color)
			{
				button.setSelected(false);	
			}else{
				button.setSelected(true);
			}
		}
		// Stored so the next rebuild from onSizeChanged selects the same swatch.
		selectedColor = color;
	}
}
