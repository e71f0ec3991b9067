/*
 * Stores layout templates in one SQLite table, keyed by templateId plus templateVersion, with the
 * whole template serialized as JSON in templatefile and a few fields copied into their own columns
 * so they can be queried. Write methods first call queryTempalteByUID as an existence check and
 * then either insert a row or update it. Read methods either rebuild a LayoutTemplate through
 * cursorToTemplate or return fileName strings of the form "templateId.version". The list queries
 * pick the newest non-deleted version of each template, filter it by slot count, type, category or
 * position, and then reorder the result with the map held by LayoutTemplateManager. Errors are
 * caught and logged, so callers get false, null or an empty list instead of an exception.
 */
package com.zalrolix.wrenda.mode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zalrolix.wrenda.tools.PhotobookLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateDatabaseHelper extends SQLiteOpenHelper {
    protected static String DB_NAME = "template.db";
    protected static String TABLE_NAME = "templatetable";
    private static String TAG = "TemplateDatabaseHelper";

    /**
     * Projection used by the query() calls; cursorToTemplate reads columns by index in this order
     * (2 fileName, 4 flag, 6 templatefile, 7 position, 8 relatedTemplateId, 9 category, 10
     * sortOrder), so reordering this array breaks every read.
     */
    protected final static String[] COLUMNS = {"templateId", "templateVersion", "fileName", "photoCount", "flag",
            "type", "templatefile", "position", "relatedTemplateId", "category", "sortOrder"};

    /**
     * flag is NOT NULL with no default, so every insert must supply it. sortOrder defaults to 999,
     * which also fills rows that existed before the column was added by ALTER TABLE.
     */
    private final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (templateId TEXT, "
            + "templateVersion INT not null default 1, "
            + "fileName TEXT, "
            + "photoCount INT not null default 1, "
            + "flag BOOLEAN NOT NULL,"
            + "type INT not null default 0,"
            + "templatefile TEXT,"
            + "position INT,"
            + "relatedTemplateId TEXT,"
            + "category INT, "
            + "sortOrder INT DEFAULT 999);";

    private final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * String.valueOf of a literal yields the same text, so this is "templateId=? And
     * templateVersion =? " with two positional arguments: id first, version second.
     */
    private final String UID_VERSION_WHERE = "templateId=? And " + String.valueOf("templateVersion") + " =? ";

    /**
     * The five ALTER statements append columns in the same order as the tail of COLUMNS, so SELECT
     * * on an upgraded table keeps the index layout that cursorToTemplate relies on.
     */
    private final String ADD_TEMPLATEFILE_SQL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN templatefile TEXT";

    private final String ADD_POSITION_SQL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN position INT";

    private final String ADD_RELATED_ID_SQL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN relatedTemplateId TEXT";

    private final String ADD_CATEGORY_SQL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN category INT";

    private final String ADD_SORT_ORDER_SQL = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN sortOrder INT DEFAULT 999";

    public TemplateDatabaseHelper(Context context) {
        // Schema version 4; an existing database opened with a lower stored version is passed to
        // onUpgrade.
        super(context, DB_NAME, null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (oldVersion == 1 && newVersion == 4) {
                db.execSQL(ADD_TEMPLATEFILE_SQL);
                db.execSQL(ADD_POSITION_SQL);
                db.execSQL(ADD_RELATED_ID_SQL);
                db.execSQL(ADD_CATEGORY_SQL);
                db.execSQL(ADD_SORT_ORDER_SQL);
            } else if (oldVersion == 2 && newVersion == 4) {
                db.execSQL(ADD_POSITION_SQL);
                db.execSQL(ADD_RELATED_ID_SQL);
                db.execSQL(ADD_CATEGORY_SQL);
                db.execSQL(ADD_SORT_ORDER_SQL);
            } else if (oldVersion == 3 && newVersion == 4) {
                db.execSQL(ADD_SORT_ORDER_SQL);
            } else {
                db.execSQL(DROP_TABLE_SQL);
                onCreate(db);
            }
        } catch (Exception e) {
            PhotobookLogger.log(TAG, e.toString());
        }
    }

    /**
     * Deletes by id and version, with the version passed as text. It reports true only when
     * exactly one row went away, so if two duplicate rows are both deleted the result is still
     * false.
     */
    public boolean DelteTemplateFromDB(String uid, String version) {
        boolean flag = false;
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            String[] uidVersion = new String[]{uid, version};
            int rowsAffected = sqLiteDatabase.delete(TABLE_NAME, "templateId=? and templateVersion=?", uidVersion);
            if (rowsAffected == 1) {
                flag = true;
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
        return flag;
    }


    /**
     * Builds a row from loose arguments plus layoutTemplate, which supplies the JSON body and the
     * sortOrder. It returns true only when a new row was inserted, and false when the id/version
     * pair already exists, when the insert fails, or when an exception occurs.
     */
    public boolean InertTemplateInfoToDB(String uid, int version, int photoCount, boolean flag, int type, int position,
                                         int category, String relatedUID, LayoutTemplate layoutTemplate) {
        boolean updated = false;
        try {
            String UID = queryTempalteByUID(uid, String.valueOf(version));
            SQLiteDatabase database = this.getWritableDatabase();
            if (UID == null) {
                ContentValues contentvalues = new ContentValues();
                contentvalues.put("templateId", uid);
                contentvalues.put("templateVersion", version);
                // fileName is the id and version joined by a dot, e.g. "abc" and 3 give "abc.3";
                // querTemplateFromDB splits this form back apart.
                contentvalues.put("fileName", uid + "." + String.valueOf(version));
                contentvalues.put("photoCount", photoCount);
                contentvalues.put("flag", flag);
                contentvalues.put("type", type);

                String templateFile = layoutTemplate.toJSONString();
                contentvalues.put("templatefile", templateFile);
                // relatedTemplateId is left out when empty, so the column stays NULL and
                // cursorToTemplate reads it back as null.
                if (!TextUtils.isEmpty(relatedUID)) {
                    contentvalues.put("relatedTemplateId", relatedUID);
                }
                contentvalues.put("position", position);
                contentvalues.put("category", category);
                contentvalues.put("sortOrder", layoutTemplate.getSortOrder());

                // insert row in the database with the ContentValues object
                long resultId = database.insert(TABLE_NAME, null, contentvalues);
                // -1 error, 0 warning, 1 success
                int insertResult = (resultId < -1) ? -1 : ((resultId == -1) ? 0 : 1);
                // SQLiteDatabase.insert returns -1 on failure, otherwise the new row id.
                updated = resultId != -1;
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
        return updated;
    }

    /**
     * Same row layout as InertTemplateInfoToDB, but every value comes from the template itself.
     * Unlike that method, it returns true when the row already exists, and false only when the
     * insert fails or an exception occurs.
     */
    public boolean InsertTemplateToDB(LayoutTemplate layoutTemplate) {
        boolean updated = false;
        try {
            String UID = queryTempalteByUID(layoutTemplate.getTemplateId(),
                    String.valueOf(layoutTemplate.getCurrentVersion()));
            SQLiteDatabase database = this.getWritableDatabase();
            if (UID == null) {
                ContentValues contentvalues = new ContentValues();
                contentvalues.put("templateId", layoutTemplate.getTemplateId());
                contentvalues.put("templateVersion", layoutTemplate.getCurrentVersion());
                contentvalues.put("fileName", layoutTemplate.getTemplateId() + "." + String.valueOf(layoutTemplate.getCurrentVersion()));
                contentvalues.put("photoCount", layoutTemplate.getSlotCount());
                contentvalues.put("flag", layoutTemplate.getDelteFlag());
                contentvalues.put("type", layoutTemplate.getLayoutType());
                contentvalues.put("templatefile", layoutTemplate.toJSONString());

                if (!TextUtils.isEmpty(layoutTemplate.getRelatedTemplateId())) {
                    contentvalues.put("relatedTemplateId", layoutTemplate.getRelatedTemplateId());
                }
                contentvalues.put("position", layoutTemplate.getPosition());
                contentvalues.put("category", layoutTemplate.getCategory());
                contentvalues.put("sortOrder", layoutTemplate.getSortOrder());

                // insert row in the database with the ContentValues object
                long resultId = database.insert(TABLE_NAME, null, contentvalues);
                // -1 error, 0 warning, 1 success
                int insertResult = (resultId < -1) ? -1 : ((resultId == -1) ? 0 : 1);
                // Returns early so that updated stays false; reaching the assignment below means
                // the row is now stored.
                if (resultId == -1) {
                    return false;
                }
            }
            updated = true;
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
        return updated;
    }

    /**
     * update the template, or insert it when it is not stored yet
     *
     * @param templateInfo
     * @return
     */
    public boolean UpdateTemplateToDB(final LayoutTemplate templateInfo) {
        boolean updated = false;
        try {
            String fileName = queryTempalteByUID(templateInfo.getTemplateId(),
                    String.valueOf(templateInfo.getCurrentVersion()));
            SQLiteDatabase database = this.getWritableDatabase();
            if (fileName == null) {
                return InsertTemplateToDB(templateInfo);
            }

            ContentValues newValues = new ContentValues();
            newValues.put("templateId", templateInfo.getTemplateId());
            newValues.put("templateVersion", templateInfo.getCurrentVersion());
            newValues.put("fileName", templateInfo.getTemplateId() + "." + String.valueOf(templateInfo.getCurrentVersion()));
            newValues.put("photoCount", templateInfo.getSlotCount());
            newValues.put("flag", templateInfo.getDelteFlag());
            newValues.put("type", templateInfo.getLayoutType());
            newValues.put("templatefile", templateInfo.toJSONString());
            if (!TextUtils.isEmpty(templateInfo.getRelatedTemplateId())) {
                newValues.put("relatedTemplateId", templateInfo.getRelatedTemplateId());
            }
            newValues.put("position", templateInfo.getPosition());
            newValues.put("category", templateInfo.getCategory());
            newValues.put("sortOrder", templateInfo.getSortOrder());

            long resultId = database.update(TABLE_NAME, newValues, "templateId = ? AND templateVersion = ?",
                    new String[]{templateInfo.getTemplateId(), String.valueOf(templateInfo.getCurrentVersion())});
            // -1 error, 0 warning, 1 success
            int insertResult = resultId < -1 ? -1 : resultId == -1 ? 0 : 1;
            updated = true;
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
        return updated;
    }

    /**
     * Refreshes only the templatefile JSON column of an existing row and leaves the indexed
     * columns alone. If the row is missing, it inserts the full template instead. Any exception
     * yields false.
     */
    public boolean updateTemplateJsonToDB(LayoutTemplate templateInfo) {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        try {
            String fileName = queryTempalteByUID(templateInfo.getTemplateId(), String.valueOf(templateInfo.getCurrentVersion()));
            if (fileName == null) {
                return InsertTemplateToDB(templateInfo);
            }
            ContentValues newValues = new ContentValues();
            newValues.put("templatefile", templateInfo.toJSONString());
            int updateresult = sqLiteDatabase.update(TABLE_NAME, newValues, "templateId = ? AND templateVersion = ?",
                    new String[]{templateInfo.getTemplateId(), String.valueOf(templateInfo.getCurrentVersion())});
            return (updateresult != -1);
        } catch (Exception e) {
            return false;

        }
    }


    /**
     * Expects uid in the "templateId.version" form and returns the first matching row that has
     * non-empty JSON, or null.
     */
    public LayoutTemplate querTemplateFromDB(String uid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            // uid has the form "<templateId>.<version>"
            String[] uidVersion = new String[2];
            // Splits at the first dot, so "abc.3" becomes "abc" and 3. A uid without a dot makes
            // substring(0, -1) throw, which is caught, and null is returned.
            String fristPart = uid.substring(0, uid.indexOf("."));
            // Parsing through Integer normalizes the version text, e.g. "abc.03" is queried as
            // version "3". A non-numeric suffix throws and the method returns null.
            int selectTemplateVersion = Integer.valueOf(uid.substring(uid.indexOf(".") + 1, uid.length()));

            uidVersion[0] = fristPart;
            uidVersion[1] = String.valueOf(selectTemplateVersion);

            cursor = db.query(TABLE_NAME, // a. table
                    COLUMNS, // b. column names
                    UID_VERSION_WHERE, // c. selections
                    uidVersion, // d. selections args
                    null, // e. group by
                    null, // f. having
                    "templateId DESC"); // g. order by

            // 3. if we got results get the first one
            if (cursor != null) {
                // Rows whose JSON is empty are skipped, and the loop moves on to the next match.
                while (cursor.moveToNext()) {
                    LayoutTemplate template = cursorToTemplate(cursor);
                    if (template != null) {
                        return template;
                    }
                }
            }
        } catch (Exception e) {
            PhotobookLogger.log(e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Builds a template from the current cursor row, or returns null when the row has no template JSON.
     */
    private LayoutTemplate cursorToTemplate(Cursor cursor) {
        // Values from the columns override whatever the JSON holds, because the setters below run
        // after the constructor.
        LayoutTemplate template = null;
        String templateFileContent = cursor.getString(6);
        int position = 0;
        String relatedId = null;
        int category = 0;
        // -1 marks a NULL sortOrder. Rows that predate the column read its default of 999 instead
        // of NULL.
        int sortOrder = -1;
        boolean isDeleted = false;
        if (!cursor.isNull(7)) {
            position = cursor.getInt(7);
        }

        if (!cursor.isNull(8)) {
            relatedId = cursor.getString(8);
        }

        if (!cursor.isNull(9)) {
            category = cursor.getInt(9);
        }

        if (!cursor.isNull(10)) {
            sortOrder = cursor.getInt(10);
        }

        // Boolean values go into SQLite as integers, so 1 marks a template as deleted, matching
        // the "flag = 0" filters in the queries.
        if (cursor.getInt(4) == 1) {
            isDeleted = true;
        }
        if (templateFileContent != null && !templateFileContent.isEmpty()) {
            try {
                //Create LayoutTemplateObject From JSON String.
                JSONObject templateObject = new JSONObject(templateFileContent);
                template = new LayoutTemplate(templateObject);

                template.setDelteFlag(isDeleted);
                template.setRelatedTemplateId(relatedId);
                template.setPosition(position);
                template.setCategory(category);
                template.setSortOrder(sortOrder);
            } catch (JSONException ex) {
                // A malformed JSON string is reported and template stays null, so callers treat
                // the row as absent.
                PhotobookLogger.sendExceptionToGA(ex);
            }
        }

        return template;
    }


    /**
     * this method only queries the highest version of a template that is not flagged as deleted
     */
    public LayoutTemplate queryLatestTemplateFromDB(String uid) {
        // Accepts a bare id or an "id.version" string; the version part is dropped and the newest
        // non-deleted version is looked up.
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        try {
            String fristPart = uid;
            if (fristPart.indexOf(".") != -1) {
                fristPart = fristPart.substring(0, fristPart.indexOf("."));
            }

            String selection = "templateId = ? AND flag = 0 ";
            String[] selectionArgs = new String[]{fristPart};

            cursor = db.query(TABLE_NAME, // a. table
                    COLUMNS, // b. column names
                    selection, // c. selections
                    selectionArgs, // d. selections args
                    null, // e. group by
                    null, // f. having
                    "templateVersion DESC"); // g. order by

            // 3. if we got results get the first one
            if (cursor != null && cursor.moveToNext()) {
                LayoutTemplate template = cursorToTemplate(cursor);
                if (template != null) {
                    return template;
                }
            }
        } catch (Exception e) {
            PhotobookLogger.log(e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the stored fileName of the id/version row, or null when none exists. The write
     * methods use this null as their "not stored yet" test.
     */
    public String queryTempalteByUID(String uid, String version) {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] uidVersion = new String[]{uid, version};
            cursor = sqLiteDatabase.query(TABLE_NAME, // a. table
                    COLUMNS, // b. column names
                    UID_VERSION_WHERE, // c. selections
                    uidVersion, // d. selections args
                    null, // e. group by
                    null, // f. having
                    "templateId DESC"); // g. order by

            // 3. if we got results get the first one
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getString(2);
            }
        } catch (Exception e) {
            PhotobookLogger.log(e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Collects the fileName of every row, lowercased and with any ".json" text removed, keeping
     * the first occurrence of each. Deleted and older versions are included.
     */
    public ArrayList<String> queryAllTemplateUIDsFromDB() {
        ArrayList<String> fileInfos = new ArrayList<String>();

        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            String selectQuery = "SELECT * from templatetable DESC";
            cursor = database.rawQuery(selectQuery, new String[]{});
            while (cursor.moveToNext()) {
                String templateUID = cursor.getString(2).toLowerCase().replace(".json", "");
                //remove duplicate theme
                if (templateUID != null && !templateUID.isEmpty()) {
                    try {
                        if (!fileInfos.contains(templateUID)) {
                            fileInfos.add(templateUID);
                        }
                    } catch (Exception e) {
                        //suppress it.
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileInfos;
    }


    /**
     * Builds a template from each row and keeps the first non-deleted one for each getTemplateUID
     * value. Rows whose JSON is empty or fails to parse are skipped.
     */
    public ArrayList<LayoutTemplate> queryAllTemplatesFromDB() {
        ArrayList<LayoutTemplate> fileInfos = new ArrayList<LayoutTemplate>();
        ArrayList<String> uids = new ArrayList<String>();

        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            String selectQuery = "SELECT * from templatetable DESC";
            cursor = database.rawQuery(selectQuery, new String[]{});
            while (cursor.moveToNext()) {
                try {
                    LayoutTemplate template = cursorToTemplate(cursor);
                    // uids mirrors the keys already added, so a template UID that appears again is
                    // ignored.
                    if (template != null && !template.getDelteFlag() && !uids.contains(template.getTemplateUID())) {
                        uids.add(template.getTemplateUID());
                        fileInfos.add(template);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileInfos;
    }


    /**
     * Returns fileNames for category 1, taking the newest non-deleted version of each id. A
     * position of -1 means any position; any other value must match exactly.
     */
    ArrayList<String> queryTemplateIdsByPosition(int position) {
        ArrayList<String> fileInfos = new ArrayList<String>();

        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            String selectQuery = "";
            String[] values;
            if (position != -1) {
                // The subquery filters on flag before grouping, so MAX picks the newest
                // non-deleted version. If version 3 is flagged and version 2 is not, version 2 is
                // returned.
                selectQuery = "SELECT t1.* FROM templatetable t1 INNER JOIN (" +
                        "SELECT templateId AS tid, MAX(templateVersion) AS mv, flag as fg  FROM templatetable WHERE fg = 0 GROUP BY templateId) t2 ON t1.templateId = t2.tid AND t1.templateVersion = t2.mv " +
                        "AND t1.position = ? AND t1.category = ? order by t1.sortOrder ASC, t1.templateId ASC";
                values = new String[]{String.valueOf(position), "1"};
            } else {
                selectQuery = "SELECT t1.* FROM templatetable t1 INNER JOIN (" +
                        "SELECT templateId AS tid, MAX(templateVersion) AS mv, flag as fg  FROM templatetable WHERE fg = 0 GROUP BY templateId) t2 ON t1.templateId = t2.tid AND t1.templateVersion = t2.mv " +
                        "AND t1.category = ? order by t1.sortOrder ASC, t1.templateId ASC";
                values = new String[]{"1"};
            }

            cursor = database.rawQuery(selectQuery, values);
            while (cursor.moveToNext()) {
                String templateUID = cursor.getString(2).toLowerCase().replace(".json", "");
                //remove duplicate theme
                if (templateUID != null && !templateUID.isEmpty()) {
                    try {
                        if (!fileInfos.contains(templateUID)) {
                            fileInfos.add(templateUID);

                        }
                    } catch (Exception e) {
                        //suppress it.
                    }
                }
            }
            // Reorders the SQL-sorted list again using the shared sort map, whenever that map has
            // entries.
            sortTemplateIDBySortOrder(fileInfos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileInfos;
    }

    /**
     * Returns fileNames of templates with the given slot count and type whose newest non-deleted
     * version has category NULL or 0.
     */
    public ArrayList<String> queryNormalTempalteBySlotCount(int slotCount, int layoutType) {
        ArrayList<String> fileNames = new ArrayList<String>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            // With a single MAX aggregate, SQLite takes the bare photoCount from the row holding
            // the maximum, so HAVING tests the slot count of the selected version, not of an
            // arbitrary one.
            String selectQuery = "SELECT t1.* FROM templatetable t1 INNER JOIN (" +
                    "SELECT templateId AS tid, MAX(templateVersion) AS mv, flag as fg,photoCount FROM templatetable WHERE fg = 0 GROUP BY templateId HAVING photoCount = ?) t2 ON t1.templateId = t2.tid AND t1.templateVersion = t2.mv AND (t1.category IS NULL OR t1.category = 0)" +
                    " AND t1.type = ? order by t1.sortOrder ASC, t1.templateId ASC";

            // Arguments bind in placeholder order: the slot count for HAVING, then the layout
            // type.
            cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(slotCount), String.valueOf(layoutType)});

            while (cursor.moveToNext()) {
                String fileName = cursor.getString(2);
                if (fileName != null && !fileName.isEmpty()) {
                    fileNames.add(fileName);
                }
            }
            sortTemplateIDBySortOrder(fileNames);
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileNames;
    }

    /**
     * Like queryNormalTempalteBySlotCount, but the category filter accepts NULL or the given
     * category instead of 0.
     */
    public ArrayList<String> queryTempalteBySlotCount(int slotCount, int layoutType, int category) {
        ArrayList<String> fileNames = new ArrayList<String>();

        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            String selectQuery = "SELECT t1.* FROM templatetable t1 INNER JOIN (" +
                    "SELECT templateId AS tid, MAX(templateVersion) AS mv, flag as fg,photoCount FROM templatetable WHERE fg = 0 GROUP BY templateId HAVING photoCount = ?) t2 ON t1.templateId = t2.tid AND t1.templateVersion = t2.mv AND (t1.category IS NULL OR t1.category = ?)" +
                    " AND t1.type = ? order by t1.sortOrder ASC, t1.templateId ASC";

            // Placeholder order in the SQL is slot count, category, then type, which is why
            // category is bound before layoutType here.
            cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(slotCount), String.valueOf(category), String.valueOf(layoutType)});
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(2);
                if (fileName != null && !fileName.isEmpty()) {
                    fileNames.add(fileName);
                }
            }
            sortTemplateIDBySortOrder(fileNames);
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileNames;
    }

    /**
     * Every newest non-deleted template of the given type whose category is NULL or anything other
     * than 1, regardless of slot count.
     */
    public ArrayList<String> queryAllTypedTempaltes(int layoutType) {
        ArrayList<String> fileInfos = new ArrayList<String>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            String selectQuery = "SELECT t1.* FROM templatetable t1 INNER JOIN (" +
                    "SELECT templateId AS tid, MAX(templateVersion) AS mv, flag as fg,photoCount FROM templatetable WHERE fg = 0 GROUP BY templateId) t2 ON t1.templateId = t2.tid AND t1.templateVersion = t2.mv AND (t1.category IS NULL OR t1.category <> 1)" +
                    " AND t1.type = ? order by t1.sortOrder ASC, t1.templateId ASC";

            cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(layoutType)});
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(2);
                if (fileName != null && !fileName.isEmpty()) {
                    fileInfos.add(fileName);
                }
            }
            sortTemplateIDBySortOrder(fileInfos);
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileInfos;
    }


    /**
     * Like queryAllTypedTempaltes, but it also excludes the given category. NULL categories are
     * still kept, because the IS NULL branch skips the inequality tests.
     */
    public ArrayList<String> queryAllTypedTempaltesWithoutCategory(int layoutType, int category) {
        ArrayList<String> fileInfos = new ArrayList<String>();
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            String selectQuery = "SELECT t1.* FROM templatetable t1 INNER JOIN (" +
                    "SELECT templateId AS tid, MAX(templateVersion) AS mv, flag as fg,photoCount FROM templatetable WHERE fg = 0 GROUP BY templateId) t2 ON t1.templateId = t2.tid AND t1.templateVersion = t2.mv AND (t1.category IS NULL OR (t1.category <> 1 AND t1.category <> ?))" +
                    " AND t1.type = ? order by t1.sortOrder ASC, t1.templateId ASC";

            cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(category), String.valueOf(layoutType)});
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(2);
                if (fileName != null && !fileName.isEmpty()) {
                    fileInfos.add(fileName);
                }
            }
            sortTemplateIDBySortOrder(fileInfos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileInfos;
    }

    /**
     * Keeps templates of the given type whose category is NULL or equals the given one. Passing 1
     * returns the category-1 templates that the other typed queries exclude.
     */
    public ArrayList<String> queryAllTypedTempaltesByCategory(int layoutType, int category) {
        ArrayList<String> fileInfos = new ArrayList<String>();

        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getReadableDatabase();
            String selectQuery = "SELECT t1.* FROM templatetable t1 INNER JOIN (" +
                    "SELECT templateId AS tid, MAX(templateVersion) AS mv, flag as fg,photoCount FROM templatetable WHERE fg = 0 GROUP BY templateId) t2 ON t1.templateId = t2.tid AND t1.templateVersion = t2.mv AND (t1.category IS NULL OR t1.category = ?)" +
                    " AND t1.type = ? order by t1.sortOrder ASC, t1.templateId ASC";

            cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(category), String.valueOf(layoutType)});
            while (cursor.moveToNext()) {
                String fileName = cursor.getString(2);
                if (fileName != null && !fileName.isEmpty()) {
                    fileInfos.add(fileName);
                }
            }
            sortTemplateIDBySortOrder(fileInfos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileInfos;
    }

    /**
     * Sorts in place by the integers LayoutTemplateManager maps each string to, ascending. For
     * example, a map of {"a.1": 2, "b.1": 1} puts "b.1" before "a.1". Collections.sort is stable,
     * so entries with equal values keep the order given by SQL. The list is left untouched when
     * the map is null or empty.
     */
    public void sortTemplateIDBySortOrder(ArrayList<String> list) {
        final HashMap<String, Integer> sortedMap = LayoutTemplateManager.getInstance().getSortedMap();
        if (list != null && list.size() > 0 && sortedMap != null && sortedMap.size() > 0) {
            //sort with sort order
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Uses subtraction, so the comparison relies on the mapped values being far
                    // enough apart not to overflow int, and on every list entry having a map
                    // entry.
                    return sortedMap.get(o1) - sortedMap.get(o2);
                }
            });
        }
    }
}
