/*
 * Fetches the logged-in account's premade books through PhotoBookAPI and parses them into
 * PhotoBookInfo entries, kept in a list and in a map keyed by book id, together with per-source
 * counts. queryPremadeBooksList passes each result to the registered listeners,
 * proNotificationQueryPremadeBooksList sends a local broadcast instead, and loadCachedPremadeBooks
 * rebuilds the same state from the response cached in PreferenceStore. While parsing, books whose
 * ids are stored under the removed-books key are dropped, and preference flags are reset when a
 * new book or a "normal" book is present. The singleton's list, map and counts are shared state
 * that is replaced on every parse.
 */
package com.zalrolix.wrenda.helper;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PremadeBooksHelper {
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_OPEN = "open";
    private static final String PREMADE_FROM_FREEPRINTS = "freeprints";
    private static final String PREMADE_FROM_INSTAGRAM = "instagram";
    private static final String TAG = "PremadeBooksHelper";
    private static PremadeBooksHelper mInstance;
    private int freePrintsPremadeCount = 0;
    private int instrgamPremadeCount = 0;
    private int freePrintsAndInstrgrmPremadeCount = 0;
    /**
     * Taken from the server's instagram_book_count in queryPremadeBooksList; the parse does not
     * recompute it, and only clearAllDatas resets it.
     */
    private int instrgamPremadeHistoryCount = 0;
    /**
     * Built once when the class loads and rebuilt from the current email before each use, so the
     * cache key follows whichever account is logged in.
     */
    private static String LAST_PREMADE_BOOKS = "last_premade_books_" + Account.getEmail();
    /**
     * Holds the ids of books to hide, joined by "|"; it is rebuilt for the current account before
     * it is read in the parse.
     */
    public static String PREMADE_BOOKS_REMOVED = "premade_books_removed_" + Account.getEmail();
    /**
     * The same list object is cleared and refilled on each parse and is handed out directly to
     * listeners and to getPremadeBookList, so a caller's reference sees the next parse's contents.
     */
    ArrayList<PhotoBookManager.PhotoBookInfo> mBooks = new ArrayList<PhotoBookManager.PhotoBookInfo>();
    /**
     * Keyed by book id and rebuilt together with mBooks; isPremadeBook answers from it.
     */
    HashMap<String, PhotoBookManager.PhotoBookInfo> mBooks_Map = new HashMap<String, PhotoBookManager.PhotoBookInfo>();
    /**
     * Each successful or failed query is reported to every listener in this list, not only to the
     * one passed to that query.
     */
    private ArrayList<IPremadeBooksListener> listeners = new ArrayList<IPremadeBooksListener>();

    private PremadeBooksHelper() {

    }

    public static PremadeBooksHelper getInstance() {
        if (mInstance == null) {
            mInstance = new PremadeBooksHelper();
        }
        return mInstance;
    }

    /**
     * There is no duplicate check, so a listener added twice receives each callback twice.
     */
    public void addPremadeBooksListener(IPremadeBooksListener premadeBooksListener) {
        listeners.add(premadeBooksListener);
    }

    public void removePremadeBooksListener(IPremadeBooksListener premadeBooksListener) {
        // Removes only the first matching entry.
        listeners.remove(premadeBooksListener);
    }

    public interface IPremadeBooksListener {
        void onSuccess(ArrayList<PhotoBookManager.PhotoBookInfo> mBooks_);

        void onFailed(JSONObject res);
    }

    /**
     * 查询Premade书并发广播刷新Pro notification
     */
    public void proNotificationQueryPremadeBooksList() {
        // Without a login or an unlocked photobook this returns quietly, and no broadcast is sent.
        if (!Account.hasLogin()) {
            return;
        }
        if (!Account.isPhotoBookUnlocked()) {
            return;
        }
        PhotoBookAPI.getsInstance().getPreMadeBooks(
                Account.getEmail(),
                new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject resp) {
                        // Passing true caches the response. Listeners are not notified on this
                        // path; only the broadcast below is sent.
                        onSuccessGetPremadeBook(resp, true);

                        //发广播刷新Pro notification
                        broadcastResultOfNotificationQueryPremadeBooksList();
                    }

                    @Override
                    public void onFailed(JSONObject error) {
                        // A failure is only logged, and no broadcast is sent.
                        AppLogger.d(TAG, HttpHelper.kResponseMessage);
                    }
                });
    }

    private void setInstagramPremadeListHistoryCount(int instagramPremadeListHistoryCount) {
        instrgamPremadeHistoryCount = instagramPremadeListHistoryCount;
    }

    public int getInstrgamPremadeHistoryCount() {
        return instrgamPremadeHistoryCount;
    }

    private void setFreePrintsPremadeListCount(int freePrintsPremadeListCount) {
        freePrintsPremadeCount = freePrintsPremadeListCount;
    }

    public int getFreePrintsPremadeCount() {
        return freePrintsPremadeCount;
    }

    private void setInstagramPremadeListCount(int instagramPremadeListCount) {
        instrgamPremadeCount = instagramPremadeListCount;
    }

    public int getInstrgamPremadeCount() {
        return instrgamPremadeCount;
    }

    /**
     * Set to mBooks.size(), so books whose source is neither freeprints nor instagram are counted
     * here but in neither per-source count.
     */
    private void setFreePrintsAndInstagramPremadeListCount(int freePrintsAndInstagramPremadeListCount) {
        freePrintsAndInstrgrmPremadeCount = freePrintsAndInstagramPremadeListCount;
    }

    public int getFreePrintsAndInstrgrmPremadeCount() {
        return freePrintsAndInstrgrmPremadeCount;
    }

    private void broadcastResultOfNotificationQueryPremadeBooksList() {
        Intent intent = new Intent();
        // This action string must match the IntentFilter in registerRecieverOfNotification, or
        // receivers will not get the broadcast.
        intent.setAction("refresh_premadebook_notification");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
    }

    /**
     * The receiver gets a broadcast after each successful pro-notification query.
     */
    public void registerRecieverOfNotification(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(receiver,
                new IntentFilter("refresh_premadebook_notification"));
    }

    public void unregisterRecieverOfNotification(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(receiver);
    }

    /**
     * 更新Premade的状态
     */
    public void updatePremadeBooksStatus(ArrayList<String> bookIDs, String action, PhotoBookAPI.APICallBack apiCallBack) {
        // When nothing is sent (no login, no ids or an empty action), apiCallBack is never called,
        // so callers get no response in these cases.
        if (!Account.hasLogin()) {
            return;
        }
        if (bookIDs != null && bookIDs.size() > 0) {
            if (TextUtils.isEmpty(action)) {
                AppLogger.e(TAG, "updatePremadeBooksStatus--->action==null");
            } else {
                PhotoBookAPI.getsInstance().preMadeBookUpdateStatus(bookIDs, action, apiCallBack);
            }
        } else {
            AppLogger.e(TAG, "updatePremadeBooksStatus--->bookIDs==null");
        }
    }

    /**
     * premadeListener, unless already registered, is attached for this request only and removed
     * after this request's success or failure; a listener registered already stays registered.
     */
    public void queryPremadeBooksList(final IPremadeBooksListener premadeListener, final boolean needUpdateFlag) {
        if (!Account.hasLogin()) {
            return;
        }
        if (!Account.isPhotoBookUnlocked()) {
            return;
        }
        // True only when this call registers the listener itself; a null listener, or one already
        // in the list, is neither added nor later removed.
        final boolean addedHere = premadeListener != null && !listeners.contains(premadeListener);
        try {
            if (addedHere) {
                addPremadeBooksListener(premadeListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        PhotoBookAPI.getsInstance().getPreMadeBooks(Account.getEmail(), new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (jsonObject != null) {
                    try {
                        JSONArray books = jsonObject.optJSONArray("books");
                        // The analytics event is sent only when the response holds at least one
                        // book, with the raw count before removed books are filtered out.
                        if (books != null && books.length() > 0) {
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "getBookList", "Count=" + books.length(), 1L);
                        }

                        // optInt yields 0 when the field is missing.
                        int instagram_book_count = jsonObject.optInt("instagram_book_count");
                        setInstagramPremadeListHistoryCount(instagram_book_count);

                    } catch (Exception e) {
                        e.printStackTrace();
                        PhotobookLogger.sendExceptionToGA(e);
                    }

                }
                // A null response also reaches this call: the parse clears the list, fails while
                // reading it and returns the emptied list, so listeners get an empty result.
                ArrayList<PhotoBookManager.PhotoBookInfo> mBooks_ = onSuccessGetPremadeBook(jsonObject, needUpdateFlag);
                for (IPremadeBooksListener listener : listeners) {
                    listener.onSuccess(mBooks_);
                }

                try {
                    // The contains check handles a listener that was already removed during the
                    // callbacks above.
                    if (addedHere && listeners.contains(premadeListener)) {
                        removePremadeBooksListener(premadeListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailed(JSONObject error) {
                AppLogger.d(TAG, HttpHelper.kResponseMessage);
                // Every registered listener receives the failure, just as every listener receives
                // a success.
                for (IPremadeBooksListener listener : listeners) {
                    listener.onFailed(error);
                }

                try {
                    if (addedHere && listeners.contains(premadeListener)) {
                        removePremadeBooksListener(premadeListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Synchronized because the network callbacks and loadCachedPremadeBooks can both rebuild the
     * shared list, map and counts.
     */
    private synchronized ArrayList<PhotoBookManager.PhotoBookInfo> onSuccessGetPremadeBook(JSONObject jsonObject, boolean needUpdateFlag) {

        // Any exception during parsing ends the parse, leaving the books added so far and the
        // counts from the previous parse.
        try {
            if (mBooks != null) {
                mBooks.clear();
            }

            if (mBooks_Map != null) {
                mBooks_Map.clear();
            }

            //解析数据
            JSONArray books = jsonObject.optJSONArray("books");
            // When "books" is missing, the three counts are zeroed and the emptied list is
            // returned; the instagram history count is left as is.
            if (books == null) {
                setFreePrintsPremadeListCount(0);
                setInstagramPremadeListCount(0);
                setFreePrintsAndInstagramPremadeListCount(0);
                return mBooks;
            }

            ArrayList<String> removedBookIds = new ArrayList<String>();
            PREMADE_BOOKS_REMOVED = "premade_books_removed_" + Account.getEmail();
            String json_string = PreferenceStore.instance().getString(PREMADE_BOOKS_REMOVED, "");
            if (!TextUtils.isEmpty(json_string)) {
                // The pipe is escaped because split takes a regex; for example "a|b" gives the ids
                // a and b.
                String[] lastPremadeBookIds = json_string.split("\\|");
                if (lastPremadeBookIds != null) {
                    for (int i = 0; i < lastPremadeBookIds.length; i++) {
                        removedBookIds.add(lastPremadeBookIds[i]);
                    }

                }
            }

            PhotoBookManager.PhotoBookInfo photoBookInfo_;
            for (int i = 0; i < books.length(); i++) {
                // The cast fails on an element that is not an object, and that ends the whole
                // parse through the outer catch.
                JSONObject book = (JSONObject) books.get(i);
                if (book != null) {
                    photoBookInfo_ = new PhotoBookManager.PhotoBookInfo();

                    if (!book.isNull("book_id")) {
                        // The id is read first so that removed books are skipped before their
                        // other fields are parsed.
                        photoBookInfo_.uuid = book.optString("book_id");
                    }

                    //过滤已移除的书
                    if (removedBookIds.size() > 0) {
                        if (removedBookIds.contains(photoBookInfo_.uuid)) {
                            continue;
                        }
                    }

                    if (!book.isNull("book_name")) {
                        photoBookInfo_.name = book.optString("book_name");
                    }

                    if (!book.isNull("book_pages")) {
                        // getInt throws on a value that is not a number, which ends the whole
                        // parse.
                        photoBookInfo_.bookType = book.getInt("book_pages");
                    }

                    if (!book.isNull("cover")) {
                        photoBookInfo_.version = book.optString("cover");
                    }

                    if (!book.isNull("create_time")) {
                        String time_ = book.optString("create_time");
                        if (!TextUtils.isEmpty(time_)) {
                            photoBookInfo_.createTime = parseTime(time_);
                        }
                    }

                    if (!book.isNull("is_new")) {
                        // An is_new of 0 marks the book as temporary; any other value marks it as
                        // new, and the new-book checks below and hasNewPremadeBooks rely on this.
                        photoBookInfo_.isTemporary = book.getInt("is_new") == 0;
                    }

                    if (!book.isNull("status")) {
                        // The server status is kept in uuidAlias; the "normal" check below reads
                        // it from there.
                        photoBookInfo_.uuidAlias = book.optString("status");
                    }

                    //        "from": "instagram"
                    //        "from": "freeprints"

                    if (!book.isNull("from")) {
                        // The match ignores case; any other "from" value leaves source unset.
                        if (book.optString("from").toLowerCase().equals(PREMADE_FROM_FREEPRINTS)) {
                            photoBookInfo_.source = PhotoBookManager.PhotoBookSource.FREEPRINTS;
                        } else if (book.optString("from").toLowerCase().equals(PREMADE_FROM_INSTAGRAM)) {
                            photoBookInfo_.source = PhotoBookManager.PhotoBookSource.INSTAGRAM;
                        }
                    }

                    // Every premade book is marked hidden and self-service, whatever the server
                    // sent.
                    photoBookInfo_.isHidden = true;
                    //这两个字段需要手动设定
                    photoBookInfo_.isSelfService = true;

                    if (mBooks == null) {
                        mBooks = new ArrayList<PhotoBookManager.PhotoBookInfo>();

                    }

                    mBooks.add(photoBookInfo_);
                    // If two books share an id, both stay in the list, but the map keeps only the
                    // later one.
                    mBooks_Map.put(photoBookInfo_.uuid, photoBookInfo_);
                }

            }

            // Only the network paths pass true; the cached reload passes false, so the cache is
            // not rewritten from itself. The whole response is stored, including removed books,
            // which are filtered out again on each reload.
            if (needUpdateFlag) {

                //存入缓存
                LAST_PREMADE_BOOKS = "last_premade_books_" + Account.getEmail();
                PreferenceStore.instance().putString(LAST_PREMADE_BOOKS, jsonObject.toString());
            }


            //找出是否有新书
            int i = 0;
            // Only the first new book resets a close flag, for its own source, and the loop then
            // stops, so at most one flag is reset per parse.
            for (i = 0; i < mBooks.size(); i++) {
                PhotoBookManager.PhotoBookInfo photoBookInfo = mBooks.get(i);
                boolean tempBook = photoBookInfo.isTemporary;
                if (tempBook) {
                    continue;
                }
                if (photoBookInfo.source == PhotoBookManager.PhotoBookSource.INSTAGRAM) {
                    // for instagram
                    PreferenceStore.instance().putBoolean("premade_books_selectphoto_hasclickclose_instagram", false);
                } else {
                    PreferenceStore.instance().putBoolean("premade_books_selectphoto_hasclickclose", false);
                }
                break;

            }
            //找出是否有normal的书
            int j = 0;
            // The first book whose status is "normal", in any case, resets has_click_mybooks;
            // books with no status are skipped.
            for (j = 0; j < mBooks.size(); j++) {
                PhotoBookManager.PhotoBookInfo photoBookInfo = mBooks.get(j);
                String status = photoBookInfo.uuidAlias;
                if (TextUtils.isEmpty(status)) {
                    continue;
                }

                if (status.equalsIgnoreCase("normal")) {
                    //有normal的书
                    PreferenceStore.instance().putBoolean("has_click_mybooks", false);
                    break;
                }
            }
            try {
                int instrgrmCount = 0;
                int freePrintsCount = 0;
                // Books with no recognised source are counted in neither per-source total.
                for (PhotoBookManager.PhotoBookInfo photoBookInfo : mBooks) {
                    if (photoBookInfo.source == PhotoBookManager.PhotoBookSource.FREEPRINTS) {
                        freePrintsCount++;
                    } else if (photoBookInfo.source == PhotoBookManager.PhotoBookSource.INSTAGRAM) {
                        instrgrmCount++;
                    }
                }
                setFreePrintsPremadeListCount(freePrintsCount);
                setInstagramPremadeListCount(instrgrmCount);
                int count = mBooks.size();
                setFreePrintsAndInstagramPremadeListCount(count);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (
                Exception e) {
            e.printStackTrace();
        }

        return mBooks;
    }

    public void loadCachedPremadeBooks() {
        if (!Account.hasLogin()) {
            return;
        }
        if (!Account.isPhotoBookUnlocked()) {
            return;
        }
        //缓存中读出Premade,并解析
        LAST_PREMADE_BOOKS = "last_premade_books_" + Account.getEmail();
        // A missing or empty cached string leaves the current state unchanged.
        String json_string = PreferenceStore.instance().getString(LAST_PREMADE_BOOKS, null);
        if (!TextUtils.isEmpty(json_string)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(json_string);
                // Rebuilds the list, map and counts without notifying listeners or broadcasting.
                onSuccessGetPremadeBook(jsonObject, false);
            } catch (JSONException e) {
                // A cached string that is not valid JSON leaves the current state unchanged.
                e.printStackTrace();
            }

        }

    }

    private long parseTime(String time) {
        Date date = new Date();

        // The format expects "yyyy-MM-dd HH:mm:ss" and uses the device's default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            date = format.parse(time);
            System.out.println(date.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If parsing fails, date still holds the moment of the call, so the current time in
        // milliseconds is returned.
        return date.getTime();
    }

    public ArrayList<PhotoBookManager.PhotoBookInfo> getPremadeBookList() {
        // Returns the shared list itself, which the next parse clears and refills.
        return mBooks;
    }

    public boolean hasNewPremadeBooks() {
        if (mBooks != null && mBooks.size() > 0) {
            for (PhotoBookManager.PhotoBookInfo photoBookInfo : mBooks
                    ) {
                // A new book is any book the server did not send with an is_new of 0.
                if (!photoBookInfo.isTemporary) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasPremadeBooks() {
        if (mBooks != null && mBooks.size() > 0) {
            return true;
        }
        return false;
    }

    public boolean isPremadeBook(String bookID) {
        if (TextUtils.isEmpty(bookID)) {
            AppLogger.e(TAG, "isPremadeBook--->bookID==null!");
            return false;
        }

        if (mBooks_Map == null) {
            AppLogger.e(TAG, "isPremadeBook--->mBooks_Map==null!");
            return false;
        }

        // Reflects only the last parse, so removed books and books from an older response are not
        // matched.
        return mBooks_Map.containsKey(bookID);
    }

    /**
     * Clears the in-memory state in place; cached JSON, removed ids and registered listeners are
     * kept.
     */
    public void clearAllDatas() {
        if (mBooks != null) {
            mBooks.clear();
        }

        if (mBooks_Map != null) {
            mBooks_Map.clear();
        }

        freePrintsPremadeCount = 0;
        instrgamPremadeCount = 0;
        freePrintsAndInstrgrmPremadeCount = 0;
        instrgamPremadeHistoryCount = 0;
    }
}
