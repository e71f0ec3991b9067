/*
 * Serves image rows from an in-memory SQLite table under the media-store authority, so the
 * picker's queries of device photos run their selection and sort order as real SQL. Call install
 * before addImage, because addImage inserts its row through the content resolver, which reaches
 * this provider's insert. addImage writes the image file first and stores its absolute path in the
 * row, so a reader of the row can open the file.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The device's media store for tests: one table of image rows in SQLite, served under the "media"
 * authority, so queries with selection and sort order work as on a device.
 */
public class MediaStoreStandIn extends ContentProvider {
	/**
	 * Opened in onCreate and shared by query, insert, delete and update, which all use the one
	 * images table whatever the URI.
	 */
	private SQLiteDatabase database;

	/** Registers the stand-in with Robolectric's content resolver. */
	public static void install() {
		// Until this runs, resolver calls to the media authority find no provider, so addImage's
		// insert has nowhere to go.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	/** Writes a real image file of the given size into the app's storage and adds its row. */
	public static Uri addImage(Context context, String bucket, String name, int width, int height, long takenMillis) throws IOException {
		// The bucket name is also the folder name, e.g. "Camera" and "older.jpg" give
		// files/Camera/older.jpg.
		File folder = new File(context.getFilesDir(), bucket);
		folder.mkdirs();
		File file = new File(folder, name);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0, 0, width / 2, height / 2);
		// A .png name gives a PNG and any other name a JPEG; the MIME type below uses the same
		// test, so the file and its row agree.
		ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", file);
		ContentValues values = new ContentValues();
		// The id comes from String.hashCode of the bucket name, so images added with the same
		// bucket name share one album.
		values.put(MediaStore.Images.Media.BUCKET_ID, bucket.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, takenMillis);
		// DATE_TAKEN is in milliseconds, but the added and modified dates are in seconds:
		// 1500000000000 ms gives 1500000000.
		values.put(MediaStore.Images.Media.DATE_ADDED, takenMillis / 1000);
		values.put(MediaStore.Images.Media.DATE_MODIFIED, takenMillis / 1000);
		values.put(MediaStore.Images.Media.WIDTH, width);
		values.put(MediaStore.Images.Media.HEIGHT, height);
		values.put(MediaStore.Images.Media.ORIENTATION, 0);
		return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		// A null database name makes SQLiteOpenHelper open an in-memory database, so each provider
		// instance starts with an empty table.
		database = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The column names match the MediaStore constants used in addImage, so the
				// ContentValues keys land in these columns.
				db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INTEGER, bucket_display_name TEXT,"
						+ " _data TEXT, _display_name TEXT, mime_type TEXT, datetaken INTEGER, date_added INTEGER,"
						+ " date_modified INTEGER, width INTEGER, height INTEGER, orientation INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection, selection, arguments and sort order go straight to SQLite; the URI is never
		// read.
		return database.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id is appended to the given URI; SQLite's insert returns -1 when it fails,
		// and that number is appended instead.
		return ContentUris.withAppendedId(uri, database.insert("images", null, values));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return database.delete("images", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return database.update("images", values, selection, selectionArgs);
	}
}
