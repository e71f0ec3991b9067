/*
 * Describes one photo placement area on a page. It keeps the image path and crop, rotate, flip and
 * lock flags on top of the inherited left, top, width and height. It also records whether the slot
 * was already fitted to its size. copy and the copy constructor duplicate all of these, and
 * distanceToAnotherSlot measures between slot centres.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.PointF;

import com.zalrolix.wrenda.tools.AppLogger;

public class PhotoSlot extends RasterArea {
    private static final long serialVersionUID = -6409076386544838687L;
    public String imagePath = "";
    public boolean cropped = false;
    public boolean rotated = false;
    public boolean flipped = false;
    public boolean locked = false;
    /**
     * Carried by copy but not cleared by reset.
     */
    private boolean fitInit = false; // indicate this slot has been initialed to fit the slot size

    public PhotoSlot() {
    }

    public PhotoSlot(PhotoSlot wdslot) {
        this.copy(wdslot);
    }

    /**
     * Clears only the edit flags; the image path, geometry and fitInit stay.
     */
    public void reset() {
        cropped = false;
        rotated = false;
        flipped = false;
        locked = false;
    }

    /**
     * A null slot is logged, and this slot is left unchanged.
     */
    public void copy(PhotoSlot slot) {
        if (slot != null) {
            this.imagePath = slot.imagePath;
            this.left = slot.left;
            this.top = slot.top;
            this.width = slot.width;
            this.height = slot.height;
            this.cropped = slot.cropped;
            this.rotated = slot.rotated;
            this.flipped = slot.flipped;
            this.locked = slot.locked;
            this.fitInit = slot.fitInit;
        } else {
            AppLogger.e("WDPhotoSlot", "copy--->slot==null!");
        }
    }

    public boolean isFitInit() {
        return fitInit;
    }

    public void setFitInit(boolean fitInit) {
        this.fitInit = fitInit;
    }

    /**
     * Example: slots at (0,0,10,10) and (30,40,10,10) have centres (5,5) and (35,45), so dx is 30,
     * dy is 40 and the distance is 50.
     */
    public float distanceToAnotherSlot(PhotoSlot slot) {
        PointF startPoint = new PointF(left + width / 2.f, top + height / 2.f);
        PointF endPoint = new PointF(slot.left + slot.width / 2.f, slot.top + slot.height / 2.f);
        float distanceX = endPoint.x - startPoint.x;
        float distanceY = endPoint.y - startPoint.y;
        return (float)Math.sqrt(distanceX * distanceX + distanceY * distanceY);
    }
}
