// Stand-in for the OneDrive SDK's page of an item's thumbnail sets.
package com.onedrive.sdk.a;

import java.util.List;

public class ThumbnailSetCollectionPage {
    private final List<ab> currentPage;

    public ThumbnailSetCollectionPage(List<ab> currentPage) {
        this.currentPage = currentPage;
    }

    public List<ab> getCurrentPage() {
        return currentPage;
    }
}
