/*
 * Lists the caption fonts from FontManager, each row drawn in its own typeface, and tells the
 * listener which font was tapped. A tap does not change currentFont; the adapter highlights only
 * the font last passed to setCurrentFont, so a caller must call it for the highlight to follow the
 * choice. Each tap passes both the tapped font and the current one to the listener, then redraws
 * the list.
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
import com.zalrolix.wrenda.mode.CaptionFont;
import com.zalrolix.wrenda.mode.FontManager;

@SuppressLint("NewApi")
public class WDTextFontMenuSubView extends WDBaseCaptionMenuSubView {

	/**
	 * Read once when the view is created; the adapter count and the click positions both index
	 * into this array.
	 */
	private CaptionFont[] fonts = FontManager.getInstance().getFontList();
	private ListView fontList;
	private FontListAdapter adapter;
	private CaptionFont currentFont;


	public WDTextFontMenuSubView(Context context) {
		super(context);
		inflater.inflate(R.layout.menu_caption_font, this, true);
		fontList = (ListView)findViewById(R.id.list_font);
		adapter = new FontListAdapter();
		fontList.setAdapter(adapter);
		fontList.setBackgroundResource(R.color.clrBottomTabMenuBackground);
		fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Colors the visible child whose index equals the tapped position; the redraw
				// below then reapplies backgrounds from currentFont through getView.
				for(int pi = 0;pi<parent.getChildCount();pi++)
				{
					if(position == pi)
					{
						parent.getChildAt(pi).setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
					}else{
						parent.getChildAt(pi).setBackgroundResource(android.R.color.transparent);
					}
				}
				if (listener != null) {
					// currentFont is still the previous choice here, since nothing in this handler
					// assigns it.
					listener.onTextFontChanged(fonts[position],currentFont);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void setCurrentFont(CaptionFont font) {
		currentFont = font;
		adapter.notifyDataSetChanged();
	}
	
	public CaptionFont getCurrentFont() {
		return currentFont;
	}
	
	private class FontListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return fonts.length;
		}

		@Override
		public Object getItem(int position) {
			return fonts[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every property is set again below rather than only when
			// the view is created.
			if (convertView == null) {
				convertView = new TextView(getContext());
			}
			
			TextView tv = (TextView) convertView;
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tv.setText(fonts[position].getFont_display_name());
			tv.setTextSize(18);
			tv.setTextColor(Color.WHITE);
			
			tv.setPadding(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2), 0, DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));
			tv.setTypeface(fonts[position].getTypeface());
			
			CaptionFont font = getCurrentFont();
			// Compared by reference, so the highlight needs the same CaptionFont instance that is
			// in the font list, not just an equal one.
			if (font != null && font == fonts[position]) {
				tv.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
			} else {
				tv.setBackgroundResource(R.color.clrBottomTabMenuBackground);
			}
			
			return convertView;
		}
	}
	
}
