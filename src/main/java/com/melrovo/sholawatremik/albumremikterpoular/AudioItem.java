package com.melrovo.sholawatremik.albumremikterpoular;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an entry of the four resource arrays (file, title, description, track
 * type). The uri is an asset path relative to the playlist's folder, or an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in lower case in the AudioNNN_track_types arrays.
     */
    public enum TrackType {
        /** A file in the APK's assets, under the playlist's folder. */
        ASSET,
        /** A file on a server; it can be downloaded and cached. */
        REMOTE,
        /** A live stream (Shoutcast); its info is the server's 7.html status line. */
        LIVE,
        /** A playlist (m3u or pls) whose tracks are put in its place when the playlist expands. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static TrackType fromString(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no uri: it stands in for "no current track" and is the same as no real item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** True when the uri is a network address worth adding to shared text. */
    public boolean hasShareableUri() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    /** The same object, or an item for the same uri (a reloaded list holds new objects). */
    public boolean isSameAs(AudioItem other) {
        return other != null && (this == other || (uri != null && uri.equals(other.uri)));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
