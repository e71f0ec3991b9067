// Stand-in for the OneDrive SDK's drive item (the one-letter fields are the ones the app's code uses):
// a = last modified time, b = id, c = name, d = parent, e = size, f = file facet, g = folder facet,
// h = image facet, l = thumbnails.
package com.onedrive.sdk.extensions;

import org.json.JSONObject;

import java.util.Calendar;

public class Item {
    public Calendar a;
    public String b;
    public String c;
    public ItemReference d;
    public Long e;
    public FileFacet f;
    public FolderFacet g;
    public ImageFacet h;
    public ThumbnailSetCollectionPage l;
    private JSONObject rawObject;

    public JSONObject getRawObject() {
        return rawObject;
    }

    public void setRawObject(JSONObject rawObject) {
        this.rawObject = rawObject;
    }
}
