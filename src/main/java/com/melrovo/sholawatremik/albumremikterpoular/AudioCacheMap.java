package com.melrovo.sholawatremik.albumremikterpoular;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The cache items of one cache file, keyed by track URI. The service, the loader, saver and
 * updater threads and the activities' sync tasks all touch a map, so every access is
 * synchronized. Setters create the entry of an unknown key.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    /**
     * Hears every setState, outside the map's lock.
     */
    public AudioCacheController.AudioCacheListener statusListener;

    private HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key gives an empty item rather than null.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(key).state = state;
        }
        AudioCacheController.AudioCacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * A key gives its item's file. Anything else is taken as a path already, as the activities
     * pass an item's fileName.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : key;
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).fileName = path;
    }

    /**
     * The app's own folder on external storage; CacheSettings.isStorageAvailable tells whether it
     * can be used.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.melrovo.sholawatremik.albumremikterpoular/files/audio_cache").getPath();
    }

    /**
     * The URI's last path segment, made safe for a file name, behind a hash of the whole URI, so
     * tracks of the same name from different places get different files.
     */
    public String generatePath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) name = "audio";
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * The other map's entries win over this map's for the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        HashMap<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Writes a temporary file first and renames it, so a failed write leaves the old file.
     */
    public void writeTo(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
        try {
            synchronized (this) {
                out.writeObject(items);
            }
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    @SuppressWarnings("unchecked")
    public static AudioCacheMap readFrom(File file) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.items = (HashMap<String, CacheItem>) in.readObject();
            return map;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
