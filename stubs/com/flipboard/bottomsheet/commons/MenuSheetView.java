// Stand-in for the flipboard bottomsheet library's MenuSheetView: a sheet with a title and the items
// of a menu resource, as a list (icon and title in a row) or a grid (icon above title, three per row).
// Tapping an item hands it to the listener.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class MenuSheetView extends LinearLayout {
    private static final int GRID_COLUMNS = 3;

    private final MenuType menuType;
    private final OnMenuItemClickListener listener;
    private final Menu menu;
    private final LinearLayout itemsLayout;
    private int menuItemBackgroundColor = Color.WHITE;

    public enum MenuType {
        LIST,
        GRID
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener) {
        super(context);
        this.menuType = menuType;
        this.listener = listener;
        this.menu = new PopupMenu(context, this).getMenu();
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int padding = dip(16);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setPadding(padding, padding, padding, padding / 2);
            addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        addView(itemsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void inflateMenu(int menuResource) {
        new MenuInflater(getContext()).inflate(menuResource, menu);
        showItems();
    }

    public void setMenuItemBackgroundColor(int color) {
        menuItemBackgroundColor = color;
        showItems();
    }

    /**
     * Items go into plain LinearLayout rows that do not scroll, unlike the library, which lists
     * them in a ListView or GridView.
     */
    private void showItems() {
        itemsLayout.removeAllViews();
        LinearLayout row = null;
        int shown = 0;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            if (menuType == MenuType.LIST || shown % GRID_COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                itemsLayout.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            row.addView(newItemView(item), menuType == MenuType.LIST
                    ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    : new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            shown++;
        }
        // The last grid row keeps its columns the same width as the full rows.
        while (menuType == MenuType.GRID && row != null && row.getChildCount() < GRID_COLUMNS) {
            row.addView(new View(getContext()), new LayoutParams(0, 0, 1f));
        }
    }

    private View newItemView(final MenuItem item) {
        LinearLayout itemView = new LinearLayout(getContext());
        itemView.setOrientation(menuType == MenuType.LIST ? HORIZONTAL : VERTICAL);
        itemView.setGravity(menuType == MenuType.LIST ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
        itemView.setPadding(dip(16), dip(12), dip(16), dip(12));
        itemView.setBackgroundColor(menuItemBackgroundColor);
        itemView.setEnabled(item.isEnabled());
        if (item.getIcon() != null) {
            ImageView iconView = new ImageView(getContext());
            iconView.setImageDrawable(item.getIcon());
            itemView.addView(iconView, new LayoutParams(dip(40), dip(40)));
        }
        TextView titleView = new TextView(getContext());
        titleView.setText(item.getTitle());
        // a title on a dark item background (the India build's blue) is white, on a light one dark grey
        int background = menuItemBackgroundColor;
        titleView.setTextColor(Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114 < 128000 ? Color.WHITE : Color.DKGRAY);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(dip(8), dip(4), dip(8), 0);
        itemView.addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMenuItemClick(item);
                }
            }
        });
        return itemView;
    }

    private int dip(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
