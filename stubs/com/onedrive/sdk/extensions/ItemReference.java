// Stand-in for the OneDrive SDK's reference to an item's parent: the parent's id.
package com.onedrive.sdk.extensions;

public class ItemReference {
    public final String id;

    public ItemReference(String id) {
        this.id = id;
    }
}
