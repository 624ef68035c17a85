/*
 * A synchronized LinkedHashMap of CacheItem objects that serves as the in-memory form of one cache
 * file. write and read turn it into that file's byte layout and back. Every setter goes through
 * item, which creates missing entries and then calls trim. The item and trim step is the one place
 * where capacity is enforced and downloaded files are deleted, apart from merge, which calls trim
 * itself.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by the URI their file is downloaded from, oldest first.
 * <p/>
 * The size is a capacity: once more items are held, the oldest are dropped and their downloaded
 * files deleted, each deletion reported to the deleteListener. Setting a value of a key that the
 * map doesn't hold adds the item, and each state change goes to the statusListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onItemDeleted(String key, String path, boolean deleted);
    }

    /**
     * Holds nothing: it stands for a cache not yet made.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Public and nullable, and set after construction as needed. They are called on whichever
     * thread made the change.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int size;
    /**
     * Insertion order makes the first entry the oldest one. Putting a key again leaves it in
     * place, so updates never make an item count as newer.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the key's item, adding a new one if the map doesn't hold it.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            // Trimming runs only when a key is added, because updating an existing item never
            // grows the map.
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest items past the capacity and deletes their downloaded files.
     */
    private synchronized void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // The iterator walks from the oldest entry. For example, with a capacity of 2 and keys A,
        // B and C, only A is removed.
        while (items.size() > size && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            CacheItem dropped = entry.getValue();
            // Items that were never downloaded, or that have an empty path, are dropped without
            // touching the disk or calling the listener.
            if (dropped.downloaded && dropped.path.length() > 0) {
                boolean deleted = new File(dropped.path).delete();
                if (deleteListener != null) {
                    deleteListener.onItemDeleted(entry.getKey(), dropped.path, deleted);
                }
            }
        }
    }

    /**
     * Adds the other map's items. Where both hold a key, the other's item is taken unless only
     * this one's file is downloaded.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            CacheItem own = items.get(entry.getKey());
            // Keeps its own item only when its own file is downloaded and the other's is not. If
            // both are downloaded, or neither is, the other map's item wins.
            if (own == null || entry.getValue().downloaded || !own.downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    private synchronized Iterable<Map.Entry<String, CacheItem>> entries() {
        // A copy is taken under the other map's lock, so merge can iterate without holding both
        // locks or racing with changes to the other map.
        return new LinkedHashMap<>(items).entrySet();
    }

    public void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndState(String key, int size, CacheItem.State state) {
        setSize(key, size);
        setState(key, state);
    }

    public void setState(String key, CacheItem.State state) {
        CacheItem item = item(key);
        // Listeners hear only real transitions, so setting the same state twice notifies once.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.statusChanged(key, state);
            }
        }
    }

    /**
     * Sets whether the key's file has been downloaded.
     */
    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    /**
     * Returns the key's item, or an empty one if the map doesn't hold it.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so lookups never add keys or cause trimming.
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * Returns the name of the key's file, without its directory.
     */
    public String getFileName(String key) {
        // An empty path gives an empty name.
        return new File(getPath(key)).getName();
    }

    /**
     * Returns the path a download of the key is written to: a name made of the key's hash and
     * the last part of its URI, in the cache directory.
     */
    public String getTempPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // For a key ending in "a b.mp3", the name is the key's hex hash, then "_a_b.mp3". Any
        // character other than a word character, a dot or a hyphen becomes an underscore. A URI
        // with no path segment gives the hash alone.
        return new File(getDirectory(), Integer.toHexString(key.hashCode())
                + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "")).getPath();
    }

    /**
     * Returns the directory the downloaded files go to: the app's audio cache folder on the
     * shared storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Ralronix.djahhmantap.deyanggatalgatal/cache/audio").getPath();
    }

    public synchronized boolean isPresent(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Writes the items, oldest first.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: an item count, then for each item the key, the state name, the size, the path
        // and the downloaded flag. read must consume these fields in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.size);
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Adds the items that write wrote.
     */
    synchronized void read(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            // Reading goes through item, so a file holding more items than the capacity keeps only
            // the newest. With a capacity of 2 and the file holding A, B and C, A is dropped and
            // its downloaded file deleted.
            CacheItem item = item(in.readUTF());
            item.state = CacheItem.State.valueOf(in.readUTF());
            item.size = in.readInt();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
        }
    }
}
