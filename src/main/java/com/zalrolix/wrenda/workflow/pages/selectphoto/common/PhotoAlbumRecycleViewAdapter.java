/*
 * Adapts one list to a RecyclerView grid that shows album rows first and photo rows after them, so
 * each photo's row is the album count plus its index in the photo list. AddAlbum and AddPhoto fill
 * the two lists while skipping duplicates, and clear empties both. getItemViewType picks a cell
 * type from the current Source and whether a photo is a date tile; onCreateViewHolder builds the
 * matching holder, and onBindViewHolder passes it the item and the cell size last set through
 * setupImageSize. Callers map between rows and items with getItem and getPositionFromPhoto.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoAlbumRecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Albums fill rows 0 to size-1, and every photo index is shifted by this list's size.
     */
    ArrayList<Album> mAlbumList = new ArrayList<>();
    ArrayList<Photo> mPhotoList = new ArrayList<>();
    ArrayList<Photo> FastScrollerList = new ArrayList<>();

    /**
     * Cell size in pixels; it stays 0 until setupImageSize is called with real values.
     */
    public int mImageWidth = 0;
    int mImageHeight = 0;
    SelectPhotoMainFragment parentActivity;
    Source mSource;

    public static final int ITEM_TYPE_LOCAL_PHOTO = 0;
    public static final int ITEM_TYPE_LOCAL_ALBUM = 1;
    public static final int ITEM_TYPE_ONLINE_PHOTO = 2;
    public static final int ITEM_TYPE_ONLEIN_ALBUM = 3;
    public static final int ITEM_TYPE_FACEBOOK_ALBUM = 4;
    public static final int ITEM_TYPE_DATE_TITLE = 5;

    private static final String TAG = "PhotoAlbumRecycleViewAdapter";

    public PhotoAlbumRecycleViewAdapter(SelectPhotoMainFragment parent, Source source) {
        parentActivity = parent;
        mSource = source;
    }

    public ArrayList<Photo> getmPhotoList() {
        return mPhotoList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any unknown viewType falls through from default into the local photo case, so it still
        // gets a photo cell.
        View v = null;
        Context context = parent.getContext();
        RecyclerView.ViewHolder result = null;
        AppLogger.debug(TAG, "onCreateViewHolder viewType:" + viewType);
        switch (viewType) {
            default:

            case ITEM_TYPE_LOCAL_PHOTO:
                v = LayoutInflater.from(context).inflate(R.layout.layout_photo_cell, parent, false);
                result = new LocalPhotoViewHolder(v, parentActivity);
                break;
            case ITEM_TYPE_LOCAL_ALBUM:
                v = LayoutInflater.from(context).inflate(R.layout.layout_album_cell, parent, false);
                // local album click to display its content
                result = new AlbumViewHolder(v, true);
                break;
            case ITEM_TYPE_ONLINE_PHOTO:
                v = LayoutInflater.from(context).inflate(R.layout.layout_photo_cell, parent, false);
                result = new OnlinePhotoViewHolder(v, parentActivity);
                break;
            case ITEM_TYPE_ONLEIN_ALBUM: {
                v = LayoutInflater.from(context).inflate(R.layout.layout_album_cell, parent, false);
                // Online album cells are as wide as their column and about half a photo cell high;
                // with mImageHeight 300 the height is 150 pixels plus 5dp converted to pixels.
                GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) v.getLayoutParams();
                layoutParams.width = GridLayoutManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = (mImageHeight / 2) + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f);
                v.setLayoutParams(layoutParams);
                result = new DriveAlbumViewHolder(v, false);
                break;
            }
            case ITEM_TYPE_FACEBOOK_ALBUM:
                v = LayoutInflater.from(context).inflate(R.layout.layout_album_cell, parent, false);
                result = new FacebookAlbumViewHolder(v, false);
                break;
            case ITEM_TYPE_DATE_TITLE:
                v = LayoutInflater.from(context).inflate(R.layout.layout_datetitle_cell, parent, false);
                result = new DateTitleViewHolder(v, false, parentActivity);
                break;
        }

        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        getItemViewType(position);
        // The order of these instanceof checks decides which branch a holder takes, and that
        // decides the size it is given.
        if (holder instanceof LocalPhotoViewHolder) {
            AppLogger.debug(TAG, "onBindViewHolder at position: " + position);
            LocalPhotoViewHolder lv = (LocalPhotoViewHolder) holder;
            lv.setupImageSize(mImageWidth, mImageHeight);
            // Photo rows are shifted by the album count; with 3 albums, row 5 binds photo index 2.
            lv.BinderCustomViewHolder(mPhotoList.get(position - mAlbumList.size()));
        } else if (holder instanceof OnlinePhotoViewHolder) {
            OnlinePhotoViewHolder lv = (OnlinePhotoViewHolder) holder;
            lv.setupImageSize(mImageWidth, mImageHeight);
            lv.BinderCustomViewHolder(mPhotoList.get(position - mAlbumList.size()));
        } else if (holder instanceof DriveAlbumViewHolder) {
            DriveAlbumViewHolder av = (DriveAlbumViewHolder) holder;
            av.setupImageSize(mImageWidth / 2, mImageHeight / 2);
            av.BinderCustomViewHolder(mAlbumList.get(position));
        } else if (holder instanceof AlbumViewHolder || holder instanceof FacebookAlbumViewHolder) {
            // FacebookAlbumViewHolder is cast to AlbumViewHolder here, so binding depends on it
            // being that type.
            AlbumViewHolder av = (AlbumViewHolder) holder;
            av.setupImageSize(mImageWidth, mImageHeight);
            av.BinderCustomViewHolder(mAlbumList.get(position));
        } else if (holder instanceof DateTitleViewHolder) {
            DateTitleViewHolder dv = (DateTitleViewHolder) holder;
            dv.setupImageSize(mImageWidth / 2, mImageHeight / 2);
            dv.BinderCustomViewHolder(mPhotoList.get(position - mAlbumList.size()));
        }
    }

    @Override
    public int getItemCount() {
        return mAlbumList.size() + mPhotoList.size();
    }

    @Override
    public int getItemViewType(int position) {

        // For Local and Picasa, a date-tile photo is a date title cell whatever else holds,
        // because this check runs first.
        if ((mSource == Source.Local || mSource == Source.Picasa)) {
            int photoIndex = position - mAlbumList.size();
            if(photoIndex >= 0 && photoIndex < mPhotoList.size() && mPhotoList.get(photoIndex).isDateTile) {
                return ITEM_TYPE_DATE_TITLE;
            }
        }

        // For both Dropbox sources, album rows come out as online album cells, and photo rows are
        // date titles or online photo cells.
        if (mSource == Source.Dropbox || mSource == Source.DropboxListAll) {
            if (position < mAlbumList.size()) {
                if (mSource == Source.Local || mSource == Source.Flickr || mSource == Source.Picasa || mSource == Source.SnapFish || mSource == Source.FreePrints) {
                    return ITEM_TYPE_LOCAL_ALBUM;
                } else {
                    return ITEM_TYPE_ONLEIN_ALBUM;
                }
            }
            else {
                int txtOffset = position - mAlbumList.size();
                if (txtOffset < mPhotoList.size()) {
                    Photo photo = mPhotoList.get(txtOffset);
                    if (photo.isDateTile) {
                        return ITEM_TYPE_DATE_TITLE;
                    }
                }
                return mSource == Source.Local ? ITEM_TYPE_LOCAL_PHOTO : ITEM_TYPE_ONLINE_PHOTO;
            }

        } else if (position < mAlbumList.size()) {
            if (mSource == Source.Facebook) {
                return ITEM_TYPE_FACEBOOK_ALBUM;
            }

            if (mSource == Source.Local || mSource == Source.Flickr || mSource == Source.Picasa || mSource == Source.SnapFish || mSource == Source.FreePrints) {
                return ITEM_TYPE_LOCAL_ALBUM;
            } else {
                return ITEM_TYPE_ONLEIN_ALBUM;
            }
        } else {
            // Outside Local and Picasa, a date-tile photo in this branch is still drawn as a plain
            // photo cell.
            return mSource == Source.Local ? ITEM_TYPE_LOCAL_PHOTO : ITEM_TYPE_ONLINE_PHOTO;
        }
    }

    /**
     * Appends a photo unless one from the same source with the same id is already listed; Picasa
     * ids match ignoring case, the others match exactly. When a match is found the stored photo is
     * kept and only its row is redrawn, at album count plus its index.
     */
    public void AddPhoto(Photo p) {
        int i = 0;
        boolean bFond = false;
        if (p.from == Source.Picasa) {
            for (Photo photo : mPhotoList) {
                if (photo.id.compareToIgnoreCase(p.id) == 0 && photo.from == p.from) {
                    bFond = true;
                    break;
                }
                i++;
            }
        } else {

            for (Photo photo : mPhotoList) {
                if (photo.id.compareTo(p.id) == 0 && photo.from == p.from) {
                    bFond = true;
                    break;
                }
                i++;
            }
        }
        if (!bFond) {
            // A new photo shifts no rows, yet the whole list is refreshed.
            mPhotoList.add(mPhotoList.size(), p);

            notifyDataSetChanged();
        } else {
            notifyItemChanged(mAlbumList.size() + i);
        }
    }

    /**
     * Treats an album as a duplicate only when id and path both match ignoring case and the source
     * is the same, so an album with a new path is added again.
     */
    public void AddAlbum(Album a) {
        boolean bFond = false;
        for (Album album : mAlbumList) {
            if (album.id.compareToIgnoreCase(a.id) == 0 && album.from == a.from) {
                if (album.path.compareToIgnoreCase(a.path) == 0) {
                    bFond = true;
                    break;
                }
            }
        }
        if (!bFond) {
            mAlbumList.add(mAlbumList.size(), a);

            // Except for the four sources listed, the albums are re-sorted after each add:
            // auto-backup albums first, then albums with an empty updatedTime, then the rest in
            // descending case-insensitive string order, so "B" comes before "A".
            if (mSource != Source.FreePrints && mSource != Source.Facebook && mSource != Source.SnapFish && mSource != Source.Picasa) {
                Collections.sort(mAlbumList, (first, second) -> {
                    if (first.isAutoBackupOfGoogle  && !second.isAutoBackupOfGoogle) {
                        return -1;
                    } else if (!first.isAutoBackupOfGoogle  && second.isAutoBackupOfGoogle) {
                        return 1;
                    } else {
                        if (TextUtils.isEmpty(first.updatedTime)) {
                            return TextUtils.isEmpty(second.updatedTime) ? 0 : -1;
                        } else if (TextUtils.isEmpty(second.updatedTime)) {
                            return 1;
                        } else {
                            return -first.updatedTime.toUpperCase().compareTo(second.updatedTime.toUpperCase());
                        }
                    }
                });
            }
            // A sort can move every album row, so the whole list is refreshed.
            notifyDataSetChanged();
        }

    }

    /**
     * Refreshes only when the size really changes, so calling it again with the same values costs
     * nothing.
     */
    public void setupImageSize(int width, int height) {
        if (mImageWidth != width || mImageHeight != height) {
            mImageWidth = width;
            mImageHeight = height;

            notifyDataSetChanged();
        }
    }

    /**
     * Clears both lists in one step, so photo rows never point past the album rows.
     */
    public void clear() {
        if (mAlbumList != null) {
            mAlbumList.clear();
        }

        if (mPhotoList != null) {
            mPhotoList.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Sorts photos by descending timestamp, and at equal timestamps puts a date tile before a
     * plain photo so the title sits above its photos.
     */
    private Comparator<Photo> TimeStampComparator = new Comparator<Photo>() {
        @Override
        public int compare(Photo photo1, Photo photo2) {
            //Sort in reverse order
            if (photo1.timestamp > photo2.timestamp) {
                return -1;
            } else if (photo1.timestamp == photo2.timestamp) {
                if ((photo1.isDateTile) && !photo2.isDateTile) {
                    return -1;
                } else if (!photo1.isDateTile && (photo2.isDateTile)) {
                    return 1;
                }
                return 0;
            } else {
                return 1;
            }
        }
    };

    /**
     * Album rows are returned through the Photo return type, so Album must be a subtype of Photo;
     * a negative row or one past the end gives null.
     */
    public Photo getItem(int position) {
        if (position < 0) {
            return null;
        }
        if (position >= 0 && position < mAlbumList.size()) {
            return mAlbumList.get(position);
        }

        int txtOffset = position - mAlbumList.size();
        if (txtOffset >= 0 && txtOffset < mPhotoList.size()) {
            return mPhotoList.get(txtOffset);
        }

        return null;
    }

    public int getAlbumCount() {
        return mAlbumList != null ? mAlbumList.size() : 0;
    }

    public int getPhotoCount() {
        return mPhotoList != null ? mPhotoList.size() : 0;
    }

    /**
     * Redraws only the first photo whose id matches ignoring case; photos with an empty id are
     * skipped, and an id that is not found changes nothing.
     */
    public void invalidateDateTitle(String id) {
        for (int i = 0; i < mPhotoList.size(); i++) {
            Photo photo = mPhotoList.get(i);
            if (!TextUtils.isEmpty(photo.id) && photo.id.equalsIgnoreCase(id)) {
                notifyItemChanged(mAlbumList.size() + i);
                break;
            }
        }
    }

    /**
     * Return the position in the adapter for  the given photo
     *
     * @param photoInfo
     * @return the position in the adapter if found otherwise -1
     */
    public int getPositionFromPhoto(Photo photoInfo)
    {
        // Matches on id alone, ignoring case and source, so the first photo with that id wins.
        for (int i = 0; i < getPhotoCount(); i++) {
            Photo p = mPhotoList.get(i);
            if (p.id.equalsIgnoreCase(photoInfo.id)) {
                return getAlbumCount() + i;
            }
        }

        return -1;    // not found...
    }
}
