// Stand-in for the OneDrive SDK's file facet of an item; a = its hashes, b = its MIME type.
package com.onedrive.sdk.extensions;

public class FileFacet {
    public final Hashes a;
    public final String b;

    public FileFacet(Hashes hashes, String mimeType) {
        a = hashes;
        b = mimeType;
    }
}
