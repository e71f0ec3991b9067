// Stand-in for the OneDrive SDK's folder facet of an item: the number of children.
package com.onedrive.sdk.extensions;

public class FolderFacet {
    public final int childCount;

    public FolderFacet(int childCount) {
        this.childCount = childCount;
    }
}
