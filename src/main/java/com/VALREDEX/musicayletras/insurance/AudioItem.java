/*
 * A Parcelable value for one playlist track. Its stream type decides how the rest of the app
 * treats it: isAsset, hasUri and isCacheable each test the type. isSameAs counts two items as one
 * track only when both type and uri match. Parcels write and read the seven fields in one fixed
 * order.
 */
package com.VALREDEX.musicayletras.insurance;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its uri (an asset path inside the playlist's folder, or a
 * remote URL) and the kind of stream it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track a playlist holds; a track-types array names them in lower case.
     */
    public enum StreamType {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Every empty() call returns this same instance, not a new one.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.REMOTE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public StreamType stream;

    public AudioItem(String title, String description, String uri, StreamType stream) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.stream = stream;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when the uri means something outside the app (a remote address worth sharing).
     */
    public boolean hasUri() {
        return (uri != null) && (uri.length() > 0) && (stream != StreamType.ASSET);
    }

    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    /**
     * Only a remote file can be downloaded to the cache; assets are local and live streams endless.
     */
    public boolean isCacheable() {
        return stream == StreamType.REMOTE;
    }

    /**
     * A null uri never matches, not even another null uri.
     */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && (stream == other.stream) && (uri != null) && uri.equals(other.uri);
    }

    /**
     * Null on either side gives false: a null first here, a null second inside isSameAs.
     */
    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        return (first != null) && first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match createFromParcel field for field, and the stream goes by its enum
     * name, so stream must not be null when writing.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(stream.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The constructor takes only title, description, uri and stream, so the other fields
            // are set afterwards, still reading in the written order.
            AudioItem item = new AudioItem(title, null, null, null);
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.description = in.readString();
            item.uri = in.readString();
            // valueOf turns the stored name back into its constant; a name not in StreamType
            // throws IllegalArgumentException.
            item.stream = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
