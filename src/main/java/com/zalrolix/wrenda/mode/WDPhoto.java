package com.zalrolix.wrenda.mode;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.edit.WDPageEditHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo placed in a photo slot of a page: the slot's name, the item ID of the book's CartItem
 * that holds the picture, and how the picture sits in the slot (the edit info: offset, zoom,
 * rotation, flips, filter). The face data is copied from the item so the editor can keep faces
 * in view. Saved inside the page's JSON ("photos") and carried in the page's parcel; the parent
 * page and the edit helper are neither.
 */
public class WDPhoto implements Parcelable {
    private static final String LOG_TAG = "WDPhoto";

    public String slotName;
    public String itemID;
    // How the photo came to a page being merged or re-matched (PageTemplateMatcher); not saved.
    public PageTemplateMatcher.SlotRelationType relationType = PageTemplateMatcher.SlotRelationType.WDSlotRelationFromTypeDefault;

    private WDPage parent;
    private PhotoEditHelperBase.ImageMeta editInfo;
    private boolean imageEdited = false;
    private boolean useFaceInfo = false;
    private boolean isCover = false;
    private boolean hasFitInitForCover = false;
    // (-1, -1): faces never detected; (-2, -2): detection found no eye center.
    private PointF mEyeCenter = new PointF(-1, -1);
    private List<WDFace> faces;
    private WDFace totalFace;
    private WDPageEditHelper photoEditHelper;

    public WDPhoto() {
    }

    /**
     * Reads a photo written by exportJSONObject. For covers the fit_init flag of the edit info is
     * also kept as hasFitInitForCover.
     */
    public WDPhoto(JSONObject json, WDPage.PageType pageType) {
        slotName = json.optString("slot", null);
        itemID = json.optString("item_id", null);
        imageEdited = json.optBoolean("edited", false);
        useFaceInfo = json.optBoolean("use_face_info", false);
        JSONObject jsonEdit = json.optJSONObject("edit_info");
        if (jsonEdit != null) {
            editInfo = metaFromJSON(jsonEdit);
        }
        if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {
            isCover = true;
            hasFitInitForCover = editInfo != null && editInfo.fit_init;
        }
    }

    protected WDPhoto(Parcel in) {
        slotName = in.readString();
        itemID = in.readString();
        editInfo = in.readParcelable(PhotoEditHelperBase.ImageMeta.class.getClassLoader());
        imageEdited = in.readByte() != 0;
        useFaceInfo = in.readByte() != 0;
        isCover = in.readByte() != 0;
        hasFitInitForCover = in.readByte() != 0;
        mEyeCenter = in.readParcelable(PointF.class.getClassLoader());
        if (in.readByte() != 0) {
            faces = new ArrayList<WDFace>();
            in.readTypedList(faces, WDFace.CREATOR);
        }
        totalFace = in.readParcelable(WDFace.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match WDPhoto(Parcel).
        dest.writeString(slotName);
        dest.writeString(itemID);
        dest.writeParcelable(editInfo, flags);
        dest.writeByte((byte) (imageEdited ? 1 : 0));
        dest.writeByte((byte) (useFaceInfo ? 1 : 0));
        dest.writeByte((byte) (isCover ? 1 : 0));
        dest.writeByte((byte) (hasFitInitForCover ? 1 : 0));
        dest.writeParcelable(mEyeCenter, flags);
        dest.writeByte((byte) (faces != null ? 1 : 0));
        if (faces != null) {
            dest.writeTypedList(faces);
        }
        dest.writeParcelable(totalFace, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<WDPhoto> CREATOR = new Parcelable.Creator<WDPhoto>() {
        @Override
        public WDPhoto createFromParcel(Parcel in) {
            return new WDPhoto(in);
        }

        @Override
        public WDPhoto[] newArray(int size) {
            return new WDPhoto[size];
        }
    };

    /**
     * The parcel round trip gives the copy its own edit info; it keeps the same parent page.
     */
    public WDPhoto copy() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            WDPhoto copy = new WDPhoto(parcel);
            copy.parent = parent;
            copy.photoEditHelper = photoEditHelper;
            copy.relationType = relationType;
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The cover flag is taken from the page type; for covers hasFitInitForCover follows the
     * fit_init flag of the edit info written.
     */
    public JSONObject exportJSONObject(WDPage.PageType pageType) {
        JSONObject json = new JSONObject();
        try {
            json.put("slot", slotName);
            json.put("item_id", itemID);
            json.put("edited", imageEdited);
            json.put("use_face_info", useFaceInfo);
            if (editInfo != null) {
                json.put("edit_info", metaToJSON(editInfo));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear) {
            hasFitInitForCover = editInfo != null && editInfo.fit_init;
        }
        return json;
    }

    private static JSONObject metaToJSON(PhotoEditHelperBase.ImageMeta meta) throws JSONException {
        JSONObject json = new JSONObject();
        if (meta.rcImage != null) {
            JSONArray rect = new JSONArray();
            rect.put((double) meta.rcImage.left);
            rect.put((double) meta.rcImage.top);
            rect.put((double) meta.rcImage.right);
            rect.put((double) meta.rcImage.bottom);
            json.put("image_rect", rect);
        }
        json.put("offset_x", (double) meta.offsetX);
        json.put("offset_y", (double) meta.offsetY);
        json.put("zoom", (double) meta.zoom);
        json.put("rotate", (double) meta.rotate);
        json.put("flipped_horizontal", meta.flippedHorizontal);
        json.put("flipped_vertical", meta.flippedVertical);
        json.put("frame_w", (double) meta.frameW);
        json.put("filter_effect", meta.filterEffect);
        json.put("fit_init", meta.fit_init);
        return json;
    }

    private static PhotoEditHelperBase.ImageMeta metaFromJSON(JSONObject json) {
        PhotoEditHelperBase.ImageMeta meta = new PhotoEditHelperBase.ImageMeta();
        JSONArray rect = json.optJSONArray("image_rect");
        if (rect != null && rect.length() == 4) {
            meta.rcImage = new RectF((float) rect.optDouble(0), (float) rect.optDouble(1), (float) rect.optDouble(2), (float) rect.optDouble(3));
        }
        meta.offsetX = (float) json.optDouble("offset_x", 0);
        meta.offsetY = (float) json.optDouble("offset_y", 0);
        meta.zoom = (float) json.optDouble("zoom", 1);
        meta.rotate = (float) json.optDouble("rotate", 0);
        meta.flippedHorizontal = json.optBoolean("flipped_horizontal", false);
        meta.flippedVertical = json.optBoolean("flipped_vertical", false);
        meta.frameW = (float) json.optDouble("frame_w", 0);
        meta.filterEffect = json.optInt("filter_effect", PhotoEditHelperBase.ImageMeta.filterEffect_Color);
        meta.fit_init = json.optBoolean("fit_init", false);
        return meta;
    }

    public WDPage getParent() {
        return parent;
    }

    public void setParent(WDPage parent) {
        this.parent = parent;
    }

    public String getSlotName() {
        return slotName;
    }

    /**
     * Puts the photo into the slot of that name.
     */
    public void setSlotIndex(String slotName) {
        this.slotName = slotName;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    /**
     * The item of the parent page's book that holds this photo, or, without a parent, of the
     * current book. Null when neither knows the item.
     */
    public CartItem getSelectedPhoto() {
        PhotoBook book = parent != null ? parent.getParent() : null;
        if (book == null) {
            book = PhotoBookManager.getInstance().getCurrentPhotoBook();
        }
        if (book == null) {
            AppLogger.error(LOG_TAG, "getSelectedPhoto--->no book!");
            return null;
        }
        return book.getItemByItemID(itemID);
    }

    public PhotoEditHelperBase.ImageMeta getEditInfo() {
        return editInfo;
    }

    public void setEditInfo(PhotoEditHelperBase.ImageMeta editInfo) {
        this.editInfo = editInfo;
    }

    /**
     * Back to the default placement: the next layout pass fits the photo again.
     */
    public void clearEditInfo() {
        editInfo = null;
        photoEditHelper = null;
    }

    public boolean isImageEdited() {
        return imageEdited;
    }

    public void setImageEdited(boolean imageEdited) {
        this.imageEdited = imageEdited;
    }

    public boolean isUseFaceInfo() {
        return useFaceInfo;
    }

    public void setUseFaceInfo(boolean useFaceInfo) {
        this.useFaceInfo = useFaceInfo;
    }

    public void setIsCover(boolean isCover) {
        this.isCover = isCover;
    }

    public boolean isHasFitInitForCover() {
        return hasFitInitForCover;
    }

    public PointF getmEyeCenter() {
        return mEyeCenter;
    }

    public void setmEyeCenter(PointF eyeCenter) {
        this.mEyeCenter = eyeCenter;
    }

    /**
     * Like CartItem.hasEyePosition: the total face decides.
     */
    public boolean hasEyePosition() {
        return totalFace != null;
    }

    public List<WDFace> getFaces() {
        return faces;
    }

    public void setFaces(List<WDFace> faces) {
        this.faces = faces;
    }

    public WDFace getTotalFace() {
        return totalFace;
    }

    public void setTotalFace(WDFace totalFace) {
        this.totalFace = totalFace;
    }

    public WDPageEditHelper getPhotoEditHelper() {
        return photoEditHelper;
    }

    public void setPhotoEditHelper(WDPageEditHelper photoEditHelper) {
        this.photoEditHelper = photoEditHelper;
    }

    /**
     * A photo from a social source (its item says so).
     */
    public boolean isSocialPhoto() {
        CartItem item = getSelectedPhoto();
        return item != null && item.isSocialPhoto();
    }
}
