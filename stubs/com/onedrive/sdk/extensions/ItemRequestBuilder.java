// Stand-in for the OneDrive SDK's request builder for one item.
package com.onedrive.sdk.extensions;

public class ItemRequestBuilder {
    private final OneDriveClient client;
    private final String itemId;

    ItemRequestBuilder(OneDriveClient client, String itemId) {
        this.client = client;
        this.itemId = itemId;
    }

    public IItemCollectionRequestBuilder getChildren() {
        return new IItemCollectionRequestBuilder(client, itemId);
    }

    public ItemRequest buildRequest() {
        return new ItemRequest(client, itemId);
    }
}
