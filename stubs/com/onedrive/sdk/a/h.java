// Stand-in for the OneDrive SDK's request builder for a folder's children (the name is the one the
// app's code uses).
package com.onedrive.sdk.a;

public class h {
    private final x client;
    private final String itemId;

    h(x client, String itemId) {
        this.client = client;
        this.itemId = itemId;
    }

    public ChildrenCollectionRequest buildRequest() {
        return new ChildrenCollectionRequest(client, itemId);
    }
}
