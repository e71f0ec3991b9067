/*
 * Maps rows of the "Profile" table in the MAP database to Profile objects, and keeps one store per
 * process, built lazily from the first Context it is given. The overridden members give the
 * DatabaseTable base class the table name, column list and row conversion. getProfile looks up a
 * single row by app id.
 */
package com.amazon.identity.auth.device.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.amazon.identity.auth.device.dataobject.Profile;
import com.amazon.identity.auth.device.dataobject.Profile.ProfileColumn;
import com.amazon.identity.auth.device.datastore.MapDatabaseProvider;
import com.amazon.identity.auth.map.device.utils.Log2;

public class ProfileStore extends DatabaseTable<Profile> {
    private static final String logTag = ProfileStore.class.getName();
    //singleton instance of ProfileStore object.
    private static ProfileStore instance;
    private static final String[] allColumns = Profile.columns;

    public ProfileStore(final SQLiteDatabase sqliteDatabase) {
        super(sqliteDatabase);
    }

    /**
     * Synchronized so that first calls racing on different threads still build only one store. The
     * Context is used only on the first call.
     */
    public static synchronized ProfileStore getInstance(final Context context) {
        if (instance == null) {
            instance = new ProfileStore(MapDatabaseProvider.getMAPdatabase(context));
        }
        return instance;
    }

    @Override
    public String[] getAllColumns() {
        return allColumns;
    }

    @Override
    public Profile cursorToObject(final Cursor cursor) {
        // If the cursor is null, return null.
        // If there are no rows to be retrieved, return null.
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }

        // Reads whichever row the cursor is on, so the caller must position it first. Any
        // exception while reading or parsing a column is logged, and null is returned.
        try {
            final Profile profile = new Profile();
            profile.setId(cursor.getLong(getColumnIndex(cursor, ProfileColumn.ID.columnName)));
            profile.setAppId(cursor.getString(getColumnIndex(cursor, ProfileColumn.APP_ID.columnName)));
            profile.setExpirationTime(DateUtils.parseDate(cursor.getString(
                    getColumnIndex(cursor, ProfileColumn.EXPIRATION_TIME.columnName))));
            profile.setData(cursor.getString(getColumnIndex(cursor, ProfileColumn.DATA.columnName)));
            return profile;
        }
        catch (final Exception ex) {
            Log2.error(logTag, ex.getMessage() + "", ex);
        }
        return null;
    }

    public Profile getProfile(final String appId) {
        // Uses the literal column name "AppId", so it must stay in step with ProfileColumn.APP_ID.
        return findOneRowBySingleColumn("AppId", appId);
    }

    @Override
    public String getTableName() {
        return "Profile";
    }

    @Override
    public String getLogTag() {
        return logTag;
    }
}
