// Stand-in for an icon-and-title tab indicator of a ViewPager (not in the served viewpagerindicator
// library): a horizontally scrolling row of tabs, one per page, each with the page's icon (from an
// IconPagerAdapter) above its title. Tapping a tab selects its page; tapping the selected tab again
// tells the reselected listener.
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconTitlePageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    protected final LinearLayout tabLayout;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private OnTabReselectedListener onTabReselectedListener;
    protected int selectedTabIndex;

    /**
     * Told when the selected tab is tapped again.
     */
    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    public IconTitlePageIndicator(Context context) {
        this(context, null);
    }

    public IconTitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        onTabReselectedListener = listener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /**
     * Builds the tabs again from the pager's adapter: titles, icons (which may depend on the
     * selection) and the selected tab.
     */
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        if (adapter == null) {
            return;
        }
        IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            tabLayout.addView(newTabView(i, adapter.getPageTitle(i), iconAdapter != null ? iconAdapter.getIconResId(i) : 0),
                    newTabLayoutParams());
        }
        if (count > 0) {
            setCurrentItem(viewPager.getCurrentItem());
        }
        requestLayout();
    }

    public void setCurrentItem(int item) {
        selectedTabIndex = item;
        if (viewPager != null && viewPager.getCurrentItem() != item) {
            viewPager.setCurrentItem(item);
        }
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setSelected(i == item);
        }
        final View selectedTab = tabLayout.getChildAt(item);
        if (selectedTab != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    int left = selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2;
                    smoothScrollTo(Math.max(left, 0), 0);
                }
            });
        }
        invalidate();
    }

    protected LinearLayout.LayoutParams newTabLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private View newTabView(final int index, CharSequence title, int iconResId) {
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding / 2, padding, padding / 2);
        // as wide as a tab of a tab bar at least, so that the titles of the other tabs fit in one of this width
        tab.setMinimumWidth(9 * padding);
        ImageView icon = new ImageView(getContext());
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
        }
        tab.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setMaxLines(2);
        tab.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int oldSelected = viewPager != null ? viewPager.getCurrentItem() : selectedTabIndex;
                setCurrentItem(index);
                if (oldSelected == index && onTabReselectedListener != null) {
                    onTabReselectedListener.onTabReselected(index);
                }
            }
        });
        return tab;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
