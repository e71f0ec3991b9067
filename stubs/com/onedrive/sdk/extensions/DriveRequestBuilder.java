// Stand-in for the OneDrive SDK's request builder for the drive.
package com.onedrive.sdk.extensions;

public class DriveRequestBuilder {
    private final OneDriveClient client;

    DriveRequestBuilder(OneDriveClient client) {
        this.client = client;
    }

    public ItemRequestBuilder getItems(String itemId) {
        return new ItemRequestBuilder(client, itemId);
    }
}
