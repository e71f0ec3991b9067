// Stand-in for the OneDrive SDK's page of a folder's children (the name is the one the app's code
// uses). The stand-in drive answers every folder in one page, so there is no next page.
package com.onedrive.sdk.a;

import java.util.List;

public class f {
    private final List<q> currentPage;

    f(List<q> currentPage) {
        this.currentPage = currentPage;
    }

    public List<q> getCurrentPage() {
        return currentPage;
    }

    public h getNextPage() {
        return null;
    }
}
