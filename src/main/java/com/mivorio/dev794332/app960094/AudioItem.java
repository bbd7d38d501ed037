package com.mivorio.dev794332.app960094;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a file name inside the playlist's asset folder for an asset,
 * and a URL for every other type. Items travel in Bundles and Intents, so they are Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named in the track-types arrays by one word each: asset, file, stream,
     * podcast. A file is a remote audio file, a stream a live stream and a podcast an RSS feed
     * that the playlist expander replaces by its episodes.
     */
    public enum Type {
        ASSET,
        FILE,
        STREAM,
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        // "asset" gives ASSET; a word that names no type throws IllegalArgumentException
        public static Type fromWord(String word) {
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        public String toWord() {
            return name().toLowerCase(Locale.US);
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * An item that is no track: its uri is empty, so it is the same track as no real item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * Two missing items count as the same, a missing one and a present one do not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.isSameTrack(b);
    }

    /**
     * Same uri, type and title. A track found again under a new title is matched by its uri
     * instead (Playlist.indexOfUri).
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    // Every type but an asset is played from a URL
    public boolean isRemote() {
        return type != Type.ASSET;
    }

    // Only a remote file can be downloaded into the cache; a live stream has no end
    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
