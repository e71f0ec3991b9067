// Stand-in for the OneDrive SDK's request for a folder's children: lists the folder of the stand-in
// drive in the background and answers on the main thread.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;

import java.util.concurrent.Callable;

public class ChildrenCollectionRequest {
    private final OneDriveClient client;
    private final String itemId;

    ChildrenCollectionRequest(OneDriveClient client, String itemId) {
        this.client = client;
        this.itemId = itemId;
    }

    /**
     * Every listed item already carries its thumbnails, so there is nothing to expand.
     */
    public ChildrenCollectionRequest expand(String expandValue) {
        return this;
    }

    public void get(ICallback<IItemCollectionPage> callback) {
        client.getExecutors().execute(new Callable<IItemCollectionPage>() {
            @Override
            public IItemCollectionPage call() {
                return new IItemCollectionPage(client.getFolder().getChildren(itemId));
            }
        }, callback);
    }
}
