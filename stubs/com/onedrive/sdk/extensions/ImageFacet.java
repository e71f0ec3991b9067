// Stand-in for the OneDrive SDK's image facet of an item; a = height, b = width, in pixels.
package com.onedrive.sdk.extensions;

public class ImageFacet {
    public final int a;
    public final int b;

    public ImageFacet(int height, int width) {
        a = height;
        b = width;
    }
}
