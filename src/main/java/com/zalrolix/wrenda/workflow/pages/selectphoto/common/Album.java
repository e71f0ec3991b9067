package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

/**
 * A folder of photos from a gallery source. It is a Photo so that sub-albums can be listed in a
 * grid among the photos of their parent; path and thumbPath hold its cover.
 */
public class Album extends Photo {
    private static final long serialVersionUID = 1L;

    public int count;
    public String parentID;
    public String coverPhotoID;
    public String updatedTime;
    public boolean isAutoBackupOfGoogle;
    /**
     * Whether the last listing of this album found photos.
     */
    public boolean _hasPhotos;
    /**
     * The grid position the user last worked at; -1 when none is known.
     */
    public int latestPosition = -1;
}
