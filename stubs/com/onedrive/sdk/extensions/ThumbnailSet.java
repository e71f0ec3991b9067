// Stand-in for the OneDrive SDK's thumbnail set (the one-letter field is the one the app's code
// uses); a = its thumbnail.
package com.onedrive.sdk.extensions;

public class ThumbnailSet {
    public final Thumbnail a;

    public ThumbnailSet(Thumbnail thumbnail) {
        a = thumbnail;
    }
}
