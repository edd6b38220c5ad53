package com.velneto.lounesmatoub;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by key (the track's URI). Setters create a missing item. Concurrent, because
 * the screen's CacheStatusTask and the saver read it off the main thread.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheApi.StatusListener statusListener;
    /** Told when setFilename gives an item another file and the old one is deleted. */
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** The live item, or a new empty one (not added) when the key is absent. */
    public CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** statusListener hears of every change; setting the status an item has is no change. */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setCached(String key, boolean cached) {
        item(key).downloaded = cached;
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** Full path of the item's file, "" when it has none. */
    public String getPath(String key) {
        String name = getItem(key).filePath;
        return name == null || name.isEmpty() ? "" : new File(getDirectory(), name).getPath();
    }

    /** "audio_cache" in the app's external files, or in its files when no external storage is mounted. */
    public static String getDirectory() {
        Context context = ConnectivityUtil.appContext;
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * The key's last path segment made safe for a file name, after the key's hash, so two URIs
     * ending alike get two files and the same URI always the same one.
     */
    public String createFilename(String key) {
        String name = key.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /** An item's earlier, different file is deleted and deleteListener told. */
    public void setFilename(String key, String name) {
        CacheItem item = item(key);
        String old = getPath(key);
        item.filePath = name;
        if (!old.isEmpty() && !old.equals(getPath(key)) && new File(old).exists()) {
            boolean deleted = new File(old).delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(key, old, deleted);
            }
        }
    }

    /**
     * Takes each item of other whose key this map lacks, or that is downloaded while this map's
     * item is not (a downloaded file is never forgotten). Otherwise this map's item stays.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void write(DataOutputStream out) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath == null ? "" : item.filePath);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
    }

    /** Adds the items write stored. */
    public void read(DataInputStream in) throws IOException {
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.filePath = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            items.put(key, item);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public interface DeleteListener {
        void onDeleted(String key, String filepath, boolean deleted);
    }
}
