// Stand-in for the OneDrive SDK's request builder for a folder's children (an interface in the SDK; here
// one plain class).
package com.onedrive.sdk.extensions;

public class IItemCollectionRequestBuilder {
    private final OneDriveClient client;
    private final String itemId;

    IItemCollectionRequestBuilder(OneDriveClient client, String itemId) {
        this.client = client;
        this.itemId = itemId;
    }

    public ChildrenCollectionRequest buildRequest() {
        return new ChildrenCollectionRequest(client, itemId);
    }
}
