/*
 * Builds and drives a horizontal, scrollable bar of size tabs for the select-size screen. The
 * constructor reads the display metrics, font scale and screen class once, then init builds one
 * tab per visible size type of a group inside sizesBar, with a 1dp transparent divider before each
 * tab and one after the last. Arrow clicks scroll by one tab width and snap to the nearest
 * divider, or step by item index when useIndexScroll is set. adjustArrowButtonStates then enables
 * or dims the arrows. Touch, focus and quantity methods recolor or relabel tabs through the
 * SizeTabHolder kept as each view's tag. arrowAnimator slides the container between three rects
 * captured in onLayout, and animationHandler re-lays the container out at the target rect.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.tools.AppLogger;

import java.lang.reflect.InvocationTargetException;

@SuppressLint("NewApi")
public class SizesViewBarNew extends SizesViewBar {

    /**
     * Title size worked out once in the constructor after the screen and font-scale adjustments;
     * init restarts titleTextSize from it on each call, so per-group reductions never pile up
     * across setType calls.
     */
    protected int baseTextSize = 18;
    /**
     * Scratch configuration that getSystemFontScale copies the system configuration into before
     * reading fontScale.
     */
    protected Configuration configuration2 = new Configuration();

    /**
     * True from onAnimationStart until onAnimationEnd; arrowAnimator returns early while it is
     * set.
     */
    boolean isAnimating = false;
    /** 0 = photos, 1 = posters, 2 = easel panels, as SizesTypeBar numbers them */
    protected int groupType = 0;
    /**
     * Receives message 1000 that arrowAnimator posts when its slide ends. A TranslateAnimation
     * moves only the drawing, so the container is laid out for real at the rect captured in
     * onLayout that matches arg1 (the toPos): 0 uses bounds, 1 uses clipBounds, 2 uses tempBounds.
     * Any other arg1 only clears the animation.
     */
    private Handler animationHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1000){
                container.clearAnimation();
                if(msg.arg1 == 0){
                    container.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
                }
                else if(msg.arg1 == 1){
                    container.layout(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom);
                }
                else if(msg.arg1 == 2){
                    container.layout(tempBounds.left, tempBounds.top, tempBounds.right, tempBounds.bottom);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Order of work matters: the views and arrows are looked up, the display and font metrics read
     * and baseTextSize fixed before init(defaultType) runs last, because init and newSizeView size
     * everything from those fields.
     */
    public SizesViewBarNew(Context context, SizesViewListener listener, boolean isSelectFromOrderInfo, int defaultType) {
        super(context);

        // With index scrolling off, the arrows move by pixels and snap to dividers, and
        // newSizeView gives easel sizes a single tab width instead of a double one.
        useIndexScroll = false;


        this.context = context;
        if(isSelectFromOrderInfo)
            layoutMode = 1;
        else
            layoutMode = 0;

        // The tab whose index equals layoutMode starts focused: tab 1 when opened from order info,
        // tab 0 otherwise.
        focusItemIndex = layoutMode;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.selectsize_sizesbar, this, true);

        // A cached typeface is preferred; otherwise FontHelper loads it.
        if(TypefaceCache.medium != null){
            titleTypeface = TypefaceCache.medium;
        }
        else {
            titleTypeface = FontHelper.getInstance().getTypeface(context,
                    FontHelper.FONT_TYPE.ROBOTO_MEDIUM);
        }

        if(TypefaceCache.medium != null){
            qtyTypeface = TypefaceCache.regular;
        }
        else {
            qtyTypeface = FontHelper.getInstance().getTypeface(context,
                    FontHelper.FONT_TYPE.ROBOTO_REGULAR);
        }

        // keep callback
        this.listener = listener;

        // These three layouts are the arrow's left, middle and right slots; container is the one
        // arrowAnimator moves, and onLayout records all three rects for animationHandler.
        container = (LinearLayout)findViewById(R.id.layout_arrow_left);
        container.setVisibility(VISIBLE);
        content = (LinearLayout)findViewById(R.id.layout_arrow_middle);
        footer = (LinearLayout)findViewById(R.id.layout_arrow_right);

        leftArrow = (ImageButton) findViewById(R.id.leftArrow);
        leftArrow.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickLeftArrow();
            }
        });

        rightArrow = (ImageButton) findViewById(R.id.rightArrow);
        rightArrow.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickRightArrow();
            }
        });

        scrollView = (FixedHorizontalScrollView) findViewById(R.id.s_layout);
        // onClick clears userScrolling, and onEndScroll passes the final scroll x on to the
        // listener when one is set.
        scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.OnEndScrollListener() {

            public void onClick() {
                userScrolling = false;
            }

            @Override
            public void onEndScroll(FixedHorizontalScrollView scroll, int screenX) {
                if (SizesViewBarNew.this.listener != null) {
                    AppLogger.debug("test", "onEndScroll");
                    SizesViewBarNew.this.listener.onEndSizesViewEndScroll(
                            SizesViewBarNew.this, screenX);
                }
            }

        });

        // Metrics are read once here; widthPixels and density later drive itemSpacing, itemHeight
        // and the divider sizes in init.
        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        isTablet = PurpleRainApp.getLastInstance().isPossibleTabletDevice();
        screenSize = PurpleRainApp.getLastInstance().getTabletScreenSize();

        // Below 4 inches the title is 18, or 16 at 320 px wide or less. Larger screens use 18 with
        // qty text 12 at 480 dpi or more, and 19 otherwise.
        if(screenSize<4.0){

            titleTextSize = 18;

            if(displayMetrics.widthPixels <= 320){
                titleTextSize = titleTextSize - 2;
            }
        }
        else{
            if(displayMetrics.densityDpi>=480){
                titleTextSize = 18;
                qtyTextSize = 12;
            }
            else{
                titleTextSize = 19;
            }
        }

        // Larger system fonts shrink the title: at fontScale 1.15 a 360 px wide small phone goes
        // from 18 to 16, and at 1.3 or more it loses 4.
        fontScale = getSystemFontScale();
        if(fontScale>=1.3f)
            titleTextSize = titleTextSize - 4;
        else if(fontScale>=1.2f)
            titleTextSize = titleTextSize - 3;
        else if(fontScale>=1.1f)
            titleTextSize = titleTextSize - 2;

        baseTextSize = titleTextSize;

        init(defaultType);

    }

    /**
     * Reads the system font scale through reflection on
     * ActivityManagerNative.getDefault().getConfiguration(). It returns 1.0, which means no text
     * reduction, when the class, a method or the configuration cannot be reached.
     */
    @Override
    protected float getSystemFontScale() {

        float systemFontScale = 1.0f;

        try {
            Class fontScaleClass = Class.forName("android.app.ActivityManagerNative");
            try{
                // getDefault is static, so the object passed to invoke is ignored.
                Object fontScaleObject = fontScaleClass.getMethod("getDefault").invoke(fontScaleClass);
                Object configuration = fontScaleObject.getClass().getMethod("getConfiguration").invoke(fontScaleObject);
                configuration2.updateFrom((Configuration)configuration);
                systemFontScale = configuration2.fontScale;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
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
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return systemFontScale;
    }

    /**
     * Rebuilds every tab for one size group. The context must be a SelectSizeActivity, because its
     * current cart item decides whether the square-source size list is used.
     */
    @Override
    protected void init(int groupSizeType) {

        titleTextSize = baseTextSize;

        // Group type 2 sets lastPosition to 1, which halves the tabs per screen further down.
        if(groupSizeType==2)
            lastPosition = 1;
        else
            lastPosition = 0;

        // get sizes
        ShoppingCart.CartItem cartItem = ((SelectSizeActivity)(context)).getCartItem(((SelectSizeActivity)(context)).getCurrentItem());
        // Without a cart item the non-square size list is used.
        boolean isSquareSource = false;
        if(cartItem!=null) {
            isSquareSource = cartItem.isSquare();
        }
        sizeTypes = SizeTypeManager.sharedController().getVisibleSizeTypes_ByGroupType(groupSizeType, isSquareSource);
        sizeTitles = SizeTypeManager.sharedController().getVisibleSizeTypeStandardTitles_ByGroupType(groupSizeType, isSquareSource);




        // Reset for every group, so the easel group halves this init's value and not the last one.
        sizesPerScreen = 4f;

        // Tablets get more tabs per screen and a title 2 smaller. A 6-inch tablet gets 5 tabs only
        // when wider than 720 px; otherwise it keeps 4 and the title size is unchanged.
        if (isTablet) {
            if(screenSize >= 9){
                sizesPerScreen = 8;
                titleTextSize = titleTextSize - 2;
            }
            else if(screenSize >= 8){
                sizesPerScreen = 7;
                titleTextSize = titleTextSize - 2;
            }
            else if(screenSize >= 7){
                sizesPerScreen = 6;
                titleTextSize = titleTextSize - 2;
            }
            else if(screenSize >= 6){
                if(displayMetrics.widthPixels > 720) {
                    sizesPerScreen = 5;
                    titleTextSize = titleTextSize - 2;
                }
            }


        } else {
            // outside the US only 4 sizes are shown per screen, whatever the phone size
            if(!RegionHelper.isUS()){
                sizesPerScreen = 4f;

                titleTextSize = titleTextSize - 3;
            }

        }

        // Outside group 2 the count per screen never exceeds the number of sizes, so 3 sizes on a
        // 10-inch tablet give 3, not 8.
        if(lastPosition==0&&sizesPerScreen>sizeTypes.size()){
            sizesPerScreen = sizeTypes.size();
        }

        // In group 2 the count is halved first and then capped, so 8 on a 10-inch tablet becomes
        // 4, and then 3 if only 3 sizes exist. On a phone 4 becomes 2.
        if(lastPosition==1){
            sizesPerScreen = sizesPerScreen/2;
        }
        if(lastPosition==1&&sizesPerScreen>sizeTypes.size()){
            sizesPerScreen = sizeTypes.size();
        }

        // If everything fits, neither arrow is usable; otherwise the bar starts at the left edge,
        // so only the right arrow is enabled.
        if(sizeTypes.size() <= sizesPerScreen){
            enableArrowButton(leftArrow, false);
            enableArrowButton(rightArrow, false);
        }
        else{
            enableArrowButton(leftArrow, false);
            enableArrowButton(rightArrow, true);
        }

        // leave room for the 26dp arrows on both sides when not all sizes fit
        if(sizeTypes.size() <= sizesPerScreen){
            // Both formulas divide the width left after the n+1 rounded 1dp dividers by the tabs
            // per screen. At 1080 px and density 3 with 4 tabs, (1080 - 3*5) / 4 gives 266 when
            // all fit, and (1080 - 78*2 - 15) / 4 gives 227 with arrows.
            itemSpacing = (int) ((displayMetrics.widthPixels - (int) (1f * displayMetrics.density + 0.5)
                    * (sizesPerScreen + 1)) / sizesPerScreen);
        }
        else{
            itemSpacing = (int) ((displayMetrics.widthPixels - (int) (26f * displayMetrics.density) * 2 - (int) (1f * displayMetrics.density + 0.5)
                    * (sizesPerScreen + 1)) / sizesPerScreen);
        }

        // Each tab is 50dp tall, 150 px at density 3.
        itemHeight = (int) (50 * displayMetrics.density);

        // create views
        sizeViews = new View[sizeTypes.size()];

        // free data
        if (this.sizesBar == null) {
            // The first init only looks the bar up. Later calls must empty it before re-adding
            // tabs. Because && binds tighter than ||, removeAllViews runs whenever the device is
            // not low on memory or the API level is 11 or higher, and recycleViewTree runs
            // otherwise.
            this.sizesBar = (LinearLayout) findViewById(R.id.sizesBar_layout);
        }
        else if (!DeviceUtils.isLowMemory(context) && !PurpleRainApp.lowMemory
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB))
            this.sizesBar.removeAllViews();
        // release drawables and child views on low memory devices
        else
            recycleViewTree(this.sizesBar);

        // There are n+1 transparent dividers, 1dp by 30dp. dividers[i].getLeft() is the left edge
        // of tab i, which makes the dividers the snap targets the arrow handlers search.
        dividers = new ImageView[sizeTypes.size() + 1];
        dividers[0] = new ImageView(context);
        dividers[0].setBackgroundColor(Color.argb(0, 255, 255, 255));
        dividers[0].setLayoutParams(new LinearLayout.LayoutParams(
                (int) (displayMetrics.density * 1 + 0.5),
                (int) (30 * displayMetrics.density)));
        sizesBar.addView(dividers[0]);

        for (int i = 0; i < sizeTypes.size(); i++) {
            sizeViews[i] = newSizeView(i);
            sizesBar.addView(sizeViews[i]);
            dividers[i + 1] = new ImageView(context);
            dividers[i + 1].setBackgroundColor(Color.argb(0, 255, 255, 255));
            dividers[i + 1]
                    .setLayoutParams(new LinearLayout.LayoutParams(
                            (int) (displayMetrics.density * 1 + 0.5),
                            (int) (30 * displayMetrics.density)));
            sizesBar.addView(dividers[i + 1]);
        }

        // Computed only after sizeViews is filled, because getlastScreenFirstItemIndex walks
        // sizeViews.length.
        lastScreenFirstIndex = getlastScreenFirstItemIndex();


    }

    /**
     * Scrolls one tab to the left, by index or by pixels depending on useIndexScroll.
     */
    @Override
    protected void onClickLeftArrow() {

        if (useIndexScroll) {

            if (currentItemIndex <= 0) {
                return;
            }

            currentItemIndex = currentItemIndex - 1;

            // If an easel size lies in the window that starts at the new index, the index steps
            // back once more. A result of -2 means the window runs past the last size, and the
            // click does nothing further.
            int nResult = IsBigItemInScreen(currentItemIndex);
            if (nResult > 0) {
                if (currentItemIndex > 0) {
                    currentItemIndex = currentItemIndex - 1;
                } else {
                    return;
                }
            } else if (nResult == -2) {
                AppLogger.error("test", "onClickLeftArrow--->error!");
                return;
            }

            userScrolling = true;
            scrollView.smoothScrollTo(sizeViews[currentItemIndex].getLeft(), 0);
            adjustArrowButtonStates(currentItemIndex);
        } else {

            // Pixel mode targets one itemSpacing left of the current scroll and picks the first
            // divider within half a spacing of it. With dividers 230 px apart and scrollX 460, the
            // target is 233, divider 1 at 230 matches, and the arrows are updated for index 1. If
            // no divider matches, nothing scrolls.
            int targetX = scrollView.getScrollX() - itemSpacing;

            int mark = -1;

            for (int i = 0; i < dividers.length; i++) {
                int firstPart = Math.abs(targetX - dividers[i].getLeft());
                if (firstPart <= (itemSpacing / 2)) {
                    mark = i;

                    scrollView.smoothScrollTo(dividers[mark].getLeft(), 0);
                    adjustArrowButtonStates(mark);
                    break;
                } else {
                    continue;
                }
            }

        }

    }

    /**
     * Mirror of onClickLeftArrow: one tab to the right, with the same easel skip and the same
     * divider snapping.
     */
    @Override
    protected void onClickRightArrow() {

        if (useIndexScroll) {

            if (currentItemIndex >= sizeViews.length - 1) {
                return;
            }

            currentItemIndex = currentItemIndex + 1;

            // Finding an easel in the new window pushes the index one further right, unless it is
            // already on the last tab.
            int nResult = IsBigItemInScreen(currentItemIndex);
            if (nResult > 0) {
                if (currentItemIndex < sizeViews.length - 1) {
                    currentItemIndex = currentItemIndex + 1;
                } else {
                    return;
                }
            } else if (nResult == -2) {
                AppLogger.error("test", "onClickRightArrow--->error!");
                return;
            }

            userScrolling = true;
            scrollView.smoothScrollTo(sizeViews[currentItemIndex].getLeft(), 0);
            adjustArrowButtonStates(currentItemIndex);
        } else {

            // The target is one itemSpacing right of the current scroll; the divider nearest to it
            // within half a spacing becomes the new first visible tab.
            int targetX = scrollView.getScrollX() + itemSpacing;

            int mark = -1;

            for (int i = 0; i < dividers.length; i++) {
                int firstPart = Math.abs(targetX - dividers[i].getLeft());
                if (firstPart <= (itemSpacing / 2)) {
                    mark = i;

                    scrollView.smoothScrollTo(dividers[mark].getLeft(), 0);
                    adjustArrowButtonStates(mark);
                    break;
                } else {
                    continue;
                }
            }

        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        AppLogger.error("test-535", "onLayout");
        // Each rect is captured only on the first layout, so later passes, including the ones
        // animationHandler forces on container, never overwrite the positions the animation
        // returns to.
        if(bounds == null){
            bounds = new Rect(container.getLeft(), container.getTop(), container.getRight(), container.getBottom());
            AppLogger.error("test-535", "onLayout--->arrowInitPos_Left: " + bounds.left + " " + bounds.top + " " + bounds.right + " " + bounds.bottom);
        }
        if(clipBounds == null){
            clipBounds = new Rect(content.getLeft(), content.getTop(), content.getRight(), content.getBottom());
            AppLogger.error("test-535", "onLayout--->arrowInitPos_Middle: " + clipBounds.left + " " + clipBounds.top + " " + clipBounds.right + " " + clipBounds.bottom);
        }
        if(tempBounds == null){
            tempBounds = new Rect(footer.getLeft(), footer.getTop(), footer.getRight(), footer.getBottom());
            AppLogger.error("test-535", "onLayout--->arrowInitPos_Right: " + tempBounds.left + " " + tempBounds.top + " " + tempBounds.right + " " + tempBounds.bottom);
        }

    }

    /**
     * Jumps without animation so that tab position is first on screen.
     */
    @Override
    protected void initializePosition( final int position) {

        // Posted rather than run directly, so getLeft() is read after the pending layout pass has
        // placed the tabs. Called during init, it would otherwise read 0.
        Runnable runnable = new Runnable() {
            public void run() {
                scrollView.scrollTo(sizeViews[position].getLeft(), 0);
                adjustArrowButtonStates(position);
            }
        };
        Handler handler = new Handler();
        handler.post(runnable);

    }

    /**
     * Full alpha for enabled and half alpha for disabled, using the float setAlpha from API 11 and
     * the 0 to 255 int form below it.
     */
    @SuppressLint("NewApi")
    @Override
    protected void enableArrowButton(ImageButton button, Boolean enabled) {
        if (enabled) {
            if(Build.VERSION.SDK_INT>=11)
                button.setAlpha(1f);
            else
                button.setAlpha(255);
            button.setEnabled(true);
            button.setVisibility(VISIBLE);


        } else {
            if(Build.VERSION.SDK_INT>=11)
                button.setAlpha(0.5f);
            else
                button.setAlpha(125);
            button.setEnabled(false);

            // A disabled arrow stays INVISIBLE while sizes overflow, so it keeps the 26dp that
            // itemSpacing subtracted. It becomes GONE when all sizes fit, matching the width
            // formula without arrows. It is also GONE before sizeTypes is set.
            if (sizeTypes != null && sizesPerScreen < sizeTypes.size())
                button.setVisibility(INVISIBLE);
            else
                button.setVisibility(GONE);
        }
    }

    /**
     * Inflates one tab, sizes it from itemSpacing and itemHeight, sets its fonts and title, and
     * wires its touch and click handlers through a SizeTabHolder stored as the tag.
     */
    @Override
    protected View newSizeView(int tabIndex) {
        View view = inflater.inflate(R.layout.size_tab_item, null, true);

        SizeTabHolder holder = new SizeTabHolder();
        holder.position = tabIndex;
        holder.root = (LinearLayout) view.findViewById(R.id.root_size_tab_item);
        holder.textLayout = (LinearLayout) view.findViewById(R.id.layout_text);
        holder.sizeText = (TextView) view.findViewById(R.id.text_size);
        holder.qtyText = (TextView) view.findViewById(R.id.text_qty);
        holder.sizeText.setSingleLine();
        holder.sizeText.setTextSize(titleTextSize);

        // The qty text is reduced by the same font-scale steps as the title, starting from
        // qtyTextSize rather than the title size.
        int qtyTextSize_final = qtyTextSize;

        if(fontScale>=1.3f)
            qtyTextSize_final = qtyTextSize - 4;
        else if(fontScale>=1.2f)
            qtyTextSize_final = qtyTextSize - 3;
        else if(fontScale>=1.1f)
            qtyTextSize_final = qtyTextSize - 2;

        holder.qtyText.setTextSize(qtyTextSize_final);

        if (titleTypeface != null) {
            holder.sizeText.setTypeface(titleTypeface);
        }
        if (qtyTypeface != null) {
            holder.qtyText.setTypeface(qtyTypeface);
        }

        String sizeTypeMainKey = sizeTypes.get(tabIndex);

        // An easel size gets a double-width tab only in index-scroll mode; with useIndexScroll
        // false, every tab is one itemSpacing wide.
        if(sizeTypeMainKey!=null && SizeTypeManager.sharedController().isEaselType(sizeTypeMainKey) && useIndexScroll){
            holder.isEaselSize = true;
            holder.sizeText.setWidth(itemSpacing*2);
            holder.sizeText.setHeight(itemHeight);
            holder.qtyText.setWidth(itemSpacing*2);
            holder.qtyText.setHeight(itemHeight);
            LinearLayout.LayoutParams rootC = new LinearLayout.LayoutParams(itemSpacing*2, itemHeight);
            rootC.width = itemSpacing*2;
            holder.root.setLayoutParams(rootC);

            if(screenSize<4){
                LinearLayout.LayoutParams textC = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                textC.leftMargin = 0;
                textC.rightMargin = 0;
                holder.textLayout.setLayoutParams(textC);
            }
        }
        else{
            holder.isEaselSize = false;
            holder.sizeText.setWidth(itemSpacing);
            holder.sizeText.setHeight(itemHeight);
            holder.qtyText.setWidth(itemSpacing);
            holder.qtyText.setHeight(itemHeight);

            LinearLayout.LayoutParams rootC = new LinearLayout.LayoutParams(itemSpacing, itemHeight);
            rootC.width = itemSpacing;
            holder.root.setLayoutParams(rootC);

            // The right margin is in raw pixels and grows with the density bucket, for example 10
            // px at 240 dpi and 16 px at 480 dpi. Below 120 dpi it stays 0.
            LinearLayout.LayoutParams textC = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            textC.leftMargin = 0;

            // right margin grows with the screen density
            if(displayMetrics.densityDpi>=480){
                textC.rightMargin = 16;
            }else if(displayMetrics.densityDpi>=360){
                textC.rightMargin = 13;
            }else if(displayMetrics.densityDpi>=240){
                textC.rightMargin = 10;
            }else if(displayMetrics.densityDpi>=120){
                textC.rightMargin = 7;
            }

            holder.textLayout.setLayoutParams(textC);
        }

        view.setTag(holder);


        // set title
        // replace space with &#x2009
        String key = sizeTypes.get(tabIndex);
        String title = sizeTitles.get(tabIndex);

        // Easel tabs show the standard title from SizeTypeManager, while the others show
        // sizeTitles with every space swapped for the character UnicodeToString builds.
        if(SizeTypeManager.sharedController().isEaselType(key)){
            holder.sizeText.setText(SizeTypeManager.sharedController().getSizeTypeStandardTitle(key));
        }
        else
        {
            title = title.replace(" ", UnicodeToString("2009"));
            holder.sizeText.setText(title);
        }

        holder.sizeText.setGravity(Gravity.CENTER);

        // set touch listener
        view.setOnTouchListener(new OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the click listener below still receive the tap after the
                // recoloring.
                SizeTabHolder holder = (SizeTabHolder) v.getTag();
                setSizeViewTouchState(holder.position, event);

                return false;
            }
        });

        view.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (listener != null) {
                    // The position stored in the holder maps the tapped view back to its size key.
                    SizeTabHolder holder = (SizeTabHolder) v.getTag();
                    listener.onSizeViewClick(sizeTypes.get(holder.position));
                }
            }

        });

        return view;
    }

    /**
     * While a finger is down or moving, the tab shows the pressed color. Any other action restores
     * the focused color if this tab holds focus, or the unfocused color if not. Exceptions, such
     * as a position outside sizeViews, are printed and ignored.
     */
    @Override
    protected void setSizeViewTouchState(int position, MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                ((SizeTabHolder) sizeViews[position].getTag()).sizeText.setTextColor(0xFF5BD6D6);
                ((SizeTabHolder) sizeViews[position].getTag()).qtyText.setTextColor(0xFF5BD6D6);
            } else {
                if (focusItemIndex == position) {
                    ((SizeTabHolder) sizeViews[position].getTag()).sizeText.setTextColor(0xFFFFFFFF);
                    ((SizeTabHolder) sizeViews[position].getTag()).qtyText.setTextColor(0xFFFFFFFF);
                }
                else {
                    ((SizeTabHolder) sizeViews[position].getTag()).sizeText.setTextColor(0xFFBFFFFF);
                    ((SizeTabHolder) sizeViews[position].getTag()).qtyText.setTextColor(0xFFBFFFFF);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recolors every tab. A position outside the range leaves all tabs unfocused and
     * focusItemIndex unchanged.
     */
    @Override
    public void setSizeViewFocus(int position) {
        for (int i = 0; i < sizeViews.length; i++) {
            if (i == position) {
                ((SizeTabHolder) sizeViews[i].getTag()).sizeText.setTextColor(0xFFFFFFFF);
                ((SizeTabHolder) sizeViews[i].getTag()).qtyText.setTextColor(0xFFFFFFFF);
                focusItemIndex = i;
            }
            else{
                ((SizeTabHolder) sizeViews[i].getTag()).sizeText.setTextColor(0xFFBFFFFF);
                ((SizeTabHolder) sizeViews[i].getTag()).qtyText.setTextColor(0xFFBFFFFF);
            }
        }
    }

    /**
     * Index mode decides from currentItemIndex, and also treats position equal to
     * lastScreenFirstIndex as the last screen. Pixel mode uses position as the first visible tab:
     * with 7 sizes and 4 per screen, position 3 or more enables only the left arrow.
     */
    @Override
    public void adjustArrowButtonStates(int position) {

        if (useIndexScroll) {
            if (currentItemIndex == 0) {
                enableArrowButton(leftArrow, false);
                enableArrowButton(rightArrow, true);
            } else if (currentItemIndex == sizeViews.length - 1 || lastScreenFirstIndex == position) {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, false);
            }
            else if(currentItemIndex>0&&(currentItemIndex<sizeViews.length-1)){
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, true);
            }

        } else {

            if (sizesPerScreen == sizeTypes.size()) {
                enableArrowButton(leftArrow, false);
                enableArrowButton(rightArrow, false);

            } else if (position == 0) {
                enableArrowButton(leftArrow, false);
                enableArrowButton(rightArrow, true);
            } else if (position >= sizeTypes.size() - sizesPerScreen) {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, false);
            } else {
                enableArrowButton(leftArrow, true);
                enableArrowButton(rightArrow, true);
            }

        }
    }

    /**
     * Writes the quantity label of every tab; a null cart item clears them to null text.
     */
    @Override
    public void updateTabTitle(ShoppingCart.CartItem cartItem) {

        for (int i = 0; i < sizeTypes.size(); i++) {
            String _key = sizeTypes.get(i);
            String qtyTitle = getQtyTitle(cartItem, _key);
            ((SizeTabHolder) sizeViews[i].getTag()).qtyText.setText(qtyTitle);
        }
    }

    /** As the base form, on this bar's own tab holders: a matching last size also scrolls to its tab. */
    @Override
    public void updateTabTitle(ShoppingCart.CartItem cartItem, boolean scrollToResetPositionIfSelected) {
        // initializePosition only posts the scroll, so the titles below are set before the bar
        // actually moves to the last selected size.
        for (int i = 0; i < sizeTypes.size(); i++) {
            if (scrollToResetPositionIfSelected && cartItem != null && cartItem.getLastSelectSize() != null
                    && cartItem.getLastSelectSize().equalsIgnoreCase(sizeTypes.get(i))) {
                initializePosition(i);
            }
        }
        updateTabTitle(cartItem);
    }

    /**
     * Builds the quantity label by taking the localized string, which must not be empty,
     * capitalizing its first letter and appending the count. A string "qty" with a quantity of 3
     * gives "Qty 3". A null cart item returns null.
     */
    @Override
    protected String getQtyTitle(ShoppingCart.CartItem cartItem, String sizeTypeKey) {
        String qtyTitle = null;
        if (cartItem != null) {
            int qty = 0;
            qty += cartItem.getQuantity(sizeTypeKey);
            qtyTitle = RegionHelper.getString(R.string.TXT_QTY_CAPITAL);
            String first = qtyTitle.substring(0,1).toUpperCase();
            qtyTitle = first + qtyTitle.substring(1);
            qtyTitle = qtyTitle + " " + qty;
        }

        return qtyTitle;
    }

    /**
     * Scans the window that starts at _index and is sizesPerScreen long. It returns the index of
     * the first easel size, -2 if the window passes the end of the list first, and -1 if the
     * window has no easel. With sizes a,b,E,c,d, 4 per screen and _index 1, it returns 2; with
     * _index 3 it returns -2.
     */
    @Override
    public int IsBigItemInScreen(int _index) {
        for (int i = 0; i < sizesPerScreen; i++) {
            if (i + _index < sizeTypes.size()) {
                //如果中间发现Easel的尺寸
                String sizeTypeMainKey = sizeTypes.get(i + _index);
                if (sizeTypeMainKey != null && SizeTypeManager.sharedController().isEaselType(sizeTypeMainKey)) {
                    return _index + i;
                }
            } else {
                AppLogger.error("test", "IsBigItemInScreen--->error!");
                return -2;
            }
        }
        return -1;
    }

    /**
     * Counts screen slots from _index, 2 for an easel and 1 otherwise, across at most
     * sizesPerScreen items. On overflow it returns _index+2 when the count is exactly two over and
     * _index+1 otherwise, and -1 if everything fits. With 4 per screen, a,b,E,E reaches 6 and
     * gives _index+2, while a,b,c,E reaches 5 and gives _index+1.
     */
    @Override
    public int IsBigItemInEndofScreen(int _index) {
        //如果中间发现Easel的尺寸
        int sizeCount = 0;
        int index = _index;
        for (; index < sizeViews.length; index++) {
            String sizeTypeMainKey = sizeTypes.get(index);

            if (sizeTypeMainKey != null && SizeTypeManager.sharedController().isEaselType(sizeTypeMainKey)) {
                sizeCount = sizeCount + 2;
            } else {
                sizeCount = sizeCount + 1;
            }

            if (index - _index > sizesPerScreen - 1) {
                break;
            }

            if (sizeCount > sizesPerScreen) {
                if (sizeCount == sizesPerScreen + 2) {
                    return _index + 2;
                } else
                    return _index + 1;
            }
        }

        return -1;

    }

    /**
     * Returns false, logging an error, for an out-of-range index or a null key.
     */
    @Override
    public boolean IsEaselItem(int index) {
        if (index >= 0 && index < sizeTypes.size()) {
            String sizetypeMainKey = sizeTypes.get(index);
            if (sizetypeMainKey == null) {
                AppLogger.error("test", "IsEaselItem--->error! sizetypeMainKey==null");
                return false;
            }

            return SizeTypeManager.sharedController().isEaselType(sizetypeMainKey);

        } else {
            AppLogger.error("test", "IsEaselItem--->error! index is wrong");
            return false;
        }
    }

    @Override
    public float getsizeCountInOneScreen() {
        return sizesPerScreen;
    }

    @Override
    public void setcurItemIndex(int index) {
        currentItemIndex = index;
    }

    @Override
    public int getcurItemIndex() {
        return currentItemIndex;
    }

    @Override
    public int getfocusItemIndex() {
        return focusItemIndex;
    }

    /**
     * Walks back from the last tab adding 2 slots per easel and 1 otherwise. An exact fill makes
     * the current index the first of the last screen; overshooting means that item does not fit,
     * so the next one starts the screen. With 4 per screen, a,b,c,E,d gives 1, 3, 4 and returns 2.
     * If everything fits it returns 0, and a fractional sizesPerScreen can only end by
     * overshooting.
     */
    @Override
    public int getlastScreenFirstItemIndex() {
        //计算最后一屏的第一个index

        int lastScreenFirstIndex = 0;
        int index = sizeViews.length - 1;
        float sizeCount = 0;

        for (; index >= 0; index--) {
            String sizetypeMainKey = sizeTypes.get(index);
            if (sizetypeMainKey != null && SizeTypeManager.sharedController().isEaselType(sizetypeMainKey)) {
                sizeCount = sizeCount + 2;
            } else {
                sizeCount = sizeCount + 1;
            }

            if (sizeCount == sizesPerScreen) {
                lastScreenFirstIndex = index;
                break;
            } else if (sizeCount > sizesPerScreen) {
                lastScreenFirstIndex = index + 1;
                break;
            }
        }

        return lastScreenFirstIndex;
    }

    /**
     * Returns the index of the first easel size, or -1 when the group has none.
     */
    @Override
    public int getFirstEaselIndex() {
        for (int index = 0; index < sizeViews.length; index++) {
            String sizeTypeMainKey = sizeTypes.get(index);
            if (sizeTypeMainKey != null && SizeTypeManager.sharedController().isEaselType(sizeTypeMainKey)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Turns each group of 4 hex digits into one char, so "00410042" gives "AB". Leftover digits
     * that do not fill a group are dropped, an empty string returns null, and a non-hex digit
     * throws NumberFormatException.
     */
    public static String UnicodeToString(String str) {
        String utfString = null;
        String hexString = null;


        for (int i = 0; i < str.length(); i++) {

            if (hexString == null) {
                hexString = String.valueOf(str.charAt(i));
            } else {
                hexString = hexString + str.charAt(i);
            }

            // every 4 hex digits form one char
            if (i % 4 == 3) {

                if (hexString != null) {

                    if (utfString == null) {
                        utfString = String.valueOf((char) Integer.valueOf(hexString, 16).intValue());
                    }
                    else {
                        utfString = utfString + String.valueOf((char) Integer.valueOf(hexString, 16).intValue());
                    }
                }

                hexString = null;
            }
        }

        return utfString;
    }

    /**
     * Stores the group and rebuilds the whole bar for it through init.
     */
    @Override
    protected void setType(int groupSizeType) {
        groupType = groupSizeType;
        init(groupType);
    }

    /**
     * Depth first, it detaches each background drawable's callback and then removes the children
     * of every ViewGroup after visiting them.
     */
    private void recycleViewTree(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleViewTree(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Slides the container by (toPos - fromPos) of its own width over 100 ms; going from 0 to 2
     * moves it two container widths. Calls made while a slide is running are dropped.
     */
    public void arrowAnimator(final int fromPos, final int toPos){
        if(isAnimating) {
            AppLogger.error("test-535", "bIsAnimation");
            return;
        }

        TranslateAnimation translateAnimation =
                new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, toPos - fromPos,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(100);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        container.startAnimation(translateAnimation);
        // The listener is attached just after startAnimation, which still works because the
        // animation only begins on a later draw.
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                AppLogger.debug("test-535", "start: " + container.getLeft() + " " + container.getTop() + " " + container.getRight() + " " + container.getBottom());
                isAnimating = true;
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                AppLogger.debug("test-535", "onAnimationEnd");
                // The relayout is posted rather than done inline, so it runs on a later pass of
                // the looper, after this callback returns. arg1 carries toPos to choose the rect.
                Message msg = Message.obtain(animationHandler, 1000, toPos, 0);
                animationHandler.sendMessage(msg);
                AppLogger.debug("test-535", "end: " + container.getLeft() + " " + container.getTop() + " " + container.getRight() + " " + container.getBottom());

                if (listener != null)
                    listener.onArrowAnimatorEnd(fromPos, toPos);

                isAnimating = false;
            }
        });
    }

    /**
     * Per-tab state kept as the view tag: position maps touches and clicks back to sizeTypes, and
     * isEaselSize marks a double-width tab.
     */
    public static class SizeTabHolder {
        int position;
        LinearLayout root;
        LinearLayout textLayout;
        TextView sizeText;
        TextView qtyText;
        boolean isEaselSize;
    }
}
