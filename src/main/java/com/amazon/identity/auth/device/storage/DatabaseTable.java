package com.amazon.identity.auth.device.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A table of the sign-in database whose rows are read into objects of type T.
 */
public abstract class DatabaseTable<T> {
    protected final SQLiteDatabase database;

    public DatabaseTable(final SQLiteDatabase database) {
        this.database = database;
    }

    public abstract String[] getAllColumns();

    /**
     * The object of the cursor's current row.
     */
    public abstract T cursorToObject(Cursor cursor);

    public abstract String getTableName();

    public abstract String getLogTag();

    protected int getColumnIndex(final Cursor cursor, final String columnName) {
        return cursor.getColumnIndexOrThrow(columnName);
    }

    /**
     * The first row whose column holds value, or null when there is none.
     */
    public T findOneRowBySingleColumn(final String column, final String value) {
        Cursor cursor = database.query(getTableName(), getAllColumns(), column + " = ?",
                new String[]{value}, null, null, null);
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursorToObject(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
