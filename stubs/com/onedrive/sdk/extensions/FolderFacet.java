// Stand-in for the OneDrive SDK's folder facet of an item; a = the number of children.
package com.onedrive.sdk.extensions;

public class FolderFacet {
    public final int a;

    public FolderFacet(int childCount) {
        a = childCount;
    }
}
