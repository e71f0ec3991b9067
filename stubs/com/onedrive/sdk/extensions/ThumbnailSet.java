// Stand-in for the OneDrive SDK's thumbnail set, holding the one thumbnail that the app shows.
package com.onedrive.sdk.extensions;

public class ThumbnailSet {
    public final Thumbnail thumbnail;

    public ThumbnailSet(Thumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }
}
