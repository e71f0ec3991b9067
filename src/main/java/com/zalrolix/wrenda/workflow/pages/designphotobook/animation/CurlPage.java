package com.zalrolix.wrenda.workflow.pages.designphotobook.animation;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One sheet of the curl view: a front and a back, each a bitmap or a plain colour. The back is
 * given mirrored, as it is seen from behind while the sheet turns.
 */
public class CurlPage {
    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;
    public static final int SIDE_BOTH = 3;

    private Bitmap frontTexture;
    private Bitmap backTexture;
    private int frontColor = Color.WHITE;
    private int backColor = Color.WHITE;

    public void setTexture(Bitmap texture, int side) {
        if ((side & SIDE_FRONT) != 0) {
            frontTexture = texture;
        }
        if ((side & SIDE_BACK) != 0) {
            backTexture = texture;
        }
    }

    /**
     * A colour replaces the bitmap of that side.
     */
    public void setColor(int color, int side) {
        if ((side & SIDE_FRONT) != 0) {
            frontColor = color;
            frontTexture = null;
        }
        if ((side & SIDE_BACK) != 0) {
            backColor = color;
            backTexture = null;
        }
    }

    public Bitmap getTexture(int side) {
        return side == SIDE_BACK ? backTexture : frontTexture;
    }

    public int getColor(int side) {
        return side == SIDE_BACK ? backColor : frontColor;
    }
}
