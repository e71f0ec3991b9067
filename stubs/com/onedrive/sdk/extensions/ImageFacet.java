// Stand-in for the OneDrive SDK's image facet of an item: height and width, in pixels.
package com.onedrive.sdk.extensions;

public class ImageFacet {
    public final int height;
    public final int width;

    public ImageFacet(int height, int width) {
        this.height = height;
        this.width = width;
    }
}
