/*
 * Writes JSON and serializable objects through JsonFileHelper and SerializableFileUtils and reads
 * them back. It checks both round trips, and the null results for files that are missing, broken
 * or deleted.
 */
package com.zalrolix.wrenda.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonFileHelperTest {

	/** JSON files read back as written (folders made, text kept as UTF-8); missing or broken files read as null. */
	@Test
	public void jsonFilesRoundTrip() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Folders a and b do not exist yet, so saving has to create them.
		String path = new File(context.getFilesDir(), "a/b/c.json").getPath();
		// Non-ASCII text shows whether the file is written and read with the same UTF-8 encoding.
		JSONObject json = new JSONObject().put("caption", "Größe €").put("pages", 20);

		assertTrue(JsonFileHelper.saveJSONToFile(path, json));
		assertEquals(json.toString(), JsonFileHelper.getJSONFormFile(path).toString());
		assertTrue(JsonFileHelper.saveJSONToInternalStorage(context, "d.json", json));
		assertEquals(json.toString(), JsonFileHelper.getJSONFormInternalStorage(context, "d.json").toString());

		// Overwriting the saved file with broken JSON makes the read return null rather than
		// throw.
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write("{not json".getBytes("UTF-8"));
		}
		assertNull(JsonFileHelper.getJSONFormFile(path));
		assertNull(JsonFileHelper.getJSONFormFile(path + ".missing"));
		// Removal takes the folder and the file name as separate arguments.
		assertTrue(JsonFileHelper.removeBackupJSONFromInternalStorage(new File(path).getParent(), "c.json"));
		assertFalse(new File(path).exists());
	}

	/** Objects saved in the app's files read back equal; a missing or deleted file reads as null. */
	@Test
	public void serializableFilesRoundTrip() {
		ArrayList<String> ids = new ArrayList<>(Arrays.asList("book-1", "book-2"));
		// Objects are stored by file name alone, without a context.
		SerializableFileUtils.saveSerializableObjectToFile(ids, "ids.ser");
		assertEquals(ids, SerializableFileUtils.readSerializableObjectFromFile("ids.ser"));

		SerializableFileUtils.deleteFile("ids.ser");
		assertNull(SerializableFileUtils.readSerializableObjectFromFile("ids.ser"));
	}
}
