package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import java.io.Serializable;

/**
 * One picture from a gallery source, as the providers report it and the selection screens show
 * it. It travels in intents, so it is Serializable. A date tile of the month view is a Photo with
 * isDateTile set and only the titles filled in.
 */
public class Photo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public Source from;
    public String name;
    /**
     * The full-size image: a file:// path for local photos, a URL for online ones.
     */
    public String path;
    /**
     * Used when path cannot be loaded.
     */
    public String pathFallBack;
    public String thumbPath;
    public String lowResPath;
    public int width;
    public int height;
    /**
     * The media store orientation: 0, 90, 180 or 270.
     */
    public int orientation;
    /**
     * The EXIF orientation tag; -1 when it was not read.
     */
    public int tag_orientation = -1;
    /**
     * When the photo was taken or created, in milliseconds since 1970.
     */
    public long timestamp;
    public long latestmodifieditemstamp;
    public String checkSum;
    /**
     * The file size in bytes, as text.
     */
    public String size;
    public String comment;
    public String location;
    public int likesCount;
    public boolean isSquare;
    public double eyeCenterX = -1.0;
    public double eyeCenterY = -1.0;

    public boolean isDateTile;
    /**
     * The day title the photo is grouped under, see LocalGalleryProvider.getFormattedDateOnLocal.
     */
    public String dateTitle;
    /**
     * The month and year title shown on the fast-scroll handle.
     */
    public String handleTitle;
}
