// Stand-in for the OneDrive SDK's thumbnail; a = its URL.
package com.onedrive.sdk.extensions;

public class Thumbnail {
    public final String a;

    public Thumbnail(String url) {
        a = url;
    }
}
