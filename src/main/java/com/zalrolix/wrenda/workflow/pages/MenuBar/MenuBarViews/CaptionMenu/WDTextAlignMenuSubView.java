/*
 * Shows a three-row list of text alignments, each row with an icon and a label, and reports taps
 * as alignment changes. A tap highlights the tapped row at once, notifies the
 * CaptionChangeListener and rebinds the list. Rows are highlighted from currentAlign, which
 * changes only through setCurrentAlign. In the caption menus this loop closes because the
 * listener's handler pushes the chosen alignment back through setAlignMenuText into
 * setCurrentAlign.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.WDCaption;

@SuppressLint("NewApi")
public class WDTextAlignMenuSubView extends WDBaseCaptionMenuSubView {


	/** private data **/
    private ListView listView;
    private AlignAdapter adapter;
    private WDCaption.Alignment currentAlign;

    private static final int[] alignIcons = {R.drawable.menu_icon_alignleft,
        R.drawable.menu_icon_aligncenter, R.drawable.menu_icon_alignright};
    /**
     * Read once when the class loads, so the application instance must already exist by then. The
     * row count follows the length of this array.
     */
    private static final String[] alignLabels = PurpleRainApp.getLastInstance().getResources().getStringArray(R.array.text_menu_align);

	public WDTextAlignMenuSubView(Context context) {
		super(context);
        // Reuses the font menu's layout and its list view.
        inflater.inflate(R.layout.menu_caption_font, this, true);

        listView = (ListView) findViewById(R.id.list_font);
        adapter = new AlignAdapter();
        listView.setAdapter(adapter);

        listView.setBackgroundResource(R.color.clrBottomTabMenuBackground);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0, 1 and 2 map to left, center and right. Any other position stays
                // center.
                WDCaption.Alignment alignment = WDCaption.Alignment.CERTER;
                if (position == 0) {
                    alignment = WDCaption.Alignment.LEFT;
                } else if (position == 1) {
                    alignment = WDCaption.Alignment.CERTER;
                } else if (position == 2) {
                    alignment = WDCaption.Alignment.RIGHT;
                }

                // Paints the visible row views directly, so the highlight appears before the
                // rebind.
                for (int index=0; index<parent.getChildCount(); index++) {
                    if (position == index) {
                        parent.getChildAt(index).setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
                    } else {
                        parent.getChildAt(index).setBackgroundResource(android.R.color.transparent);
                    }
                }

                if (listener != null) {
                    listener.onTextAlignChanged(alignment);
                }

                // The rebind repaints rows from currentAlign. If the listener did not update it,
                // the previously selected alignment's row is highlighted again.
                adapter.notifyDataSetChanged();
            }
        });
	}
    public WDCaption.Alignment getCurrentAlign() {
        return currentAlign;
    }
    /**
     * Refreshes the rows so the highlight follows the new value. Null leaves every row
     * unhighlighted.
     */
    public void setCurrentAlign(WDCaption.Alignment alignment){
        currentAlign = alignment;
        adapter.notifyDataSetChanged();
    }



    private class AlignAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return alignLabels.length;
        }

        @Override
        public Object getItem(int pos) {
            return alignLabels[pos];
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup group) {
            LinearLayout linearLayout;
            // New rows are built with the image first and the text second, which is the child
            // order the recycle branch relies on.
            if (view == null) {
                view = new LinearLayout(getContext());
                linearLayout = (LinearLayout) view;
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);

                TextView textView = new TextView(getContext());
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                textView.setText(alignLabels[pos]);
                textView.setTextSize(18);
                textView.setTextColor(Color.WHITE);
                textView.setPadding(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0f), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f), 0, DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f));

                ImageView imageView = new ImageView(getContext());
                imageView.setImageResource(alignIcons[pos]);
                imageView.setPadding(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0f), DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f), 0, DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f));

                linearLayout.addView(imageView);
                linearLayout.addView(textView);
            } else {
                linearLayout = (LinearLayout) view;
                ((ImageView) linearLayout.getChildAt(0)).setImageResource(alignIcons[pos]);
                ((TextView) linearLayout.getChildAt(1)).setText(alignLabels[pos]);
            }

            WDCaption.Alignment alignment = getCurrentAlign();

            // Example: with currentAlign set to RIGHT, only the row at position 2 gets the
            // selected color; a null alignment leaves all rows transparent.
            if (alignment!=null && pos == 0 && alignment == WDCaption.Alignment.LEFT) {
                linearLayout.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
            } else if (alignment!=null && pos == 1 && alignment == WDCaption.Alignment.CERTER) {
                linearLayout.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
            } else if (alignment!=null && pos == 2 && alignment == WDCaption.Alignment.RIGHT) {
                linearLayout.setBackgroundResource(R.color.clrBottomTabMenuSelectedColor);
            } else {
                linearLayout.setBackgroundResource(android.R.color.transparent);
            }

            return view;
        }

    }
}
