// Stand-in for the OneDrive SDK's thumbnail set (the name is the one the app's code uses); a = its
// thumbnail.
package com.onedrive.sdk.a;

public class ab {
    public final Thumbnail a;

    public ab(Thumbnail thumbnail) {
        a = thumbnail;
    }
}
