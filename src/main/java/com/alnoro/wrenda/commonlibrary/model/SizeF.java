package com.alnoro.wrenda.commonlibrary.model;

import java.io.Serializable;

/**
 * A width and height pair in floating point: page, frame, view and bitmap sizes.
 */
public class SizeF implements Serializable {
    private static final long serialVersionUID = 1L;

    public float width;
    public float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
