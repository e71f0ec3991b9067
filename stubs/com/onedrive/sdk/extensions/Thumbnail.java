// Stand-in for the OneDrive SDK's thumbnail: its URL.
package com.onedrive.sdk.extensions;

public class Thumbnail {
    public final String url;

    public Thumbnail(String url) {
        this.url = url;
    }
}
