// Stand-in for the OneDrive SDK's file facet of an item: its hashes and MIME type.
package com.onedrive.sdk.extensions;

public class FileFacet {
    public final Hashes hashes;
    public final String mimeType;

    public FileFacet(Hashes hashes, String mimeType) {
        this.hashes = hashes;
        this.mimeType = mimeType;
    }
}
