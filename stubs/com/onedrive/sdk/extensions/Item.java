// Stand-in for the OneDrive SDK's drive item, with the fields that the app reads.
package com.onedrive.sdk.extensions;

import org.json.JSONObject;

import java.util.Calendar;

public class Item {
    public Calendar lastModifiedDateTime;
    public String id;
    public String name;
    public ItemReference parentReference;
    public Long size;
    public FileFacet file;
    public FolderFacet folder;
    public ImageFacet image;
    public ThumbnailSetCollectionPage thumbnails;
    private JSONObject rawObject;

    public JSONObject getRawObject() {
        return rawObject;
    }

    public void setRawObject(JSONObject rawObject) {
        this.rawObject = rawObject;
    }
}
