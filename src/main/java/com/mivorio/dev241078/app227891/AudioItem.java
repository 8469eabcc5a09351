package com.mivorio.dev241078.app227891;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist.
 *
 * The station track-type arrays name each entry's kind with one of these strings:
 * "stream" (a live stream URL), "asset" (a file in the app's assets, opened as folder + "/" + uri),
 * "file" (a remote audio file that may be downloaded to the cache) and "playlist" (a remote M3U or
 * PLS playlist; it makes the list expandable and PlaylistExpander turns it into its streams).
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        STREAM,
        ASSET,
        FILE,
        PLAYLIST;

        /** Reads a track-type string; a missing or unknown one is taken as a stream. */
        public static TrackType fromString(String type) {
            for (TrackType trackType : values())
                if (trackType.name().equalsIgnoreCase(type))
                    return trackType;
            return STREAM;
        }

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType source = TrackType.STREAM;

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = TrackType.valueOf(in.readString());
    }

    /** A placeholder item that matches no item of a playlist. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.STREAM);
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** True for items fetched over HTTP: streams and remote files. */
    public boolean isDownloadable() {
        return !isAsset() && isWebLink(uri);
    }

    /** True when the uri is a web link that can be shared with the track's title. */
    public boolean isStream() {
        return isWebLink(uri);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && Objects.equals(uri, other.uri) && Objects.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean isWebLink(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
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
