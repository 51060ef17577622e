/*
 * Tracks a CacheItem for each track url, holding its cache state, download progress, merge flag
 * and the bare name of its file in the audio_cache folder. Every setter creates a missing entry
 * through itemFor, and only setState reports to the status callback. write and read turn the map
 * into a counted list of entries in an app-private file; the loader, saver and updater services do
 * this. The entries live in a ConcurrentHashMap, so single reads and writes from different threads
 * need no outside lock.
 */
package com.music.ShirleySetiaSongs;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache state of tracks, keyed by url. Each item names its file in the cache directory. The
 * map is written to and read from an app-private file.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String title, String path, boolean succeeded);
    }

    /**
     * Shared stand-in for no map; it is never given listeners.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    /**
     * setState tells this callback of real state changes; null means nobody listens.
     */
    public StatusListener statusCallback;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * True when the map holds an entry for the key.
     */
    public boolean isReady(String key) {
        // Ready only means an entry exists. Any setter creates one, so a key becomes ready on its
        // first setState, setProgress, setMerged or setPath.
        return key != null && items.containsKey(key);
    }

    /**
     * True when the key's downloaded file is known to be in the cache (its merge flag).
     */
    public boolean isCached(String key) {
        // A null key is never looked up, because ConcurrentHashMap rejects null keys.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.merged;
    }

    public CacheItem getCacheItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A missing key gets CacheItem.empty() rather than null, so getState can read .state
        // without a null check.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getCacheItem(key).state;
    }

    /**
     * The status callback hears of the change only when the state really changes.
     */
    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item = itemFor(key);
        // Comparing first means two calls with the same state notify only once.
        if (item.state != state) {
            item.state = state;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, state);
            }
        }
    }

    public void setMerged(String key, boolean merged) {
        itemFor(key).merged = merged;
    }

    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * Keeps only the file name of the path; the file lives in getDirectory().
     */
    public void setPath(String key, String fullPath) {
        // For example, ".../audio_cache/abc.mp3" is stored as "abc.mp3". getFilePath rebuilds the
        // full path from getDirectory each time, so the stored name does not depend on the storage
        // path at write time.
        itemFor(key).filePath = new File(fullPath).getName();
    }

    /**
     * The full path of a key's file, or of a stored file name given instead of a key; "" when
     * there is no name.
     */
    public String getFilePath(String keyOrName) {
        CacheItem item = keyOrName != null ? items.get(keyOrName) : null;
        // An argument that is not a key is taken as the file name itself. getFilePath("abc.mp3")
        // gives the directory plus "/abc.mp3" even with no entry.
        String name = item != null ? item.filePath : keyOrName;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The app's own cache folder on external storage.
     */
    public String getDirectory() {
        // Built from this class's package name, giving the external storage root followed by
        // Android/data/, the package, and /files/audio_cache.
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache";
    }

    /**
     * A new, unique path in getDirectory() for the key's download, keeping the url's extension.
     */
    public String createTempPath(String key) {
        // A url ending in "song.mp3" yields extension "mp3" and a name of a random UUID plus
        // ".mp3". With no extension the name is the bare UUID, so two calls never share a path.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = UUID.randomUUID().toString();
        if (extension != null && extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Puts the other map's entries into this one, replacing entries of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are shared, not copied. After a merge both maps hold the same CacheItem objects,
        // so a later setProgress through one map shows in the other.
        items.putAll(other.items);
    }

    /**
     * Writes the entries to the app-private file of the given name, replacing it.
     */
    void write(Context context, String filename) throws IOException {
        // The entries are copied into a HashMap first so the count written matches the entries
        // written, even if another thread changes the map meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // The layout is an int count, then for each entry the key, state name and file name as
            // modified UTF-8, the merge flag, and the progress int. read must follow the same
            // order.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.merged);
                out.writeInt(item.progress);
            }
        } finally {
            // Closing in finally flushes the buffer on success and still closes the stream when a
            // write throws.
            out.close();
        }
    }

    /**
     * Reads a map written by write. A missing file throws FileNotFoundException; the new map has
     * no listeners.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)));
        try {
            // The new map has no listeners, so it reports nothing until its owner sets them.
            AudioCacheMap map = new AudioCacheMap(null);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // A state name that is not a CacheState constant makes valueOf throw
                // IllegalArgumentException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.filePath = in.readUTF();
                item.merged = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        } finally {
            in.close();
        }
    }

    /**
     * The key's item, created in state NONE when missing.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // putIfAbsent settles a race with another thread adding the same key after the get.
            // The item already stored wins and is returned, so two callers never hold different
            // items for one key.
            CacheItem existing = items.putIfAbsent(key, item);
            if (existing != null) {
                item = existing;
            }
        }
        return item;
    }
}
