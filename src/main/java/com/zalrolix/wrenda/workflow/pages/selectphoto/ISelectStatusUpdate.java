/*
 * Contract the full-screen browser uses to query, select and deselect photos by URL, supply the
 * URL list, and close the selection flow.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.app.Activity;

import java.util.ArrayList;

/*
 * It's mainly associated with select photo manager
 * */

public interface ISelectStatusUpdate {
    SelectPhotoPicker.PhotoWillSelectReturnType selectItem(String imageUrl, Activity act);
    boolean deSelectItem(String imageUrl);
    boolean isCurrentPageSelected(String imageUrl);
    boolean isItemSelected(String imageUrl);
    boolean onFinished();
    ArrayList<String> getImageUrls();
}
