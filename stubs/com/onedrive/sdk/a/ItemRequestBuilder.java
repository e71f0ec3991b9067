// Stand-in for the OneDrive SDK's request builder for one item.
package com.onedrive.sdk.a;

public class ItemRequestBuilder {
    private final x client;
    private final String itemId;

    ItemRequestBuilder(x client, String itemId) {
        this.client = client;
        this.itemId = itemId;
    }

    public h getChildren() {
        return new h(client, itemId);
    }

    public ItemRequest buildRequest() {
        return new ItemRequest(client, itemId);
    }
}
