package com.zalrolix.wrenda.mode;

import java.io.Serializable;

/**
 * A rectangle on a page in page-relative units (0..1): left and top of its corner, width and
 * height. Serializable: slots are stored in the page's parcel, so renaming fields changes it.
 */
public class RasterArea implements Serializable {
    private static final long serialVersionUID = 1L;
    public float left;
    public float top;
    public float width;
    public float height;

    public RasterArea() {
    }
}
