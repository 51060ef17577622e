/*
 * Keeps a track list with its play order and repeat rules, builds it from string arrays and saves
 * it as JSON. previous and advance walk order(), which in SHUFFLE mode is the stored shuffleOrder,
 * redrawn whenever its size no longer matches the items, and otherwise the indices 0 to size-1.
 * PlaylistBuilder fills items from parallel arrays while another thread may cancel it, and build
 * copies them into a new Playlist. Storage.load parses a saved file into its own Playlist, which
 * the Playlist(Storage, Context) constructor copies, and write turns a Playlist back into the same
 * JSON fields.
 */
package com.music.ShirleySetiaSongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one list with its play order, its modes and where playback stands in it. The
 * item order is the sequential order; shuffleOrder holds item indices in the shuffled order.
 */
public class Playlist {
    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's previous or next; COMPLETED is the end of a track played to its end.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * Shared by all playlists and made on first use by prepare, so every shuffle draws from the
     * same generator.
     */
    private static Random random;

    String key;
    String id;
    String name;
    PlaylistBuilder.PlaylistSource source;
    String folder;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    ExpandMode expandMode;
    RepeatMode repeatMode = RepeatMode.OFF;
    String activityClass;
    ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Null until a shuffle, or as loaded from storage; order() replaces it when its size differs
     * from the item count.
     */
    ArrayList<Integer> shuffleOrder;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * An index into items, not into the play order; -1 means no track.
     */
    int currentIndex = -1;
    int position;

    Playlist() {
    }

    /**
     * The playlist that storage has read.
     */
    Playlist(Storage storage, Context context) {
        // storage must have loaded or been given a playlist; this copies its fields instead of
        // sharing its lists.
        copyFrom(storage.playlist);
    }

    private void copyFrom(Playlist other) {
        key = other.key;
        id = other.id;
        name = other.name;
        source = other.source;
        folder = other.folder;
        playlistMode = other.playlistMode;
        expandMode = other.expandMode;
        repeatMode = other.repeatMode;
        activityClass = other.activityClass;
        // These are new lists, so adding or removing tracks here leaves the other playlist's lists
        // as they were; the AudioItem objects themselves are shared.
        items = new ArrayList<>(other.items);
        shuffleOrder = other.shuffleOrder != null ? new ArrayList<>(other.shuffleOrder) : null;
        playerState = other.playerState;
        currentIndex = other.currentIndex;
        position = other.position;
    }

    /**
     * True when the context's saved playlist file exists; an activity saves its playlist as
     * "<its class name>_playlist.json".
     */
    static boolean hasSaved(Context context) {
        // Uses the simple class name of the context passed in, so each activity finds only its own
        // file.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json")
                .exists();
    }

    /**
     * Makes the random source that shuffles draw from.
     */
    static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Draws a new shuffled order of all items.
     */
    void shuffle() {
        prepare();
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0, n = size(); i < n; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    int size() {
        // A null item list counts as empty, so the index checks below never dereference it.
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    /**
     * The same list: playlists keep their id when they are loaded, expanded or copied.
     */
    boolean sameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * -1 when no valid track is current.
     */
    int currentIndex() {
        // A stored index left out of range also reads as -1, for example 7 after the list shrank
        // to 5 items.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // -1 is guarded on its own because, with no valid current track, currentIndex() is also -1
        // and would otherwise match.
        return index != -1 && index == currentIndex();
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * The play order: the shuffled order in SHUFFLE mode when it fits the items, else the items'
     * own order.
     */
    private List<Integer> order() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // For example, adding a sixth track to a list shuffled as five items makes a new
            // shuffle of all six, dropping the old order.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0, n = size(); i < n; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Steps back one track in the play order, from the first to the last. Returns the new
     * current index, -1 for an empty list.
     */
    int previous() {
        List<Integer> order = order();
        if (order.isEmpty()) {
            return -1;
        }
        // indexOf gives the position in the play order; with no current track it is -1, which the
        // next line treats like the first position.
        int at = order.indexOf(currentIndex());
        // For order [2, 0, 1] and current track 2, at is 0, so it wraps to the last position and
        // the current index becomes 1.
        at = at <= 0 ? order.size() - 1 : at - 1;
        currentIndex = order.get(at);
        return currentIndex;
    }

    /**
     * Moves to the next track in the play order and returns its index, or -1 when playback is
     * to stop. At a track's own end ONE_TRACK keeps the track, and after the last track only
     * ALL_TRACKS starts over; a MANUAL advance always moves on, from the last to the first.
     */
    int advance(AdvanceReason reason) {
        List<Integer> order = order();
        if (order.isEmpty()) {
            return -1;
        }
        int current = currentIndex();
        // Only COMPLETED advances repeat a track; with no current track even ONE_TRACK falls
        // through and starts the order.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return current;
        }
        // With no current track indexOf is -1, so at is 0 and playback starts at the first track
        // of the order.
        int at = order.indexOf(current) + 1;
        if (at >= order.size()) {
            // For order [2, 0, 1] and current track 1, a COMPLETED advance with repeat OFF returns
            // -1 and leaves currentIndex at 1; with ALL_TRACKS it wraps to track 2.
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            at = 0;
        }
        currentIndex = order.get(at);
        return currentIndex;
    }

    /**
     * Builds playlists from the track arrays: files, titles, descriptions and types, where each
     * type is an AudioItem.Source name. While it expands a playlist its source is PENDING, then
     * RUNNING, and RESOURCES once the tracks are in.
     */
    public static class PlaylistBuilder {
        public enum PlaylistSource {
            RESOURCES, PENDING, RUNNING
        }

        String key;
        String id;
        String name;
        String folder;
        /**
         * Volatile, like cancelled, so a change made by addTracks on one thread is seen by a
         * reader on another.
         */
        volatile PlaylistSource source;
        ExpandMode expand;
        PlaylistMode mode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeat = RepeatMode.OFF;
        String activityClass;
        int currentIndex = -1;
        int position;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * Read before each added track and at the end of addTracks; volatile, so a cancel from
         * another thread is seen during the loop.
         */
        private volatile boolean cancelled;

        PlaylistBuilder(Context context) {
            // The context's simple class name becomes the list name; source stays null, so
            // addTracks leaves it untouched.
            name = context.getClass().getSimpleName();
        }

        /**
         * Expands the playlist of this id and name.
         */
        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
            source = PlaylistSource.PENDING;
        }

        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] types) {
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds a track for each file; a missing title, description or type is empty, or ASSET.
         * Stops early once cancelled.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] types) {
            if (source == PlaylistSource.PENDING) {
                source = PlaylistSource.RUNNING;
            }
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Missing titles and descriptions become empty strings; an unknown type name makes
                // Source.valueOf throw IllegalArgumentException, and the tracks added so far stay.
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        i < types.length ? AudioItem.Source.valueOf(types[i]) : AudioItem.Source.ASSET));
            }
            // A cancelled build stays RUNNING, so RESOURCES marks only an expansion that added
            // every track.
            if (!cancelled && source == PlaylistSource.RUNNING) {
                source = PlaylistSource.RESOURCES;
            }
            return this;
        }

        /**
         * A playlist without its own id takes its key as id, so every playlist built from the
         * same key is the same list.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.key = key;
            // For example, a builder with key "x" and no id yields id "x", so sameAs matches it to
            // any other playlist built from key "x".
            playlist.id = id != null ? id : key;
            playlist.name = name;
            playlist.source = source;
            playlist.folder = folder;
            playlist.expandMode = expand;
            playlist.playlistMode = mode;
            playlist.repeatMode = repeat;
            playlist.activityClass = activityClass;
            // Copied, so later addTracks calls on the builder do not change a playlist already
            // built.
            playlist.items = new ArrayList<>(items);
            playlist.currentIndex = currentIndex;
            playlist.position = position;
            if (mode == PlaylistMode.SHUFFLE) {
                // Each SHUFFLE build draws a fresh order, so two builds of the same tracks usually
                // play in different orders.
                playlist.shuffle();
            }
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON, with the time it was written.
     */
    public static class Storage {
        public enum State {
            LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by the read loop and the checks
         * in load.
         */
        volatile State state;
        long timestamp;
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's file of that name; a missing file throws FileNotFoundException. A file
         * that is not a playlist, or names an unknown mode, leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // Stops reading at the next buffer once cancelled; the bytes read so far are then
                // thrown away.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Returns with the state still CANCELLED and the earlier playlist unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                // timestamp, playlistMode, repeatMode, items, and each item's url and source are
                // required; a missing one throws JSONException and sets FAILED.
                timestamp = json.getLong("timestamp");
                // optString with a null fallback gives null for a field that write left out
                // because it was null.
                p.key = json.optString("key", null);
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                if (json.has("source")) {
                    p.source = PlaylistBuilder.PlaylistSource.valueOf(json.getString("source"));
                }
                if (json.has("expandMode")) {
                    p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                }
                p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.activityClass = json.optString("activityClass", null);
                // A missing currentIndex means no current track, and a missing position means 0.
                p.currentIndex = json.optInt("currentIndex", -1);
                p.position = json.optInt("position", 0);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("url"), o.optString("title", ""),
                            o.optString("description", ""),
                            AudioItem.Source.valueOf(o.getString("source")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                // The saved order is taken as written, with no check against the item count;
                // order() redraws it when the sizes differ.
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                // Kept even if a cancel arrived during parsing, but the state then stays CANCELLED
                // rather than DONE.
                playlist = p;
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        void write(DataOutputStream out) throws IOException {
            // Needs a playlist, from Storage(Playlist) or an earlier load; the field is read once
            // into p.
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                // The write time is stored both in the JSON and in the field, so the caller can
                // read it after writing.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // org.json's put with a null value removes the key, so null fields are absent from
                // the file.
                json.put("key", p.key);
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("folder", p.folder);
                json.put("source", p.source != null ? p.source.name() : null);
                json.put("expandMode", p.expandMode != null ? p.expandMode.name() : null);
                json.put("playlistMode", p.playlistMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("activityClass", p.activityClass);
                json.put("currentIndex", p.currentIndex);
                json.put("position", p.position);
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("url", item.url);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("source", item.source.name());
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    items.put(o);
                }
                json.put("items", items);
                if (p.shuffleOrder != null) {
                    // Written only once a shuffle has happened, so a sequential list that was
                    // never shuffled has no shuffleOrder key.
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                // Writes only the JSON bytes, with no length or header, which matches load reading
                // the whole file as one JSON text.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
