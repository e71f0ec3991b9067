// Stand-in for the OneDrive service: the stand-in drive serves the folder "onedrive" in the app's
// files folder on this machine. An item's id is its path under that folder ("root" for the folder
// itself); a file's download URL and thumbnail are its file: URI.
package com.onedrive.sdk.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.onedrive.sdk.extensions.FileFacet;
import com.onedrive.sdk.extensions.FolderFacet;
import com.onedrive.sdk.extensions.Hashes;
import com.onedrive.sdk.extensions.ImageFacet;
import com.onedrive.sdk.extensions.ItemReference;
import com.onedrive.sdk.extensions.Thumbnail;
import com.onedrive.sdk.extensions.ThumbnailSetCollectionPage;
import com.onedrive.sdk.extensions.ThumbnailSet;
import com.onedrive.sdk.extensions.Item;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public final class LocalDriveFolder {
    public static final String ROOT_ID = "root";
    private static final String FOLDER_NAME = "onedrive";

    private File root;

    public synchronized void init(Context context) {
        if (root == null) {
            root = new File(context.getApplicationContext().getFilesDir(), FOLDER_NAME);
            root.mkdirs();
        }
    }

    public Item getItem(String id) {
        File file = fileFor(id);
        if (!file.exists()) {
            throw new ClientException("No item " + id, null);
        }
        return newItem(file);
    }

    public List<Item> getChildren(String id) {
        File[] files = fileFor(id).listFiles();
        if (files == null) {
            throw new ClientException("No folder " + id, null);
        }
        Arrays.sort(files);
        List<Item> children = new ArrayList<>();
        for (File file : files) {
            children.add(newItem(file));
        }
        return children;
    }

    private synchronized File fileFor(String id) {
        if (root == null) {
            throw new ClientException("The drive is not signed in", null);
        }
        return ROOT_ID.equals(id) ? root : new File(root, id);
    }

    private String idOf(File file) {
        return file.equals(root) ? ROOT_ID : file.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);
    }

    private Item newItem(File file) {
        Item item = new Item();
        item.id = idOf(file);
        item.name = file.getName();
        item.lastModifiedDateTime = Calendar.getInstance();
        item.lastModifiedDateTime.setTimeInMillis(file.lastModified());
        item.size = file.length();
        if (!file.equals(root)) {
            item.parentReference = new ItemReference(idOf(file.getParentFile()));
        }
        String downloadUrl = null;
        if (file.isDirectory()) {
            String[] names = file.list();
            item.folder = new FolderFacet(names != null ? names.length : 0);
        } else {
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            item.file = new FileFacet(new Hashes(sha1Hex(file)), mimeType != null ? mimeType : "application/octet-stream");
            downloadUrl = Uri.fromFile(file).toString();
            if (mimeType != null && mimeType.startsWith("image/")) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                item.image = new ImageFacet(bounds.outHeight, bounds.outWidth);
                // The thumbnail is the full-size file itself, not a scaled-down image like those
                // the service serves.
                item.thumbnails = new ThumbnailSetCollectionPage(Collections.singletonList(new ThumbnailSet(new Thumbnail(downloadUrl))));
            }
        }
        try {
            // The raw object holds only these few properties, while the service's raw JSON carries
            // all of the item's properties.
            JSONObject raw = new JSONObject().put("id", item.id).put("name", item.name).put("size", item.size);
            if (downloadUrl != null) {
                raw.put("@content.downloadUrl", downloadUrl);
            }
            item.setRawObject(raw);
        } catch (JSONException e) {
            throw new ClientException(e.getMessage(), e);
        }
        return item;
    }

    private static String sha1Hex(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
