package com.zalrolix.wrenda;

import com.zalrolix.fpin.R;

/**
 * Attribute sets that custom views read from their layout attributes.
 */
public class DebugLog {
    public static class CirclePageIndicatorStyleable {
        /**
         * 0 android:orientation, 1 android:background, 2 centered, 3 fillColor, 4 pageColor,
         * 5 radius, 6 snap, 7 strokeColor, 8 strokeWidth.
         */
        public static final int[] CirclePageIndicator = R.styleable.CirclePageIndicator;
        /**
         * 0 menuRootLayoutId, 1 menuScrollDrawerEnabled.
         */
        public static final int[] DrawMenuScrollView = R.styleable.DrawMenuScrollView;
    }
}
