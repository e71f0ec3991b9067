/*
 * Lists caption text size choices, each label previewed at its own text size, and reports the
 * tapped size to the listener. Labels come from a string resource array, and list positions 0, 1
 * and 2 map to SMALL, MEDIUM and BIG in both the click handler and the adapter. A tap saves the
 * chosen size under the key last_size in PreferenceStore before notifying the listener. As with
 * the font list, the highlight follows only setCurrentSize, not taps.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.tools.PreferenceStore;

@SuppressLint("NewApi")
public class WDTextSizeMenuSubView extends WDBaseCaptionMenuSubView {
	private ListView sizeList;
	private SizeListAdapter adapter;
	private WDCaption.TextSize currentSize;
	/**
	 * Loaded when the class is first used and loaded again in each constructor; its length sets
	 * how many rows the list shows.
	 */
	private static String[] sizeLabels = PurpleRainApp.getLastInstance().getResources().getStringArray(R.array.text_menu_size);

	
	/**
	 * Redraws the list so getView moves the highlight to the new size; passing null clears all
	 * highlights.
	 */
	public void setCurrentSize(WDCaption.TextSize size) {
		currentSize = size;
		adapter.notifyDataSetChanged();
	}
	
	public WDCaption.TextSize getCurrentSize() {
		return currentSize;
	}

	public WDTextSizeMenuSubView(Context context) {
		super(context);
		inflater.inflate(R.layout.menu_caption_font, this, true);
		sizeList = (ListView)findViewById(R.id.list_font);
		sizeLabels = PurpleRainApp.getLastInstance().getResources().getStringArray(R.array.text_menu_size);
		adapter = new SizeListAdapter();
		sizeList.setAdapter(adapter);
		sizeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions outside 0 to 2 fall back to SMALL.
				WDCaption.TextSize size = WDCaption.TextSize.SMALL;
				if (position == 2) {
					size = WDCaption.TextSize.BIG;
				} else if (position == 1) {
					size = WDCaption.TextSize.MEDIUM;
				} else if (position == 0) {
					size = WDCaption.TextSize.SMALL;
				}
				
				// Saved before the listener runs, so the preference holds the tapped size even
				// when no listener is set.
				PreferenceStore.instance().putString("last_size", size.getValue());
				if (listener != null) {
					listener.onTextSizeChanged(size);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private class SizeListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return sizeLabels.length;
		}

		@Override
		public Object getItem(int position) {
			return sizeLabels[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// preview text size of each list entry: big, medium, small
		private float textSizeFor(int position)
		{
			// The values go to setTextSize, which reads them as scaled pixels; any position other
			// than 1 or 2 gets 12.
			if (position == 2) {
				return 18.26087F;
			} else if (position == 1) {
				return 15.130436F;
			}
			return 12.0F;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new TextView(getContext());
			}
			
			TextView tv = (TextView) convertView;
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tv.setText(sizeLabels[position]);
			tv.setTextSize(textSizeFor(position));
			tv.setTextColor(Color.WHITE);
			
			tv.setPadding(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5), 0, DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5));
			

			// Each of positions 0 to 2 is highlighted only when currentSize equals its matching
			// size; a null currentSize or any other position gets a transparent background.
			// Because views are recycled, every branch sets a background so an old highlight does
			// not carry over.
			WDCaption.TextSize size = getCurrentSize();
			if (size != null && position == 2) {
				if (size == WDCaption.TextSize.BIG) {
					tv.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
				} else {
					tv.setBackgroundResource(android.R.color.transparent);
				}
			}
			else if (size != null && position == 1) {
				if (size == WDCaption.TextSize.MEDIUM) {
					tv.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
				} else {
					tv.setBackgroundResource(android.R.color.transparent);
				}
			}
			else if (size != null && position == 0) {
				if (size == WDCaption.TextSize.SMALL) {
					tv.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
				} else {
					tv.setBackgroundResource(android.R.color.transparent);
				}
			} else {
				tv.setBackgroundResource(android.R.color.transparent);
			}
				
			return convertView;
		}
		
	}
}
