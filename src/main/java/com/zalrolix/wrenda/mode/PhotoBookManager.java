/*
 * Manages the app's photo books through a singleton that holds an in-memory cache keyed by UUID
 * and the current book, while PhotoBookDb rows (hide flag, type code, timestamps) index books
 * whose content PhotoBook loads from files. Creation methods build a PhotoBook, make it current or
 * cache it, and insert a row. Lookups go through getPhotoBook, which reloads from storage and
 * deletes books that are missing or have no pages. The current book's UUID is persisted under
 * last_book_id so getCurrentPhotoBook can restore it lazily, and deletePhotoBook clears that key
 * together with the cache entry, row and file. Helpers also post tracking status, send local
 * book-edited broadcasts, scan books for outside-edited pages or deleted layouts, and reset upload
 * state and layout templates.
 */
package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.JsonFileHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.SelfServiceOrderHelper;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.SharedUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PhotoBookManager {
    private static final String TAG = "PhotoBookManager";
    /**
     * Keyed by book UUID. Entries are added by setCurrentPhotoBook, getPhotoBook,
     * copyPhotoBookFromOrder and the two old-cache loaders, and removed only by deletePhotoBook
     * and hidePhotoBook.
     */
    private HashMap<String, PhotoBook> photoBookCache = new HashMap<>();
    /**
     * Null until a book is created, loaded or restored; getCurrentPhotoBook refills it from the
     * last_book_id preference when it is null.
     */
    private PhotoBook currentPhotoBook;

    private PhotoBookManager() {
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, so the single instance
     * is created lazily and exactly once.
     */
    private static class InstanceHolder {
        private static final PhotoBookManager INSTANCE = new PhotoBookManager();
    }

    public static PhotoBookManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Lists visible books (hide 0) whose type is 0, 4 or 5, newest modification first, and repairs
     * storage along the way: books that cannot be loaded or have no pages lose their rows. Returns
     * null only when the query yields no cursor.
     */
    public List<PhotoBookInfo> allPhotoBooks() {
        PhotoBookDb db = PhotoBookDb.getInstance();
        // Three type placeholders match the last three selection arguments, in order.
        String selection = "hide = ? AND ( type = ? OR type = ? OR type = ? ) ";
        String[] selectionArgs = new String[]{"0", "0", "4", "5"};
        String orderBy = "last_modify_time DESC ";
        Cursor cursor = db.queryPhotoBook(selection, selectionArgs, orderBy);

        if (cursor != null) {
            ArrayList<PhotoBookInfo> photoBooks = new ArrayList<>();
            ArrayList<String> needDeleteUUIDs = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    PhotoBookInfo info = new PhotoBookInfo();
                    // Columns are read by position: 0 row id, 1 uuid, 2 create time, 3 last modify
                    // time.
                    info.rowId = cursor.getString(0);
                    info.uuid = cursor.getString(1);
                    info.createTime = cursor.getLong(2);
                    info.lastModifyTime = cursor.getLong(3);
                    // Passing false stops getPhotoBook from deleting a book whose file is missing,
                    // so the old-format fallbacks below still get a chance to find it.
                    PhotoBook photoBook = getPhotoBook(info.uuid, false);
                    // !!!***try get photo book from old cache
                    if (photoBook == null) {
                        // A book found in an older cache location is saved right away, so later
                        // loads by UUID find it without this fallback.
                        photoBook = getPhotoBookFromOldCache(info.uuid);

                        // !!!***try get v10 photo book from old cache
                        if (null == photoBook && info.rowId != null && info.rowId.equals("book_cart_v1.0") ) {
                            photoBook = getV10PhotoBookFromCache(info.uuid);
                        }

                        if (photoBook == null) {
                            // Removes the cache entry, row, file and cart entry now; the UUID is
                            // also queued so the row deletion is repeated after the cursor closes.
                            deletePhotoBook(info.uuid);
                            PBCart.getInstance().deletePhotoBook(info.uuid);
                            needDeleteUUIDs.add(info.uuid);
                            continue;
                        } else {
                            photoBook.save();
                        }
                    }
                    // !!!***if there are no pages in the book, we should delete this book
                    if (photoBook.getAllUIPageCountWithBlankPage() > 0) {
                        info.name = photoBook.getName();
                        photoBooks.add(info);
                    } else {
                        needDeleteUUIDs.add(info.uuid);

                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Book Exception", "remove automatically", Preference.getInstallID() + " " + info.uuid, 1L);
                    }
                }
            } catch (Exception e) {
                // An exception ends the scan early, but books collected so far are still returned
                // and queued rows are still deleted.
                e.printStackTrace();
            } finally {
                cursor.close();
            }

            // delete all useless photobooks
            for (String needDeleteUUID : needDeleteUUIDs) {
                // Only the row is deleted here, after the cursor is closed, so the table is not
                // changed while the query is being read; the book file and cache entry are not
                // touched.
                PhotoBookDb.getInstance().deletePhotoBook(needDeleteUUID);
            }

            return photoBooks;
        }

        return null;
    }

    /**
     * Deletes every book that is hidden or whose type falls outside the listed codes, using
     * deletePhotoBook so cache, row, file and last_book_id are all cleared. Always returns null.
     */
    public List<PhotoBookInfo> deleteAllUselessPhotoBooks() {
        PhotoBookDb db = PhotoBookDb.getInstance();
        String selection = "hide <> ? OR ( type <> ? AND type <> ? ) ";
        String[] selectionArgs = new String[]{"0", "0", "4"};

        Cursor cursor = db.queryPhotoBook(selection, selectionArgs, null);

        if (cursor != null) {
            try {
                ArrayList<String> needDeleteUUIDs = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Column 1 holds the UUID; all UUIDs are collected first and deleted only
                    // after the cursor has been fully read.
                    String info = cursor.getString(1);
                    needDeleteUUIDs.add(info);
                }
                // delete all useless photobooks
                for (String needDeleteUUID : needDeleteUUIDs) {
                    deletePhotoBook(needDeleteUUID);
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Deletes every book that allPhotoBooks lists, which are the visible books of the listed
     * types; hidden books stay.
     */
    public void deleteAllPhotoBooks() {
        List<PhotoBookInfo> photoBookList = allPhotoBooks();
        for (PhotoBookInfo photoBookInfo : photoBookList) {
            try {
                if (photoBookInfo != null && photoBookInfo.uuid != null) {
                    deletePhotoBook(photoBookInfo.uuid);
                }
            } catch (Exception ex) {
                PhotobookLogger.error(ex.toString());
            }
        }
    }

    /**
     * Returns the most recently modified visible book of type 3, the type createPhotoBook stores.
     * Only the first row is tried: if that book cannot be loaded, getPhotoBook deletes it and null
     * is returned even when older type 3 rows exist.
     */
    public PhotoBook getTemporaryPhotoBook() {
        PhotoBookDb db = PhotoBookDb.getInstance();
        String selection = "hide = ? AND type = ? ";
        String[] selectionArgs = new String[]{"0", "3"};
        String orderBy = "last_modify_time DESC ";
        Cursor cursor = db.queryPhotoBook(selection, selectionArgs, orderBy);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String rowID = cursor.getString(0);
                    String uuid = cursor.getString(1);
                    PhotoBook photoBook = getPhotoBook(uuid);
                    return photoBook;
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns every loadable type 4 book regardless of its hide flag, newest first; rows whose
     * book cannot be loaded are skipped, and getPhotoBook deletes them.
     */
    public ArrayList<PhotoBook> getAllSelfServiceBooks() {
        PhotoBookDb db = PhotoBookDb.getInstance();
        String selection = "type = ? ";
        String[] selectionArgs = new String[]{"4"};
        String orderBy = "last_modify_time DESC ";
        Cursor cursor = db.queryPhotoBook(selection, selectionArgs, orderBy);
        ArrayList<PhotoBook> photoBooks = new ArrayList<PhotoBook>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String rowID = cursor.getString(0);
                    String uuid = cursor.getString(1);
                    PhotoBook photoBook = getPhotoBook(uuid);
                    if (photoBook != null) {
                        photoBooks.add(photoBook);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return photoBooks;
    }

    /**
     * Returns type 4 books filtered by hide flag: isHidden true selects hide 1, false selects hide
     * 0.
     */
    public ArrayList<PhotoBook> getSelfServiceBooks(boolean isHidden) {
        PhotoBookDb db = PhotoBookDb.getInstance();
        String selection = "hide = ? AND type = ? ";
        String[] selectionArgs = new String[]{isHidden ? "1" : "0", "4"};
        String orderBy = "last_modify_time DESC ";
        Cursor cursor = db.queryPhotoBook(selection, selectionArgs, orderBy);
        ArrayList<PhotoBook> photoBooks = new ArrayList<PhotoBook>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String rowID = cursor.getString(0);
                    String uuid = cursor.getString(1);
                    // Each lookup result is added as returned, without the null check used in
                    // getAllSelfServiceBooks.
                    photoBooks.add(getPhotoBook(uuid));
                }
            } finally {
                cursor.close();
            }
        }

        return photoBooks;
    }

    /**
     * Reuses the latest temporary book unless isForceNew is set or none exists; otherwise creates
     * a version 1.6 book, makes it current and inserts a type 3 row. Either way the returned book
     * is also the current book.
     */
    public PhotoBook createPhotoBook(boolean isForceNew) {
        PhotoBook tempPhotoBook = getTemporaryPhotoBook();
        if (tempPhotoBook == null || isForceNew) {
            currentPhotoBook = new PhotoBook("1.6");
            this.setCurrentPhotoBook(currentPhotoBook);
            // The locale is loaded after the book becomes current and before its row is inserted.
            currentPhotoBook.loadLocale();
            ContentValues values = new ContentValues();
            values.put("version", "1.6");
            values.put("uuid", currentPhotoBook.getUUID());
            values.put("create_time", new Date().getTime());
            values.put("last_modify_time", new Date().getTime());
            values.put("type", 3);
            PhotoBookDb db = PhotoBookDb.getInstance();
            db.insertPhotoBook(values);
        } else {
            this.setCurrentPhotoBook(tempPhotoBook);
        }
        return currentPhotoBook;
    }

    /**
     * Builds a book from the given photos, page price and locale JSON, makes it current and
     * inserts a type 0 row; type 0 rows with hide 0 are listed by allPhotoBooks.
     */
    public PhotoBook createSocialPhotoBook(String bookPayPerPage, List<Photo> photos, JSONObject bookLocal, Photo zoomInCenterPhoto, Photo zoomOutCenterPhoto) {
        currentPhotoBook = new PhotoBook(bookPayPerPage, photos, bookLocal, zoomInCenterPhoto, zoomOutCenterPhoto);
        this.setCurrentPhotoBook(currentPhotoBook);
        currentPhotoBook.loadLocale();
        ContentValues values = new ContentValues();
        values.put("version", "1.6");
        values.put("uuid", currentPhotoBook.getUUID());
        values.put("create_time", new Date().getTime());
        values.put("last_modify_time", new Date().getTime());
        values.put("type", 0);
        PhotoBookDb db = PhotoBookDb.getInstance();
        db.insertPhotoBook(values);

        return currentPhotoBook;
    }


    /**
     * create photobook from reorder json
     */
    public boolean addReorderPhotoBook(JSONObject reorderJson, boolean isDisposable, PhotoBook.OnLoadCompleteListener listener) {
        // The loaded book becomes current before its fields are read, and every later step reads
        // currentPhotoBook.
        this.setCurrentPhotoBook(PhotoBook.loadWithOnlineJSON(reorderJson, isDisposable, false, listener));

        // Only a non-disposable book is marked as a reorder book; a disposable one gets hide 1 so
        // allPhotoBooks never lists it.
        if (!isDisposable) {
            currentPhotoBook.setReorderBook(true);
        }

        ContentValues values = new ContentValues();
        values.put("version", currentPhotoBook.getVersion());
        values.put("uuid", currentPhotoBook.getUUID());
        values.put("create_time", new Date().getTime());
        values.put("last_modify_time", new Date().getTime());
        values.put("type", 0);
        if (isDisposable) {
            values.put("hide", 1);
        } else {
            // A non-disposable reorder book is visible only when its locale equals the one
            // SelfServiceOrderHelper compares against; otherwise it is stored hidden.
            boolean isSameLocal = SelfServiceOrderHelper.getInstance().equalsBookLocale(currentPhotoBook.getBookLocale());
            values.put("hide", isSameLocal ? 0 : 1);
        }

        long index = PhotoBookDb.getInstance().insertPhotoBook(values);
        // True when the insert returned a positive row index; the book stays current and cached
        // even when the insert fails.
        return index > 0;
    }

    /**
     * 通过self service order 添加一本新的photo book
     */
    public PhotoBook addSelfServiceBook(String version, JSONObject bookInJson, boolean isDisposable, PhotoBook.OnLoadCompleteListener listener) {
        // The version parameter is not read; the row takes the version of the book loaded from the
        // JSON.
        PhotoBook selfServicePhotoBook = PhotoBook.loadWithOnlineJSON(bookInJson, isDisposable, true, listener);
        selfServicePhotoBook.setkBookIsSelfService(true);

        currentPhotoBook = selfServicePhotoBook;

        this.setCurrentPhotoBook(currentPhotoBook);

        ContentValues values = new ContentValues();
        values.put("version", currentPhotoBook.getVersion());
        values.put("uuid", currentPhotoBook.getUUID());
        values.put("create_time", new Date().getTime());
        values.put("last_modify_time", new Date().getTime());
        values.put("type", 4);
        boolean isSameLocal = SelfServiceOrderHelper.getInstance().equalsBookLocale(currentPhotoBook.getBookLocale());
        values.put("hide", isSameLocal ? 0 : 1);

        long index = PhotoBookDb.getInstance().insertPhotoBook(values);
        if (index > 0) {
            // When no template has to be downloaded, the listener is called here right away;
            // otherwise this method does not call it.
            if (!selfServicePhotoBook.isNeedDownloadTemplate()) {
                if (listener != null) {
                    listener.onLoadComplete();
                }
            }
            return selfServicePhotoBook;
        } else {
            // On a failed insert the book just made current is deleted (cache, file and
            // last_book_id cleared) and null is returned.
            this.deleteCurrentPhotoBook();
        }
        return null;
    }

    /**
     * Copies a stored book under the copy's UUID and inserts its row: type 1 when the source is a
     * reorder book, type 0 otherwise. Returns null when the source cannot be loaded.
     */
    public PhotoBook copyPhotoBook(String uuid) {
        PhotoBook tempPhotoBook = getPhotoBook(uuid);
        if (tempPhotoBook == null) {
            return null;
        }
        // This local variable shadows the field, so the manager's current book does not change and
        // the copy is not put into the cache.
        PhotoBook currentPhotoBook = tempPhotoBook.copy();
        currentPhotoBook.resetCreatedTime();

        ContentValues values = new ContentValues();
        values.put("version", currentPhotoBook.getVersion());
        values.put("uuid", currentPhotoBook.getUUID());
        values.put("create_time", new Date().getTime());
        values.put("last_modify_time", new Date().getTime());
        if (tempPhotoBook.isReorder()) {
            values.put("type", 1);
        } else {
            values.put("type", 0);
        }

        PhotoBookDb db = PhotoBookDb.getInstance();
        db.insertPhotoBook(values);

        // Only copies of non-reorder books post a CREATED status, tagged with the cart GUID and
        // the copy's UUID.
        if (!tempPhotoBook.isReorder()) {
            postTrackStatus("CREATED", PBCart.getInstance().getGuid(), currentPhotoBook.getUUID());
        }

        return currentPhotoBook;
    }

    /**
     * Creates a copy through doCopyOrder, passing deleteOriginBook on, caches it and inserts a
     * type 2 row. The current book is left unchanged, and null is returned when the source cannot
     * be loaded.
     */
    public PhotoBook copyPhotoBookFromOrder(String uuid, boolean deleteOriginBook) {
        PhotoBook tempPhotoBook = getPhotoBook(uuid);
        if (tempPhotoBook == null) {
            return null;
        }
        PhotoBook currentPhotoBook = tempPhotoBook.doCopyOrder(deleteOriginBook);
        currentPhotoBook.resetCreatedTime();
        photoBookCache.put(currentPhotoBook.getUUID(), currentPhotoBook);

        ContentValues values = new ContentValues();
        values.put("version", currentPhotoBook.getVersion());
        values.put("uuid", currentPhotoBook.getUUID());
        values.put("create_time", new Date().getTime());
        values.put("last_modify_time", new Date().getTime());
        values.put("type", 2);

        PhotoBookDb db = PhotoBookDb.getInstance();
        db.insertPhotoBook(values);
        return currentPhotoBook;
    }

    /**
     * Deletes storage for the current book; the currentPhotoBook field itself keeps pointing at
     * the deleted object.
     */
    public void deleteCurrentPhotoBook() {
        if (currentPhotoBook != null) {
            deletePhotoBook(currentPhotoBook.getUUID());
        }
    }

    /**
     * Removes a book everywhere this class stores it: cache entry, database row and book file. The
     * last_book_id preference is cleared only when it names this UUID, so getCurrentPhotoBook will
     * not try to restore a deleted book.
     */
    public void deletePhotoBook(String uuid) {
        photoBookCache.remove(uuid);

        PhotoBookDb db = PhotoBookDb.getInstance();
        db.deletePhotoBook(uuid);

        PurpleRainApp.getLastInstance().deleteFile(PhotoBook.getPhotoBookFileName(uuid));

        String lastBookId = PreferenceStore.instance().getString("last_book_id", null);
        if (uuid != null && lastBookId != null && uuid.equals(lastBookId) ) {
            PreferenceStore.instance().remove("last_book_id");
        }
    }

    /**
     * Sets hide 1 and evicts the cached object so the next lookup reloads it; returns true when at
     * least one row was updated.
     */
    public boolean hidePhotoBook(String uuid) {
        photoBookCache.remove(uuid);
        ContentValues values = new ContentValues();
        values.put("hide", 1);
        return PhotoBookDb.getInstance().updatePhotoBook(uuid, values) > 0;
    }

    /**
     * Sets hide 0 without touching the cache; returns true when at least one row was updated.
     */
    public boolean showPhotoBook(String uuid) {
        ContentValues values = new ContentValues();
        values.put("hide", 0);
        return PhotoBookDb.getInstance().updatePhotoBook(uuid, values) > 0;
    }

    /**
     * isTemporary true stores type 3 (temporary), false stores type 0. The CREATED event is sent for the
     * current book, not for the argument. Only the object's created time is reset; the row's
     * create_time is unchanged.
     */
    public boolean setPhotoBookTemporary(PhotoBook photoBook, boolean isTemporary) {
        if (currentPhotoBook != null) {
            PhotoBookManager.getInstance().postTrackStatusForCurrentBook("CREATED");
        }

        ContentValues values = new ContentValues();
        values.put("type", isTemporary ? 3 : 0);
        photoBook.resetCreatedTime();
        return PhotoBookDb.getInstance().updatePhotoBook(photoBook.getUUID(), values) > 0;
    }

    /**
     * setCurrentPhotoBook(null) leaves the last_book_id preference in place, so a later
     * getCurrentPhotoBook reloads this same book.
     */
    public void closeCurrentPhotoBook() {
        AppLogger.d(TAG, "photo book closed");
        setCurrentPhotoBook(null);
    }

    /**
     * Returns false when the book cannot be loaded; a missing book is deleted by that lookup.
     */
    public boolean updatePhotoBookName(String uuid, String name) {
        PhotoBook photoBook = this.getPhotoBook(uuid);
        if (photoBook == null) {
            return false;
        }
        photoBook.setName(name);
        // The manual-rename flag is set together with the name, and save() writes both.
        photoBook.setManualRenamed(true);
        photoBook.save();
        return true;
    }

    /**
     * The public lookup always deletes books that cannot be loaded.
     */
    public PhotoBook getPhotoBook(String uuid) {
        return getPhotoBook(uuid, true);
    }

    /**
     * Uses the cached object only when it has at least one page; otherwise reloads by UUID. A
     * reloaded book with no pages is deleted from storage and the cart but still returned. A book
     * that fails to load is deleted only when deleteWhenMissing is true. Example: a cached book
     * with zero pages whose file also has zero pages comes back with zero pages, while its row,
     * file and cache entry are removed.
     */
    private PhotoBook getPhotoBook(String uuid, boolean deleteWhenMissing) {
        PhotoBook photoBook = photoBookCache.get(uuid);

        if (photoBook == null || photoBook.getAllPages() == null || photoBook.getAllPages().size() <= 0) {
            photoBook = PhotoBook.loadWithUUID(uuid);
            if (photoBook != null) {
                photoBookCache.put(uuid, photoBook);
            }
            if ((photoBook == null && deleteWhenMissing) || (photoBook != null && (photoBook.getAllPages() == null || photoBook.getAllPages().size() <= 0))) {
                deletePhotoBook(uuid);
                PBCart.getInstance().deletePhotoBook(uuid);
            }
        }

        return photoBook;
    }

    /**
     * Sets the current book to the lookup result, which can be null; when the book is missing, the
     * lookup's delete also clears last_book_id.
     */
    public PhotoBook loadCurrentPhotoBook(String uuid) {
        currentPhotoBook = this.getPhotoBook(uuid);
        this.setCurrentPhotoBook(currentPhotoBook);

        return currentPhotoBook;
    }

    /**
     * When no book is current, restores the one named by last_book_id and records a tracking event
     * on every such attempt, whether or not the load succeeds.
     */
    public PhotoBook getCurrentPhotoBook() {
        if (currentPhotoBook == null) {
            String lastBookId = PreferenceStore.instance().getString("last_book_id", null);

            if (!TextUtils.isEmpty(lastBookId)) {
                currentPhotoBook = loadCurrentPhotoBook(lastBookId);

                try {
                    // The tracking call sits in its own try so a failure there cannot stop the
                    // restored book from being returned.
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty", "getCurrentPhotoBook!", "lastBookId=" + lastBookId + ", " + Preference.getInstallID(), 1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return currentPhotoBook;
    }

    /**
     * A non-null book is cached and its UUID persisted as last_book_id; null only clears the field
     * and keeps the stored id.
     */
    public void setCurrentPhotoBook(PhotoBook photoBook) {
        if (photoBook != null) {
            photoBookCache.put(photoBook.getUUID(), photoBook);
        }

        currentPhotoBook = photoBook;
        if (currentPhotoBook != null) {
            PreferenceStore.instance().putString("last_book_id", currentPhotoBook.getUUID());
        }
    }

    /**
     * Does nothing when no book is current.
     */
    public void postTrackStatusForCurrentBook(String state) {
        if (currentPhotoBook == null) {
            return;
        }
        postTrackStatus(state, PBCart.getInstance().getGuid(), currentPhotoBook.getUUID());
    }

    /**
     * Sends the status without waiting; both callbacks only log, and an exception thrown while
     * sending is printed and swallowed.
     */
    public void postTrackStatus(String state, String guid, String bookuuid) {
        try {
            PhotoBookAPI.getsInstance().trackStatus(guid, bookuuid, state, new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    AppLogger.d("OPEN_PHOTO_BOOK", "SUCCESS");
                }

                @Override
                public void onFailed(JSONObject response) {
                    AppLogger.d("OPEN_PHOTO_BOOK", "FAILED");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getPhotoBook, any cached object is returned even if it has no pages, and nothing is
     * deleted when the load fails.
     */
    private PhotoBook getPhotoBookFromOldCache(String uuid) {
        PhotoBook photoBook = photoBookCache.get(uuid);

        if (photoBook == null) {
            photoBook = loadFromOldCacheWithUUID(uuid);
            if (photoBook != null) {
                photoBookCache.put(uuid, photoBook);
            }
        }

        return photoBook;
    }

    /**
     * Same caching pattern as getPhotoBookFromOldCache, but reads from the v1.0 cache path.
     */
    private PhotoBook getV10PhotoBookFromCache(String uuid ){
        PhotoBook photoBook = photoBookCache.get(uuid);

        if (photoBook == null) {
            photoBook = loadV10PhotoBookWithUUID(uuid);
            if (photoBook != null) {
                photoBookCache.put(uuid, photoBook);
            }
        }

        return photoBook;
    }

    /**
     * Returns null when the path is null, the file does not exist or the file holds no readable
     * JSON; otherwise parses the book from its cache JSON.
     */
    public static PhotoBook loadFromOldCacheWithUUID(String uuid) {
        String filePath = PhotoBook.getPhotoBookCachePath(uuid);

        if (filePath != null && new File(filePath).exists()) {
            JSONObject json = JsonFileHelper.getJSONFormFile(filePath);
            if (null != json) {
                return PhotoBook.loadWithJSONFromCache(json);
            }
        }

        return null;
    }

    /**
     * Same steps as loadFromOldCacheWithUUID, but reads from the v1.0 cache path.
     */
    public static PhotoBook loadV10PhotoBookWithUUID(String uuid) {
        String filePath = PhotoBook.getV10PhotoBookCachePath(uuid);
        if (filePath != null && new File(filePath).exists()) {
            JSONObject json = JsonFileHelper.getJSONFormFile(filePath);
            if (null != json) {
                return PhotoBook.loadWithJSONFromCache(json);
            }
        }

        return null;
    }

    /**
     * Only logged-in accounts broadcast. getCurrentPhotoBook may restore the current book from
     * last_book_id first; a book with a premade book id takes the premade broadcast, any other the
     * plain one.
     */
    public void broadcastBookEdited() {
        if (!Account.hasLogin()) {
            return;
        }

        PhotoBook photoBook = getCurrentPhotoBook();
        if (photoBook == null) {
            AppLogger.e(TAG, "mPremadeBooksToLocalReceiver--->broadcastBookEdited, photoBook==null!");
            return;
        }

        String bookId = photoBook.getUUID();
        if (!TextUtils.isEmpty(photoBook.getPremadeBookID())) {
            String premadeBookID = photoBook.getPremadeBookID();
            AppLogger.d(TAG, "mPremadeBooksToLocalReceiver--->broadcastBookEdited, premade! " + premadeBookID);
            sendPremadeBookEditedBroadcast(photoBook.getUUID(), premadeBookID);
        } else {
            AppLogger.d(TAG, "mPremadeBooksToLocalReceiver--->broadcastBookEdited, normal! " + bookId);
            sendBookEditedBroadcast(bookId);
        }
    }

    /**
     * Carries only the edited book's UUID.
     */
    private void sendBookEditedBroadcast(String bookId) {
        Intent intent = new Intent();
        intent.setAction("book_has_edited");
        intent.putExtra("book_has_edited_id", bookId);
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
    }

    /**
     * Skips sending when the premade id is empty, or when the removed-premade-books preference
     * string already contains that id, so the notice is not sent again for a book already handled.
     */
    private void sendPremadeBookEditedBroadcast(String bookId, String premadeBookID) {
        if (TextUtils.isEmpty(premadeBookID)) {
            AppLogger.e(TAG, "mPremadeBooksToLocalReceiver--->broadcastBookEdited, premadebookID==null!");
            return;
        }

        String premadeBookIDs = PreferenceStore.instance().getString(PremadeBooksHelper.PREMADE_BOOKS_REMOVED, "");
        if (!TextUtils.isEmpty(premadeBookIDs) && premadeBookIDs.contains(premadeBookID)) {
            AppLogger.d(TAG, "mPremadeBooksToLocalReceiver--->broadcastBookEdited, already process the notification of this book!");
            return;
        }

        // Uses the same action as the plain broadcast, so receivers tell the two apart by whether
        // the premade id extra is present.
        Intent intent = new Intent();
        intent.setAction("book_has_edited");
        intent.putExtra("book_has_edited_id", bookId);//当前book
        intent.putExtra("premade_book_has_edited_id", premadeBookID);
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
    }

    /**
     * Registers for the book_has_edited action that both edited broadcasts use; the receiver must
     * be passed to unregisterRecieverOfBookEdited later.
     */
    public void registerRecieverOfBookEdited(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(receiver, new IntentFilter("book_has_edited"));
    }

    public void unregisterRecieverOfBookEdited(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(receiver);
    }

    /**
     * Get book version
     */
    public static String getBookVersion(WDPage page) {
        // The current book is looked up before the page check and used only as the fallback.
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();

        String version = null;
        // Prefers the version of the page's parent book; falls back to the current book, and
        // returns null when neither is available.
        if (page != null && page.getParent() != null) {
            version = page.getParent().getVersion();
        } else {
            if (photoBook != null) {
                version = photoBook.getVersion();
            }
        }

        return version;
    }

    public interface CheckoutListener {
        public void onCheckout();
    }

    /**
     * Looks for pages edited outside in the cart's books (and in the current book when
     * isCheckout is set), then notifies the listener.
     */
    public void showPhotoEditedOutsideWarning(Activity activity, boolean isCheckout, final CheckoutListener checkoutListener) {
        // 查看checkout中是否有被外部修改过的page
        boolean hasEditedPage = false;
        PBCart pbCart = PBCart.getInstance();
        // Stops scanning at the first page edited outside; books that cannot be loaded are
        // skipped, and the lookup deletes them.
        for (String id : pbCart.getBookIds()) {
            PhotoBook photoBook = getInstance().getPhotoBook(id);
            if (photoBook == null) {
                continue;
            }

            for (WDPage page : photoBook.getAllPages()) {
                if (page.isPhotoEditedOutside()) {
                    hasEditedPage = true;
                    break;
                }
            }
            if (hasEditedPage) {
                break;
            }
        }

        // 当前book
        if (isCheckout) {
            PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if (photoBook != null) {
                for (WDPage page : photoBook.getAllPages()) {
                    if (page.isPhotoEditedOutside()) {
                        hasEditedPage = true;
                        break;
                    }
                }
            }
        }


        // Called after both scans when a listener is given.
        if (checkoutListener != null) {
            checkoutListener.onCheckout();
        }
    }

    /**
     * Outside checkout, scans every listed book; at checkout, scans only the current book. When
     * any page has a deleted layout, shows the dialog with the affected books and pages and
     * returns true; returns false when nothing is found or, at checkout, when no book is current.
     */
    public static boolean haveDeletedLayout(PhotoBook.OnPageLayoutDeletedListener listener, boolean isCheckout) {
        ArrayList<PhotoBook> categoryBooks = null;
        ArrayList<WDPage> totalDeletedLayoutPages = null;

        if (!isCheckout) {
            Pair<ArrayList<PhotoBook>, ArrayList<WDPage>> pair = checkIfLayoutsDeleted(isCheckout);
            categoryBooks = pair.first;
            totalDeletedLayoutPages = pair.second;
        } else {
            PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if (photoBook != null) {
                totalDeletedLayoutPages = photoBook.checkIfLayoutsDeleted(isCheckout);
                categoryBooks = new ArrayList<>();
                categoryBooks.add(photoBook);
            }
        }

        if (totalDeletedLayoutPages == null || totalDeletedLayoutPages.isEmpty()) {
            return false;
        } else {
            PhotoBook.showLayoutDeletedDialog(FBYActivity.getContext(), categoryBooks, totalDeletedLayoutPages, listener, isCheckout);
            return true;
        }
    }

    /**
     * Returns a pair of the books that have at least one page with a deleted layout and all such
     * pages gathered from them; both lists are empty when no books are listed.
     */
    public static Pair<ArrayList<PhotoBook>, ArrayList<WDPage>> checkIfLayoutsDeleted(boolean isCheckout) {
        ArrayList<WDPage> totalDeletedLayoutPages = new ArrayList<>();
        ArrayList<PhotoBook> categoryBooks = new ArrayList<>();

        List<PhotoBookManager.PhotoBookInfo> infoList = PhotoBookManager.getInstance().allPhotoBooks();
        if (infoList == null || infoList.isEmpty()) {
            return new Pair<>(categoryBooks, totalDeletedLayoutPages);
        }

        for (PhotoBookManager.PhotoBookInfo info : infoList) {
            PhotoBook book = PhotoBookManager.getInstance().getPhotoBook(info.uuid);
            if (book != null) {
                ArrayList<WDPage> result = book.checkIfLayoutsDeleted(isCheckout);
                if (result != null && !result.isEmpty()) {
                    totalDeletedLayoutPages.addAll(result);
                    categoryBooks.add(book);
                }
            }
        }

        return new Pair<>(categoryBooks, totalDeletedLayoutPages);
    }

    /**
     * allPhotoBooks fills only rowId, uuid, createTime, lastModifyTime and name; every other field
     * keeps its default here.
     */
    public static class PhotoBookInfo {
        public String rowId;
        public String uuid;
        public String uuidAlias;
        public String name;
        public long createTime;
        public long lastModifyTime;
        public String version;
        public String premadeBookId;
        public int bookType;
        public boolean isSelfService = false;
        public boolean isDeleted = false;
        public boolean isLocked = false;
        public boolean isTemporary = false;
        public boolean isCopy = false;
        public boolean isOrdered = false;
        public boolean isHidden;
        public boolean isDownloaded = false;
        /**
         * Defaults to the first source constant unless code elsewhere sets it.
         */
        public PhotoBookSource source = PhotoBookSource.FREEPRINTS;
    }

    public enum PhotoBookSource {
        FREEPRINTS,
        INSTAGRAM;
    }

    /**
     * clear the upload status of all photo items and reset the upload controllers
     */
    public static void clearPhotoItemUploadStatus() {
        // Clears upload status of every listed book; any exception is logged and swallowed so the
        // upload controllers below are always reset.
        try {
            List<PhotoBookManager.PhotoBookInfo> infoList = PhotoBookManager.getInstance().allPhotoBooks();
            for (PhotoBookManager.PhotoBookInfo info : infoList) {
                String uuid = info.uuid;
                PhotoBook book = PhotoBookManager.getInstance().getPhotoBook(uuid);
                if (book != null) {
                    book.clearItemUploadStatus(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            PhotobookLogger.error(ex.toString());
        }

        UploadController.sharedController().RestFBYUploadController();
        SharedUploadController.sharedController().RestFBYUploadController();
    }

    /**
     * clear template db and its thumbnails
     */
    public static void clearTemplates() {
        // Deletes layout template thumbnails stored in the app's private files directory, picked
        // by file name prefix.
        String[] list = PurpleRainApp.getLastInstance().fileList();
        for( int i = 0; i < list.length; i ++){
            if( list[i].startsWith("layouttemplateThumbnail_") ){
                PurpleRainApp.getLastInstance().deleteFile(list[i]);
            }
        }

        String cachePath = LayoutTemplateManager.getLayoutTemplateCachePath();
        File file =  new File(cachePath);
        if(file.exists()){
            list = file .list();
            for(int i = 0; i < list.length; i ++){
                // The sub-path is built by plain concatenation, so the cache path must end with a
                // separator.
                File subFile = new File(cachePath + list[i]);
                if (subFile.exists()) {
                    subFile.delete();
                }
            }
            // The directory is deleted after its entries, because File.delete does not remove a
            // non-empty directory.
            file.delete();
        }

        File dbFile = PurpleRainApp.getLastInstance().getDatabasePath("template.db");
        if (dbFile.exists()) {
            dbFile.delete();
        }

        // The template library version is reset to "0" after the old database is deleted, and the
        // local database is then restored from assets, so this order is required.
        PreferenceStore.instance().putString("template_lib_version","0");
        LayoutTemplateManager.getInstance().restoreLocalDBFromAssets();
    }
}
