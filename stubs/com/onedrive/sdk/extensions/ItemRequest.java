// Stand-in for the OneDrive SDK's request for one item, answered from the stand-in drive on the
// calling thread.
package com.onedrive.sdk.extensions;

public class ItemRequest {
    private final OneDriveClient client;
    private final String itemId;

    ItemRequest(OneDriveClient client, String itemId) {
        this.client = client;
        this.itemId = itemId;
    }

    public Item get() {
        return client.getFolder().getItem(itemId);
    }
}
