/*
 * Makes a NumberPicker whose inner text field cannot take focus and uses a compact text size. The
 * three overridden addView overloads each let the parent attach the child first and then pass it
 * to applyCompactTextStyle. The text size depends on the current region and, outside the listed
 * regions, on the device type.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingbasket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;

public class CustomNumberPicker extends NumberPicker {

    public CustomNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // Styling runs after super.addView, so the child is already attached when its text size is
        // changed.
        applyCompactTextStyle(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        applyCompactTextStyle(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        applyCompactTextStyle(child);
    }


    /**
     * Only EditText children are changed. Turning off focus means the value cannot be typed and
     * can only be changed by scrolling the picker.
     */
    private void applyCompactTextStyle(View child) {
        if (child instanceof EditText) {
            EditText editText = (EditText) child;
            if (null != editText) {
                editText.setFocusable(false);
                /************
                 * Languages with longer words get a smaller text size in the picker
                 ****************/
                if (RegionHelper.isFR() || RegionHelper.isIT() || RegionHelper.isDE() || RegionHelper.isES()
                        || RegionHelper.isNL() || RegionHelper.isBE()) {
                    // setTextSize(float) takes scaled pixels, so 11, 14 and 16 are sp values.
                    editText.setTextSize(11);
                } else {
                    // The device type is read from the application instance, not from the picker's
                    // own context. PHONE_1x2 gets 14sp and every other type gets 16sp.
                    DeviceUtils.DeviceType type = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                    if (type == DeviceUtils.DeviceType.PHONE_1x2) {
                        editText.setTextSize(14);
                    } else {
                        editText.setTextSize(16);
                    }
                }
            }
        }
    }

}
