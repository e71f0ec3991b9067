// Stand-in for the OneDrive SDK's page of an item's thumbnail sets.
package com.onedrive.sdk.extensions;

import java.util.List;

public class ThumbnailSetCollectionPage {
    private final List<ThumbnailSet> currentPage;

    public ThumbnailSetCollectionPage(List<ThumbnailSet> currentPage) {
        this.currentPage = currentPage;
    }

    public List<ThumbnailSet> getCurrentPage() {
        return currentPage;
    }
}
