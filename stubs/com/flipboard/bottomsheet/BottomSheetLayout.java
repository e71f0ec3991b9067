// Stand-in for the flipboard bottomsheet library's BottomSheetLayout: a FrameLayout whose own children
// are the content, and which shows one sheet view at a time along its bottom edge, over a dim layer
// that dismisses the sheet when tapped.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetLayout extends FrameLayout {
    private static final int DIM_COLOR = Color.argb(0x70, 0, 0, 0);

    private final List<OnSheetDismissedListener> onSheetDismissedListeners = new ArrayList<>();
    private final View dimView;
    private View sheetView;
    private boolean shouldDimContentView = true;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimView = new View(context);
        dimView.setBackgroundColor(DIM_COLOR);
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
    }

    /**
     * Sheet and dim layer appear at once, whereas the library slides the sheet up with an
     * animation and lets the user drag it.
     */
    public void showWithSheetView(View sheetView) {
        if (this.sheetView != null) {
            dismissSheet();
        }
        this.sheetView = sheetView;
        dimView.setBackgroundColor(shouldDimContentView ? DIM_COLOR : Color.TRANSPARENT);
        addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup.LayoutParams params = sheetView.getLayoutParams();
        int width = params != null ? params.width : ViewGroup.LayoutParams.MATCH_PARENT;
        addView(sheetView, new LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    /**
     * Lays the shown sheet out again (for example after the layout changed size).
     */
    public void peekSheet() {
        // The library's peekSheet animates the sheet to its peek height; this one only lays it out
        // again.
        if (sheetView != null) {
            requestLayout();
        }
    }

    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        removeView(sheetView);
        removeView(dimView);
        sheetView = null;
        // Listeners run at once, with no dismiss animation first.
        for (OnSheetDismissedListener listener : new ArrayList<>(onSheetDismissedListeners)) {
            listener.onDismissed(this);
        }
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
        dimView.setBackgroundColor(shouldDimContentView ? DIM_COLOR : Color.TRANSPARENT);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        if (!onSheetDismissedListeners.contains(listener)) {
            onSheetDismissedListeners.add(listener);
        }
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        onSheetDismissedListeners.remove(listener);
    }
}
