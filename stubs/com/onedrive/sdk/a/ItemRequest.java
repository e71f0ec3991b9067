// Stand-in for the OneDrive SDK's request for one item, answered from the stand-in drive on the
// calling thread.
package com.onedrive.sdk.a;

public class ItemRequest {
    private final x client;
    private final String itemId;

    ItemRequest(x client, String itemId) {
        this.client = client;
        this.itemId = itemId;
    }

    public q get() {
        return client.getFolder().getItem(itemId);
    }
}
