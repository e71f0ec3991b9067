package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import com.zalrolix.wrenda.tools.SerializableFileUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Base of every gallery provider. It also remembers, for all providers together, where the user
 * last worked: the grid position inside each album (the selected albums), the position in each
 * source's top level (the root albums), and the latest album, so that the picker reopens there.
 * The selected albums and the latest album are kept in files of the app.
 */
public abstract class BaseGalleryProvider implements IGalleryProvider {
    private static final String SELECTED_ALBUMS_FILE = "SelectedAlbums";
    private static final String LATEST_ALBUM_FILE = "LatestAlbum";

    /**
     * Keyed by source and album id.
     */
    private static LinkedHashMap<String, Album> sSelectedAlbums = new LinkedHashMap<>();
    /**
     * The top-level position of each source, where no album is open.
     */
    private static HashMap<Source, Integer> sRootAlbumPositions = new HashMap<>();

    private static String albumKey(Album album) {
        return album.from + "/" + album.id;
    }

    @Override
    public void release() {
    }

    @Override
    public void setOperatedPosition(Album album, Source source, int position) {
        if (album == null) {
            sRootAlbumPositions.put(source, position);
            return;
        }
        album.latestPosition = position;
        sSelectedAlbums.put(albumKey(album), album);
    }

    /**
     * Returns -1 when no position was recorded.
     */
    @Override
    public int getLastPosition(Album album, Source source) {
        if (album == null) {
            Integer position = sRootAlbumPositions.get(source);
            return position == null ? -1 : position;
        }
        Album selected = sSelectedAlbums.get(albumKey(album));
        return selected == null ? -1 : selected.latestPosition;
    }

    /**
     * The albums with a recorded position, read back from their file when none is in memory.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<Album> getLatestAlums() {
        if (sSelectedAlbums.isEmpty()) {
            Serializable saved = SerializableFileUtils.readSerializableObjectFromFile(SELECTED_ALBUMS_FILE);
            if (saved instanceof ArrayList) {
                for (Album album : (ArrayList<Album>) saved) {
                    sSelectedAlbums.put(albumKey(album), album);
                }
            }
        }
        return new ArrayList<>(sSelectedAlbums.values());
    }

    public static void saveAllSelectedAlbumsToPersitData() {
        SerializableFileUtils.saveSerializableObjectToFile(new ArrayList<>(sSelectedAlbums.values()), SELECTED_ALBUMS_FILE);
    }

    /**
     * Saves the album under the given name, marked with the source it was picked from when it
     * does not name one itself.
     */
    public static void saveAlbumToPersitData(Album album, String name, Source source) {
        if (album == null) {
            return;
        }
        if (album.from == null) {
            album.from = source;
        }
        SerializableFileUtils.saveSerializableObjectToFile(album, name);
    }

    /**
     * Null when no latest album was saved.
     */
    public static Album getLatestAlbum() {
        Serializable saved = SerializableFileUtils.readSerializableObjectFromFile(LATEST_ALBUM_FILE);
        return saved instanceof Album ? (Album) saved : null;
    }

    public static void removeLastAlbumFromPersitData() {
        SerializableFileUtils.deleteFile(LATEST_ALBUM_FILE);
    }

    public static void _removeAllRootAlbums() {
        sRootAlbumPositions.clear();
    }

    public static void _removeAllSelectedAlbums() {
        sSelectedAlbums.clear();
        SerializableFileUtils.deleteFile(SELECTED_ALBUMS_FILE);
    }

    public static void clearLatestSelectInfo() {
        removeLastAlbumFromPersitData();
        _removeAllRootAlbums();
        _removeAllSelectedAlbums();
    }
}
