// Stand-in for the OneDrive SDK's request builder for the drive.
package com.onedrive.sdk.a;

public class DriveRequestBuilder {
    private final x client;

    DriveRequestBuilder(x client) {
        this.client = client;
    }

    public ItemRequestBuilder getItems(String itemId) {
        return new ItemRequestBuilder(client, itemId);
    }
}
