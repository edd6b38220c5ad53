/*
 * Holds AudioItems in order, with a current index and shuffle and repeat modes; next and previous
 * walk a play order (item order, or shuffleOrder in SHUFFLE mode) and move currentIndex. Builder
 * creates a playlist from parallel resource arrays, and Expander rebuilds one from those arrays in
 * a loop that can be cancelled. Persister writes a playlist to a binary file and reads it back.
 * The package constructor then copies a loaded Persister's playlist, so it must run only after
 * that Persister's load has completed.
 */
package com.velneto.lounesmatoub;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of tracks with the current track, play order and modes. */
public class Playlist {
    /**
     * Builder and Expander set this to the last path segment of the id.
     */
    public String name;
    /**
     * Builder and Expander set this to the path; isSameAs compares it.
     */
    public String id;
    public String title;
    public String ownerClassName;
    /**
     * Set to the same path as id.
     */
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of item indexes used when shuffling, or null. */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public Builder.Source source;
    /**
     * Saved and restored by Persister; nothing in this class changes it otherwise.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public String details;
    public String settings;
    public String metadata;
    public String extras;
    /**
     * -1 means no current item. setCurrentIndex does not check the range, so each reader of it
     * checks validity itself.
     */
    private int currentIndex = -1;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL: the user skips; AUTOMATIC: the player moves on after a track completes. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Private: instances come from Builder, Expander, Persister or the copying constructor.
     */
    private Playlist() {
    }

    /** The playlist that {@code persister} has loaded. */
    Playlist(Persister persister, Context context) {
        // Null until load has read a file, in which case the next line throws. The fields are
        // copied by reference, so items and shuffleOrder are the same lists the persister holds.
        Playlist p = persister.playlist;
        name = p.name;
        id = p.id;
        title = p.title;
        ownerClassName = p.ownerClassName;
        folder = p.folder;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        loadMode = p.loadMode;
        source = p.source;
        playerState = p.playerState;
        details = p.details;
        settings = p.settings;
        metadata = p.metadata;
        extras = p.extras;
        currentIndex = p.currentIndex;
    }

    static boolean isExpandable(Context context) {
        // Read from a boolean resource, so the value can differ by device configuration.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An out-of-range index makes getCurrentItem return null, and next then starts from the
        // first entry in play order.
        currentIndex = index;
    }

    boolean isCurrent(int index) {
        // -1 is never current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Same playlist, though perhaps loaded or expanded again: equal non-null ids. */
    boolean isSameAs(Playlist other) {
        // Two playlists with null ids are never the same, not even an object compared with itself.
        return other != null && id != null && ObjectUtils.equal(id, other.id);
    }

    /** A new random play order that starts with the current item. */
    void shuffle() {
        // Example: with 4 items and currentIndex 2, the list [0,1,3] is shuffled, say to [3,0,1],
        // and 2 is put in front: [2,3,0,1]. With no valid current index, all indexes are shuffled
        // and none is put in front.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /** In SHUFFLE mode, a list without an order for its items (as loaded or expanded) gets one first. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A size mismatch is taken as a sign the items changed; an order of the same size that
            // has gone stale is kept.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // SEQUENTIAL: a fresh list 0..size-1 on each call, so changing it affects nothing.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Moves to the next item in play order and returns it, or returns -1 when nothing follows. */
    int next(AdvanceMode mode) {
        // Repeat of one track applies only to automatic advance; a manual skip moves on. Here
        // currentIndex does not change.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when the current item is not in the order, so pos is 0 and play starts
        // at the first entry. Example: with order [2,0,3,1] and current 3, the result is 1. With
        // current 1, pos is 4: ALL_TRACKS wraps to 2, otherwise -1 is returned and currentIndex
        // stays.
        int pos = order.indexOf(currentIndex) + 1;
        if (pos >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return -1;
            }
            pos = 0;
        }
        // Stores the new index and returns it in one step.
        return currentIndex = order.get(pos);
    }

    /** Moves one back in play order and returns it, or returns -1 when nothing precedes. */
    int previous() {
        List<Integer> order = playOrder();
        // When the current item is not in the order, pos is -2 and is handled like running off the
        // front. Example: with order [0,1,2] and current 0, ALL_TRACKS wraps to 2, otherwise -1.
        int pos = order.indexOf(currentIndex) - 1;
        if (pos < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return -1;
            }
            pos = order.size() - 1;
        }
        return currentIndex = order.get(pos);
    }

    /** Track {@code i} of the resource arrays; a missing title is null, a missing description "". */
    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // The other arrays run parallel to files; only files needs an entry for every track.
        AudioItem item = new AudioItem();
        item.uri = files[i];
        item.title = at(titles, i);
        String description = at(descriptions, i);
        item.description = description == null ? "" : description;
        // Receives null when the types array is missing or shorter than files.
        item.type = AudioItem.Type.fromString(at(types, i));
        return item;
    }

    private static String at(String[] values, int i) {
        // A null or short array gives null rather than throwing.
        return values != null && i < values.length ? values[i] : null;
    }

    private static String lastSegment(String path) {
        // Example: "music/rock/list" gives "list". A path without '/' comes back whole, because
        // lastIndexOf returns -1 and the substring starts at 0. A trailing slash gives "".
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public static class Builder {
        public String path;
        public Source source;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public enum Source { RESOURCES }

        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier tracks; the length of files sets the count.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
        }

        public Playlist build() {
            // title is left unset and currentIndex stays -1.
            Playlist p = new Playlist();
            p.id = path;
            p.folder = path;
            p.name = lastSegment(path);
            p.source = source;
            p.ownerClassName = ownerClassName;
            // Copied, so a later setTracks does not change a playlist already built.
            p.items = new ArrayList<>(items);
            // A null builder field keeps the Playlist default: AUTOMATIC loading, OFF repeat,
            // SEQUENTIAL order.
            if (loadMode != null) {
                p.loadMode = loadMode;
            }
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                p.shuffleMode = shuffleMode;
            }
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so every index is shuffled.
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Saves a playlist to, or loads one from, the app's files. The format is binary
     * (DataOutputStream), starting with {@link #VERSION}.
     */
    public static class Persister {
        /**
         * Written first; read refuses any other value.
         */
        private static final int VERSION = 1;
        /**
         * volatile, so a write from one thread is seen by the thread running load or read.
         */
        public volatile State state = State.PENDING;
        public long savedAt;
        private Playlist playlist;

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** For {@link #load}. */
        public Persister() {
        }

        /** For {@link #write}. */
        public Persister(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            // The layout is: version, savedAt, nine nullable strings, five enum names,
            // currentIndex, item count, then six strings and a type name per item, then the
            // shuffle order's length and its indexes. read must follow exactly this order.
            savedAt = System.currentTimeMillis();
            out.writeInt(VERSION);
            out.writeLong(savedAt);
            for (String s : new String[] {p.name, p.id, p.title, p.ownerClassName, p.folder,
                    p.details, p.settings, p.metadata, p.extras}) {
                writeString(out, s);
            }
            writeString(out, nameOf(p.shuffleMode));
            writeString(out, nameOf(p.repeatMode));
            writeString(out, nameOf(p.loadMode));
            writeString(out, nameOf(p.source));
            writeString(out, nameOf(p.playerState));
            // Stored as is, -1 included.
            out.writeInt(p.currentIndex);
            out.writeInt(p.items.size());
            for (AudioItem item : p.items) {
                for (String s : new String[] {item.title, item.album, item.artist, item.genre, item.uri,
                        item.description}) {
                    writeString(out, s);
                }
                writeString(out, nameOf(item.type));
            }
            // -1 marks a null order, so it stays distinct from an empty one (0).
            out.writeInt(p.shuffleOrder == null ? -1 : p.shuffleOrder.size());
            if (p.shuffleOrder != null) {
                for (int index : p.shuffleOrder) {
                    out.writeInt(index);
                }
            }
        }

        /**
         * Reads {@code path} from the app's files. A missing file throws FileNotFoundException, an
         * unreadable one another IOException (state FAILED). A cancel stops it with state CANCELLED.
         */
        public void load(Context context, String path) throws IOException {
            // A persister cancelled before loading reads nothing and keeps state CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // openFileInput opens a file in the app's private files directory, so path is a file
            // name there. A file cut short fails with EOFException, an IOException.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(path)))) {
                read(in);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Corrupt playlist file " + path, e);
            }
            // Only RUNNING becomes DONE; a cancel during read leaves the state CANCELLED.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        private void read(DataInputStream in) throws IOException {
            int version = in.readInt();
            if (version != VERSION) {
                throw new IOException("Unknown playlist file version " + version);
            }
            long time = in.readLong();
            Playlist p = new Playlist();
            p.name = readString(in);
            p.id = readString(in);
            p.title = readString(in);
            p.ownerClassName = readString(in);
            p.folder = readString(in);
            p.details = readString(in);
            p.settings = readString(in);
            p.metadata = readString(in);
            p.extras = readString(in);
            p.shuffleMode = valueOf(ShuffleMode.class, readString(in));
            p.repeatMode = valueOf(RepeatMode.class, readString(in));
            p.loadMode = valueOf(LoadMode.class, readString(in));
            p.source = valueOf(Builder.Source.class, readString(in));
            p.playerState = valueOf(AudioService.State.class, readString(in));
            p.currentIndex = in.readInt();
            for (int i = in.readInt(); i > 0; i--) {
                // Checked once per item. Returning here skips the assignments at the end, so
                // playlist and savedAt keep their earlier values.
                if (isCancelled()) {
                    return;
                }
                AudioItem item = new AudioItem();
                item.title = readString(in);
                item.album = readString(in);
                item.artist = readString(in);
                item.genre = readString(in);
                item.uri = readString(in);
                item.description = readString(in);
                item.type = valueOf(AudioItem.Type.class, readString(in));
                p.items.add(item);
            }
            int count = in.readInt();
            // A count of -1 leaves shuffleOrder null.
            if (count >= 0) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    p.shuffleOrder.add(in.readInt());
                }
            }
            // Assigned only after everything is read, so a failed or cancelled read changes
            // neither field.
            savedAt = time;
            playlist = p;
        }

        private static String nameOf(Enum<?> value) {
            return value == null ? null : value.name();
        }

        private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
            // Throws IllegalArgumentException for a name the enum lacks; load turns it into an
            // IOException.
            return name == null ? null : Enum.valueOf(type, name);
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // Each string is prefixed by a presence flag, because writeUTF cannot store null.
            // writeUTF throws UTFDataFormatException when the encoded form exceeds 65535 bytes.
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /** Builds a playlist again from the resource arrays, keeping the original's id and title. */
    public static class Expander {
        public String details;
        public String settings;
        public String metadata;
        public String extras;
        public volatile State state = State.PENDING;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public Expander(String id, String title) {
            // The id also supplies folder and name in toPlaylist.
            this.id = id;
            this.title = title;
        }

        /** Builds the items (as Builder.setTracks does); stops early when cancelled. */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // An expansion cancelled before it starts adds no items.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; i < files.length; i++) {
                // Checked before each item. Items already added stay, but toPlaylist returns null
                // once the state is CANCELLED.
                if (isCancelled()) {
                    return this;
                }
                items.add(track(files, titles, descriptions, types, i));
            }
            finish();
            return this;
        }

        /** The expanded playlist, or null when cancelled. */
        public Playlist toPlaylist() {
            if (isCancelled()) {
                return null;
            }
            // currentIndex stays -1, shuffleOrder stays null and the modes keep their defaults.
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.folder = id;
            p.name = lastSegment(id);
            p.source = Builder.Source.RESOURCES;
            p.items = new ArrayList<>(items);
            p.details = details;
            p.settings = settings;
            p.metadata = metadata;
            p.extras = extras;
            return p;
        }

        /**
         * synchronized with cancel, so DONE and CANCELLED are never both applied: after finish,
         * cancel does nothing, and after cancel, finish leaves CANCELLED.
         */
        private synchronized void finish() {
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /** Stops an expansion that has not finished. */
        public synchronized void cancel() {
            // PENDING and RUNNING become CANCELLED; a PENDING expansion then returns from expand
            // at once.
            if (state != State.DONE) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
