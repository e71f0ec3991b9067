// Stand-in for Login with Amazon's database of stored sign-in data: one database in the app's data
// folder, holding the "Profile" table.
package com.amazon.identity.auth.device.datastore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.identity.auth.device.dataobject.Profile.ProfileColumn;

/**
 * Opens one writable database shared by the whole app, built once from the application context,
 * and creates the Profile table from the ProfileColumn names the first time it is opened.
 */
public final class MapDatabaseProvider extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "map_data_storage.db";
    private static final int DATABASE_VERSION = 1;
    private static MapDatabaseProvider instance;

    private MapDatabaseProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized SQLiteDatabase getMAPdatabase(Context context) {
        if (instance == null) {
            instance = new MapDatabaseProvider(context.getApplicationContext());
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE Profile (" + ProfileColumn.ID.columnName + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ProfileColumn.APP_ID.columnName + " TEXT UNIQUE NOT NULL, "
                + ProfileColumn.EXPIRATION_TIME.columnName + " TEXT NOT NULL, "
                + ProfileColumn.DATA.columnName + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
