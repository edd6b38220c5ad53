/*
 * Holds one track's tags, URI and source type, and travels between screen and service as a
 * Parcelable. The type decides how the player opens the track: an asset by its path inside the
 * playlist's folder, any other type by its URI. isSameTrack compares only trimmed URIs, ignoring
 * case, while equals also requires an equal title and type.
 */
package com.velneto.lounesmatoub;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
    public String title;
    public String album;
    public String artist;
    public String genre;
    public String uri;
    public String description;
    public Type type = Type.ASSET;

    public enum Type {
        ASSET, FILE, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Maps a value of the track-types array; anything unknown is an asset. */
        static Type fromString(String s) {
            if ("file".equals(s)) {
                return FILE;
            }
            if ("remote".equals(s)) {
                return REMOTE;
            }
            if ("stream".equals(s)) {
                return LIVE_STREAM;
            }
            return ASSET;
        }
    }

    /**
     * True for both network types, so streaming checks include live streams.
     */
    boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only REMOTE: a LIVE_STREAM is remote yet not downloadable.
     */
    boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** Path of a bundled track among the assets: under the playlist's folder when it has one. */
    String assetPath(String folder) {
        // E.g. folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives uri
        // unchanged.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null item never matches; a null URI normalizes to "", so two items with null URIs
        // count as the same track.
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // hashCode hashes these same three fields, so equal items hash alike.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(genre);
        out.writeString(uri);
        out.writeString(description);
        // The type goes by name; createFromParcel must read the fields in this same order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.genre = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            // valueOf throws on anything that is not a constant's name.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
