/*
 * Lists the photo sources the picker handles, and each one maps to a display title by its ordinal.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

public enum Source
{
    Unknown,
    Local,
    Instagram,
    Flickr,
    Facebook,
    Picasa,
    Dropbox,
    OneDrive,
    GoogleDrive,
    Amazon,
    FreePrints,
    RecentPhotos,
    SnapFish,
    DropboxListAll;

    /**
     * Indexed by ordinal, so it must keep the same order and count as the constants, 14 of each;
     * adding a constant without adding a title makes getTitle throw.
     */
    public final static String[] SourceTitle = { "", "Photos", "Instagram", "Flickr", "Facebook", "Google Photos", "Dropbox","OneDrive", "Drive", "Amazon", "FreePrints", "Recent", "Snapfish", "DropboxListAll" };

    public String getTitle()
    {
        return SourceTitle[this.ordinal()];
    }

    public boolean isSocial()
    {
        return this == Instagram;
    }
}
