/*
 * Holds one photo chosen for a photo book cart: its source, URIs, size, orientation, timestamps,
 * upload state and face-detection results. saveToFile writes the item as JSON to internal storage,
 * in a file named from the book ID and item ID. loadFromFile reads that JSON back into the fields,
 * then fills the face fields from the face database using itemID. setPhotoId saves right away. The
 * constructor's book version matters, because loadFromFile uses it to decide whether stored width
 * and height must be swapped. getItemIDByPhoto builds the item ID, so a given photo always maps to
 * the same file name and face record.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.PointF;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetection.FaceDetectionManager;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.tools.JsonFileHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CartItem implements Serializable {

	/**
	 * A width/height ratio within 1 ± 0.1 counts as square in isSquare.
	 */
	private static float squareTolerance = 0.1f;
	private static final long serialVersionUID = 4590611596963273762L;

    // Client orientation stored as "client_ori"; -1 when not present.
    public int clientOrientation = -1;
	
	public String itemID;
	
	public double eyeCenterX = -1.0;
	
	public double eyeCenterY = -1.0;
	
	public List<WDFace> faces;
	
	public WDFace totalFace;
	
	/**
	 * Persisted so that the width/height swap done for older book versions in loadFromFile happens
	 * once and is not repeated on later loads.
	 */
	boolean fixedOrientationIssue;

	/**
	 * Checks only totalFace, not eyeCenterX/Y, so the eye centre may still be -1 when this returns
	 * true.
	 */
	public boolean hasEyePosition() {
		return totalFace != null;
	}
	
	
	
	public float uploadProgress = 0;
	public boolean uploadCompleted = false;
	public int uploadAttempts = 0;
	public boolean uploadStarted = false;

	/**
	 * Clears the upload state in memory only; nothing is saved until saveToFile is called.
	 */
	public void ResetStatus() {
		uploadProgress = 0;
		uploadCompleted = false;
		uploadAttempts = 0;
		uploadStarted = false;
	}

	public String comment;
	
	public int likesCount;

	public String location;

	protected String albumName;
	
	/**
	 * Taken at construction; the three timestamps and selectPhotoTime copy it until loadFromFile
	 * overwrites them with stored values.
	 */
	public long createdTime = System.currentTimeMillis();

	// Dates in millisec since January 1, 1970.
	public long timestampCreated = createdTime;
	public long timestampForUpload = createdTime;
	public long timestampForDownload = createdTime;
	public long latestModifiedStamp;
	public String uploadTime;
    public String selectPhotoTime = String.valueOf(createdTime);

	/**
	 * Part of the store file name; when empty, the name becomes "photoitem__" plus itemID.
	 */
	String photoBookID = "";
	String photoBookVersion;

	public String uri = "";
	public String uriFallBack;
	public String preview = "";
	public String thumbnail = "";
	public Source source = Source.Local;
	public String fileSize;
	public String md5;

	/**
	 * saveToFile writes this only when it is longer than one character.
	 */
	String cartIdx = "";

	String photoId = "";

	public int imageWidth = 0;
	public int imageHeight = 0;
	public int orientation = 0; // 0,90,180,270

	public CartItem() {
		super();
	}

	/**
	 * The version set here is the one loadFromFile compares with "1.4" before it reads the stored
	 * version.
	 */
	public CartItem(String bookVersion, String bookID) {
		super();
		this.photoBookID = bookID;
		this.photoBookVersion = bookVersion;
	}

	/**
	 * Replaces a null source with Local on the field itself, so later direct reads also see Local.
	 */
	public Source getSource() {
		if (source == null) {
			source = Source.Local;
		}
		return source;
	}

	public String getPhotoBookID() {
		return photoBookID;
	}

	public void setPhotoBookID(String photoBookID) {
		this.photoBookID = photoBookID;
	}

	public String getItemID() {
		return itemID;
	}

	public void setItemID(String itemID) {
		this.itemID = itemID;
	}

	public void setWidthHeight(int w, int h) {
		this.imageWidth = w;
		this.imageHeight = h;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Example: 1000x950 gives 1.0526, which is inside 0.9 to 1.1, so true; 1000x800 gives 1.25, so
	 * false; a zero height always gives false.
	 */
	public boolean isSquare() {
		if (imageHeight != 0) {
			float wdiv = (float)imageWidth / imageHeight;
			if (wdiv >= 1.0f - squareTolerance && wdiv <= 1.0f
					+ squareTolerance) {
				return true;
			}
		}
		return false;
	}

	public String getUri() {
		return uri;
	}

	public String getUriFallBack() {
		return uriFallBack;
	}

	public void setUri(String uri, String uriFallBack) {
		this.uri = uri;
		this.uriFallBack = uriFallBack;
	}

	public void setUriFallBack(String uriFallBack) {
		this.uriFallBack = uriFallBack;
	}

	public String getPreview() {
		return preview;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getCartIdx() {
		return cartIdx;
	}

	public void setCartIdx(String cartIdx) {
		this.cartIdx = cartIdx;
	}

	public String getPhotoId() {
		return photoId;
	}

	/**
	 * Every ID change is written to disk at once, while this object's monitor is held; a failed
	 * save is only logged with the URI, and the new ID stays in memory.
	 */
	public void setPhotoId(String photoId) {
		this.photoId = photoId;
		synchronized (this) {
			boolean success = saveToFile();
			if (!success) {
				PhotobookLogger.error("can't create cart item cache file with carititem:" + uri);
			}
		}
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	/**
	 * Both the flag and a recorded uploadTime are required, so a completed flag with no time
	 * reports false.
	 */
	public boolean isUploadCompleted() {
		// check upload status according to uploadTime property as well
		return (uploadCompleted && uploadTime != null) ? true : false;

	}

	public boolean loadFromFile(String photoFileName) {
		return loadFromFile(photoFileName, false);
	}

	/**
	 * With ignoreBookID true, the name is read as a file path; otherwise it is read from app
	 * internal storage. Only keys that are present and non-null overwrite fields, and other fields
	 * keep their current values. Any exception is reported and makes the method return false, but
	 * fields already assigned stay changed.
	 */
	public boolean loadFromFile(String photoFileName, boolean ignoreBookID) {

		JSONObject json = null;
		if (ignoreBookID) {
			json = JsonFileHelper.getJSONFormFile(photoFileName);
		} else {
			json = JsonFileHelper.getJSONFormInternalStorage(
					PurpleRainApp.getLastInstance(), photoFileName);
		}
		if (json == null) {
			return false; // nothing could be read
		}

		boolean loaded = false;
		try {
			if (!json.isNull("itemID")) {
				itemID = json.getString("itemID");
			}
			if (!json.isNull("AlbumName")) {
				albumName = json.getString("AlbumName");
			}
			if (!json.isNull("CartIdx")) {
				cartIdx = json.getString("CartIdx");
			}
			if (!json.isNull("itemUploadTime")) {
				uploadTime = json.getString("itemUploadTime");
			}
			if (!json.isNull("selectPhotoTime")) {
				selectPhotoTime = json.getString("selectPhotoTime");
			}
			if (!json.isNull("timestampForDownload")) {
				// saveToFile stores these two timestamps as strings, while timestampCreated is
				// stored as a number; Android's getString returns numbers as text, so Long.valueOf
				// parses either form.
				timestampForDownload = Long.valueOf(json.getString("timestampForDownload"));
			}
			if (!json.isNull("timestampForUpload")) {
				timestampForUpload = Long.valueOf(json.getString("timestampForUpload"));
			}
			if (!json.isNull("timestampCreated")) {
				timestampCreated = Long.valueOf(json.getString("timestampCreated"));
			}

			if (!json.isNull("file_size")) {
				fileSize = json.optString("file_size");
			}

			if (!json.isNull("md5")) {
				md5 = json.optString("md5");
			}

			if (!json.isNull("itemstampPhotoLatestModified")) {
				latestModifiedStamp = Long.valueOf(json.getString("itemstampPhotoLatestModified"));
			}
			// This relies on itemUploadTime having been read above; if the key is absent, the
			// current flag is kept.
			if (!json.isNull("uploadCompleted")) {
				// The stored flag only counts when an upload time was recorded
				if (uploadTime == null) {
					uploadCompleted = false;
				} else {
					uploadCompleted = Boolean.valueOf(json.getString("uploadCompleted"));
				}
			}
			if (!json.isNull("kCartPhotoSource")) {
				// An unknown source name throws here, which ends the load with false.
				source = Source.valueOf(json.getString("kCartPhotoSource"));
			}
			if (!json.isNull("uri")) {
				uri = json.getString("uri");
			}

			if (!json.isNull("uriFallBack")) {
				uriFallBack = json.getString("uriFallBack");
			}

			if (!json.isNull("preview")) {
				preview = json.getString("preview");
			}
			if (!json.isNull("thumbnail")) {
				thumbnail = json.getString("thumbnail");
			}
			if (!json.isNull("orientation")) {
				orientation = json.getInt("orientation");
			}
            // Unlike most fields, a missing key resets the value to -1 instead of keeping it.
            if (!json.isNull("client_ori")) {
                clientOrientation = json.getInt("client_ori");
            } else {
                clientOrientation = -1;
            }
            fixedOrientationIssue = json.optBoolean("fixedOrientationIssue", false);
			if (!json.isNull("imageWidth") && !json.isNull("imageHeight")) {
				int imageWidth = json.getInt("imageWidth");
				int imageHeight = json.getInt("imageHeight");
				// Example: a book version of "1.3", orientation 90 and a stored 4000x3000 become
				// 3000x4000, and the flag is set; once saved, later loads take the else branch.
				// Orientation must already be read above for this test.
				if ((WrendaCommonUtils.compareBookVersion(photoBookVersion, "1.4") < 0) && !fixedOrientationIssue) {
					if (orientation == 90 || orientation == 270) {
						this.imageWidth = imageHeight;
						this.imageHeight = imageWidth;
					} else {
						this.imageWidth = imageWidth;
						this.imageHeight = imageHeight;
					}
					fixedOrientationIssue = true;
				} else {
					this.setWidthHeight(imageWidth, imageHeight);
				}
			}
			if (!json.isNull("photoid")) {
				photoId = json.getString("photoid");
			}
			if (!json.isNull("photobookid")) {
				photoBookID = json.getString("photobookid");
			}
			if (!json.isNull("photobookversion")) {
				photoBookVersion = json.getString("photobookversion");
			}

            if (!json.isNull("comment")) {
                comment = json.optString("comment");
            }

            if (!json.isNull("likesCount")) {
                likesCount = json.optInt("likesCount");
            }

            if (!json.isNull("location")) {
                location = json.optString("location");
            }

            // Face fields are replaced only when the database has a record for this itemID;
            // otherwise the face data in memory is kept.
            WDFaceResult fr = FaceDetectionManager.getsInstance().getFaceFromDB(itemID);

            if (fr != null) {
                PointF oldEyeCenter = fr.getEyeCenter();
                List<WDFace> oldFaces = fr.getAllFaces();
                WDFace oldTotalface = fr.getTotalFace();

                if (oldEyeCenter != null) {
                    this.eyeCenterX = oldEyeCenter.x;
                    this.eyeCenterY = oldEyeCenter.y;
                } else {
                    this.eyeCenterX = -1.0;
                    this.eyeCenterY = -1.0;
                }
                this.faces = oldFaces;
                this.totalFace = oldTotalface;
            }

			loaded = true;

		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}

		return loaded;
	}

	/**
	 * Clears face data in memory and deletes the item's unique photo record keyed by itemID; the
	 * JSON file is not rewritten.
	 */
	public void resetFaceInfo() {
		this.eyeCenterX = -1.0;
		this.eyeCenterY = -1.0;
		this.faces = null;
		this.totalFace = null;
        PhotoBookDb.getInstance().deleteUniquePhotoItem(this.itemID);
	}

	/**
	 * Null values passed to JSONObject.put remove the key, so null fields are absent from the file
	 * and are left untouched on load. Errors are reported and give false rather than being thrown.
	 */
	public boolean saveToFile() {
		boolean ret = false;
		try {
			JSONObject jo = new JSONObject();
			jo.put("itemID", itemID);
			jo.put("AlbumName", albumName);
			if (cartIdx.length() > 1) { // Invalid cartIdx cannot be stored
				jo.put("CartIdx", cartIdx);
			}
			jo.put("itemUploadTime", uploadTime);
			jo.put("selectPhotoTime", selectPhotoTime);
			jo.put("timestampCreated", timestampCreated);
			if (fileSize!=null)
			jo.put("file_size", fileSize);
			if (md5!=null)
			jo.put("md5", md5);
			jo.put("itemstampPhotoLatestModified", latestModifiedStamp);
			jo.put("timestampForUpload",
					String.valueOf(this.timestampForUpload));
			jo.put("timestampForDownload",
					String.valueOf(this.timestampForDownload));
			jo.put("uploadCompleted", String.valueOf(uploadCompleted));
			if (source != null) {
				jo.put("kCartPhotoSource", source.name());
			} else {
				jo.put("kCartPhotoSource", Source.Local.name());
			}

			jo.put("uri", uri);
			jo.put("uriFallBack", uriFallBack);
			jo.put("preview", preview);
			jo.put("thumbnail", thumbnail);
			jo.put("imageWidth", imageWidth);
			jo.put("imageHeight", imageHeight);
			jo.put("orientation", orientation);
            //Record original client orientation information.
            jo.put("client_ori", clientOrientation);
			jo.put("photoid", photoId);
            jo.put("comment", comment);
            jo.put("likesCount", likesCount);
            jo.put("location", location);
            jo.put("fixedOrientationIssue", fixedOrientationIssue);
			// Book ID and version are omitted when empty, so a later load keeps whatever the
			// object already holds.
			if (! TextUtils.isEmpty(photoBookID)) {
                jo.put("photobookid", photoBookID);
            }
            if (! TextUtils.isEmpty(photoBookVersion)) {
                jo.put("photobookversion", photoBookVersion);
            }
			ret = JsonFileHelper.saveJSONToInternalStorage(
					PurpleRainApp.getLastInstance(), getMyStoreFileName(), jo);

		} catch (Exception e) {
			PhotobookLogger.sendExceptionToGA(e);
		}

		return ret;

	}

	/**
	 * Builds the subset sent for self-service, with the creation time formatted in UTC; for
	 * example, timestampCreated 0 gives "1970-01-01 00:00:00". The source name is lowercased with
	 * the default locale.
	 */
	public JSONObject toJSONObjectForSelfService() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("itemID", itemID);
		json.put("itemUploadTime", uploadTime);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		json.put("photoCreateTime", sdf.format(new Date(timestampCreated)));

		json.put("book_id", photoBookID);
		json.put("itemSource", source.name().toLowerCase());

		return json;
	}

	public String getMyStoreFileName() {
		return getPhotoItemFileName(photoBookID, itemID);
	}

	/**
	 * Example: "b1" and "abc" give "photoitem_b1_abc".
	 */
	public static String getPhotoItemFileName(String bookId, String itemId) {
		return String.format("photoitem_%s_%s", bookId, itemId);
	}

	/**
	 * Goes through getSource, so a null source is treated as Local.
	 */
	public boolean isSocialPhoto() {

		Source source = getSource();
		return source.isSocial();
	}

	public double getEyeCenterX() {
		return eyeCenterX;
	}

	public void setEyeCenterX(double eyeCenterX) {
		this.eyeCenterX = eyeCenterX;
	}

	public double getEyeCenterY() {
		return eyeCenterY;
	}

	public void setEyeCenterY(double eyeCenterY) {
		this.eyeCenterY = eyeCenterY;
	}

	public void setFaces(List<WDFace> faces) {
		this.faces = faces;
	}



	/**
	 * The same photo always yields the same ID, which keys both the store file and the face
	 * lookup. IDs starting with "FREEPRINTS" are returned unhashed.
	 */
	public static String getItemIDByPhoto(Photo photo) {
		if (photo == null) {
			return null;
		}
		if (photo.id != null && photo.id.startsWith("FREEPRINTS")) {
			// This is freeprints items, just return id instead of the hash;
			return photo.id;
		}
		// Dropbox photos hash the low-resolution path, other sources the full path, unless the
		// next check switches to the cloud ID.
		String toEncode = (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) ? photo.lowResPath : photo.path;
		if (!TextUtils.isEmpty(photo.id)
				&& (photo.from == Source.OneDrive || photo.from == Source.Dropbox || photo.from == Source.DropboxListAll
						|| photo.from == Source.GoogleDrive
						|| photo.from == Source.Amazon || photo.from == Source.FreePrints)) {
			toEncode = photo.id;
		}
		return HashUtils.getStringHash(toEncode);
	}
	
	public WDFace getTotalFace() {
		return totalFace;
	}

	public void setTotalFace(WDFace totalFace) {
		this.totalFace = totalFace;
	}

}
