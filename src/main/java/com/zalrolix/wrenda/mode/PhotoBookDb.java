/*
 * Stores photobook records, per-book photo items with their upload state, and per-photo
 * face-detection metadata in the SQLite file photobook.db, schema version 6, through a
 * process-wide singleton. PhotoBookDbHelper creates the three tables on first open through
 * creatTable. On upgrade it keeps photo_item and rebuilds unique_photo_item. Query methods return
 * raw Cursors over fixed column arrays, insert methods map model objects onto those column names,
 * and replace makes a repeated primary key overwrite its row. queryUploadedPhotoItemBookUIDS reads
 * photo_item to find the latest book in which a given media item was uploaded.
 */
package com.zalrolix.wrenda.mode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoBookDb {
    /**
     * Projection for queryPhotoBook, in table column order. updatePhotoBook and deletePhotoBook
     * use index 1, uuid, as the key.
     */
    public static final String[] photoBookColumns = {
            "version",
            "uuid", // uuid of the photobook
            "create_time", // create time stamp
            "last_modify_time", // last modified timestamp of whole photobook
            "hide",
            "type",
    };

    /**
     * insertPhotoItem addresses these names by index. queryUploadedPhotoItemBookUIDS reads cursor
     * indices 1, 2 and 5 as book_uuid, last_modify_time and upload_completed_time, so reordering
     * this array breaks both.
     */
    public static final String[] photoItemColumns = {
            "item_id", // The store item id
            "book_uuid", // The book uuid this item is associated
            "last_modify_time", // last modified timestamp
            "md5", // item signature
            "uploaded", // 0 not uploaded, 1 upload completed
            "upload_completed_time",
    };

    /**
     * Projection for queryPhotoItem, so its cursor holds book_uuid at index 0 and item_id at index
     * 1.
     */
    public static final String[] photoItemKeyColumns = {
            photoItemColumns[1], // The book uuid this item is associated
            photoItemColumns[0], // The store item id
    };

    /**
     * These are listed in a different order from the CREATE TABLE statement, and
     * insertUniquePhotoItem writes by these indices.
     */
    private static final String[] uniquePhotoItemColumns = {
            "item_id", // The store item id
            "eye_center_x",
            "eye_center_y",
            "faces",
            "totalFace",
            "last_modify_time",
            "item_uri",
            "item_orientation",
    };

    private PhotoBookDbHelper dbHelper;

    private PhotoBookDb(Context context) {
        dbHelper = new PhotoBookDbHelper(context);
    }

    /**
     * PurpleRainApp.getLastInstance() must return a usable Context on the first call, because the
     * holder builds the helper from it.
     */
    public static PhotoBookDb getInstance() {
        return PhotoBookDbHolder.INSTANCE;
    }

    @Override
    protected void finalize() {
        Log.d("DBManager", "DbHelper closed!");
    }

    private class PhotoBookDbHelper extends SQLiteOpenHelper {
        PhotoBookDbHelper(Context context) {
            // Opening a file with an older schema version than 6 runs onUpgrade.
            super(context, "photobook.db", null, 6);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            creatTable(db, "photobook");
            creatTable(db, "photo_item");
            creatTable(db, "unique_photo_item");
        }

        /**
         * Leaves photobook unchanged and creates photo_item only if it is absent, so its rows
         * survive. unique_photo_item is dropped and recreated, which discards all stored face data
         * whatever the old version was.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            creatTable(db, "photo_item");
            db.execSQL("DROP TABLE IF EXISTS " + "unique_photo_item" + ";");
            creatTable(db, "unique_photo_item");
        }
    }

    private static class PhotoBookDbHolder {
        private static final PhotoBookDb INSTANCE = new PhotoBookDb(PurpleRainApp.getLastInstance());
    }

    /**
     * Builds CREATE TABLE IF NOT EXISTS for one of the three known table names and inserts the
     * name through String.format. Calling it for an existing table has no effect.
     */
    private void creatTable(SQLiteDatabase db, String tableName) {
        String createSql = "";
        switch (tableName) {
            case "photobook":
                createSql = "CREATE TABLE IF NOT EXISTS %s " +
                        "(" +
                        "version TEXT, " +
                        "uuid TEXT PRIMARY KEY, " +
                        "create_time long not null default 0, " +
                        "last_modify_time long not null default 0, " +
                        "hide integer not null default 0, " +
                        "type integer not null default 0" +
                        ");";
                break;
            case "photo_item":
                createSql = "CREATE TABLE IF NOT EXISTS %s " +
                        "(" +
                        "item_id TEXT not null, " +
                        "book_uuid TEXT not null, " +
                        "last_modify_time long not null default 0, " +
                        "md5 TEXT, " +
                        "uploaded integer not null default 0, " +
                        "upload_completed_time TEXT, " +
                        "PRIMARY KEY (item_id, book_uuid)" +
                        ");";
                break;
            case "unique_photo_item":
                createSql = "CREATE TABLE IF NOT EXISTS %s " +
                        "(" +
                        "item_id TEXT not null, " +
                        "last_modify_time long not null default 0, " +
                        "eye_center_x double not null default -1, " +
                        "eye_center_y double not null default -1, " +
                        "faces TEXT, " +
                        "totalFace TEXT, " +
                        "item_uri TEXT, " +
                        "item_orientation integer not null default 0, " +
                        "PRIMARY KEY (item_id)" +
                        ");";
                break;
            default:
                break;
        }
        String sql = String.format(createSql, tableName);
        db.execSQL(sql);
    }

    // -----------------PhotoBook related------------------

    /**
     * User should maintain the mutex in upper layer
     */
    public Cursor queryPhotoBook(String selection, String[] selectionArgs, String orderBy) {
        // The caller owns the returned Cursor and must close it. A null selection selects all
        // rows.
        return (dbHelper.getReadableDatabase()).query("photobook", photoBookColumns,
                selection, selectionArgs, null, null, orderBy);
    }

    /**
     * Returns the new row ID, or -1 when the insert fails, for example on a duplicate uuid.
     */
    public long insertPhotoBook(ContentValues content) {
        return (dbHelper.getWritableDatabase()).insert("photobook", null, content);
    }

    public long updatePhotoBook(String uid, ContentValues content) {
        return (dbHelper.getWritableDatabase()).update("photobook", content,
                photoBookColumns[1] + "= ?", new String[]{uid});
    }

    /**
     * Returns the number of deleted rows. The book's photo_item rows are not removed here.
     */
    public long deletePhotoBook(String uid) {
        return (dbHelper.getWritableDatabase()).delete("photobook",
                photoBookColumns[1] + " = ?", new String[]{uid});
    }

    // -----------------Photo Item related-----------------

    /**
     * User should maintain the mutex in upper layer
     */
    public Cursor queryPhotoItem(String selection, String[] selectionArgs, String orderBy) {
        return (dbHelper.getReadableDatabase()).query("photo_item", photoItemKeyColumns,
                selection, selectionArgs, null, null, orderBy);
    }

    /**
     * insert a new record into photo item
     *
     * @param bookuid   uid of book which has the items
     */
    public long insertPhotoItem(String bookuid, CartItem phitem) {
        ContentValues content = new ContentValues();
        content.put(photoItemColumns[1], bookuid);
        content.put(photoItemColumns[0], phitem.getItemID());
        // Stored as integer 1 or 0, which the uploaded = 1 filter in
        // queryUploadedPhotoItemBookUIDS matches.
        content.put(photoItemColumns[4], phitem.isUploadCompleted() ? 1 : 0);
        content.put(photoItemColumns[2], phitem.latestModifiedStamp);
        content.put(photoItemColumns[5], phitem.uploadTime);

        // replace runs INSERT OR REPLACE on the (item_id, book_uuid) key. An existing row for the
        // pair is replaced whole, so columns not set here, such as md5, take their defaults.
        // Returns the row ID or -1.
        return (dbHelper.getWritableDatabase()).replace("photo_item", null, content);
    }

    //------------------------unique photo item related--------------

    public Cursor queryUniquePhotoItem(String selection, String[] selectionArgs, String orderBy) {
        return (dbHelper.getReadableDatabase()).query("unique_photo_item", uniquePhotoItemColumns,
                selection, selectionArgs, null, null, orderBy);
    }

    /**
     * insert or replace a record in unique photo item
     */
    public long insertUniquePhotoItem(Photo phitem, String phitemId, WDFaceResult metadata) {
        // metadata must be non-null, since it is dereferenced immediately.
        ContentValues content = new ContentValues();
        content.put(uniquePhotoItemColumns[0], phitemId);
        if(metadata.getEyeCenter() !=null) {
            content.put(uniquePhotoItemColumns[1], metadata.getEyeCenter().x);
            content.put(uniquePhotoItemColumns[2], metadata.getEyeCenter().y);
        } else {
            // Without an eye center both coordinates get -2, a value distinct from the column
            // default of -1.
            content.put(uniquePhotoItemColumns[1], -2);
            content.put(uniquePhotoItemColumns[2], -2);
        }
        content.put(uniquePhotoItemColumns[5], phitem.latestmodifieditemstamp);
        content.put(uniquePhotoItemColumns[6], phitem.path);
        content.put(uniquePhotoItemColumns[7], phitem.orientation);
        // faces is written only when there is at least one face, as a JSON array of each face's
        // toJSONObject output; faces returning null are skipped. Otherwise the column stays null
        // in the replaced row.
        if(metadata.getAllFaces() !=null && metadata.getAllFaces().size() >0 ) {
            JSONArray allfaces = new JSONArray();
            for (WDFace face : metadata.getAllFaces()) {
                JSONObject obj = face.toJSONObject();
                if(obj !=null) {
                    allfaces.put(obj);
                }
            }
            content.put(uniquePhotoItemColumns[3], allfaces.toString());
        }

        if(metadata.getTotalFace() !=null) {
            JSONObject totalface = metadata.getTotalFace().toJSONObject();
            if(totalface !=null) {
                content.put(uniquePhotoItemColumns[4], totalface.toString());
            }
        }

        // Replaces any row with the same item_id, so each photo keeps a single metadata row.
        return (dbHelper.getWritableDatabase()).replace("unique_photo_item", null, content);
    }

    public long deleteUniquePhotoItem(String itemid) {
        return (dbHelper.getWritableDatabase()).delete("unique_photo_item",
                uniquePhotoItemColumns[0] + " = ?", new String[]{itemid});
    }

    /**
     * Returns at most one entry, mapping a book uuid to its upload_completed_time, for the first
     * row that passes the filters. The map is empty when nothing matches or the query fails.
     */
    public HashMap<String, String> queryUploadedPhotoItemBookUIDS(String mediaid, Source selectedSource, Long timeStap) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        HashMap<String, String> booktimemap = new HashMap<>();
        HashMap<String, String> books = new HashMap<String, String>();

        Cursor cursor = null;
        try {
            // Matches the rows for this media item that are marked uploaded, in any book.
            String selection = photoItemColumns[0] + "=?" + " and " + photoItemColumns[4] + "= 1";
            String[] selectionArgs = new String[]{mediaid};
            // Sorting by upload_completed_time descending puts the latest completion value first,
            // so the first accepted row is the one returned.
            cursor = db.query("photo_item", photoItemColumns, selection, selectionArgs, null, null, photoItemColumns[5] + " DESC");
            if (cursor != null) {
                // Only the most recently uploaded book is returned
                while (cursor.moveToNext()) {
                    // An exception while reading one row skips that row and continues.
                    try {
                        String bookuid = cursor.getString(1);
                        String upcompletetime = cursor.getString(5);
                        Long lastmodifytime = cursor.getLong(2);
                        // Rows with a null or empty book uuid are skipped, and the booktimemap
                        // check skips a book already seen.
                        if(bookuid == null || bookuid.isEmpty() || booktimemap.keySet().contains(bookuid)) {
                            continue;
                        }

                        // For the Local source a row also needs a last_modify_time at or after
                        // timeStap. For example, with timeStap 1000 a row stamped 900 is skipped
                        // and the loop moves to the next, older upload.
                        if (selectedSource == Source.Local) {
                            if (lastmodifytime >= timeStap) {
                                booktimemap.put(bookuid, upcompletetime);
                                // books is still empty at the first accepted row, so the loop ends
                                // there with one entry.
                                if(books.size() == 0) {
                                    books.put(bookuid, upcompletetime);
                                    break;
                                }
                            }
                        } else {
                            booktimemap.put(bookuid, upcompletetime);
                            if(books.size() == 0) {
                                books.put(bookuid, upcompletetime);
                                break;
                            }
                        }

                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            // Query errors are logged, not thrown, and the method returns whatever books holds.
            PhotobookLogger.log("DBManager", e.toString());
        } finally {
            // Closes the cursor on every path, including after the break and after exceptions.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return books;
    }

}
