// Stand-in for the OneDrive SDK's page of a folder's children (an interface in the SDK; here one plain
// class). The stand-in drive answers every folder in one page, so there is no next page.
package com.onedrive.sdk.extensions;

import java.util.List;

public class IItemCollectionPage {
    private final List<Item> currentPage;

    IItemCollectionPage(List<Item> currentPage) {
        this.currentPage = currentPage;
    }

    public List<Item> getCurrentPage() {
        return currentPage;
    }

    public IItemCollectionRequestBuilder getNextPage() {
        return null;
    }
}
