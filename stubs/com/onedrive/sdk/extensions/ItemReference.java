// Stand-in for the OneDrive SDK's reference to an item's parent; a = the parent's id.
package com.onedrive.sdk.extensions;

public class ItemReference {
    public final String a;

    public ItemReference(String id) {
        a = id;
    }
}
