/*
 * Holds one playlist track's url, title, description and source, plus an optional album, artist
 * and year. It travels in intents and bundles as a Parcelable. same compares only normalized urls,
 * which is how the player matches the playing track to a playlist entry. equals compares every
 * field.
 */
package com.music.ShirleySetiaSongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its source tells an asset of the app, a remote file and a live stream
 * apart; the track type arrays name these sources.
 */
public class AudioItem implements Parcelable {
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Every call to none() returns this one object, so callers can test for it with ==.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String url;
    public String description;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The one item that stands for no track; it matches no playlist item.
     */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Remote files and live streams are played from their url.
     */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    /**
     * A remote item reached over HTTP can be fetched into the cache.
     */
    public boolean isDownloadable() {
        return isRemote() && url != null &&
                (url.regionMatches(true, 0, "http://", 0, 7) ||
                        url.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * Trims the url and drops trailing slashes, so "http://a/b/ " and "http://a/b" compare equal.
     */
    public static String normalizeUrl(String url) {
        String s = url.trim();
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '/') {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * The same track: the same object, or two items whose normalized urls match ignoring case.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        // This identity check also makes two nulls the same.
        if (a == b) {
            return true;
        }
        // Items with a null url are never the same as another object.
        return a != null && b != null && a.url != null && b.url != null &&
                normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // equals is stricter than same: urls must match exactly, including case and trailing
        // slashes, and every other field must match too.
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(description, other.description) && source == other.source;
    }

    @Override
    public int hashCode() {
        // Only the url is hashed. Equal items have equal urls, so they always hash alike.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel: url, title, description, source name,
        // album, artist, year.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // The source travels by name, so reordering the Source constants does not change what a
        // parcel holds.
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads take url, title, description
            // and source in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
