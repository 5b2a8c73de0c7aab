/*
 * Holds an episode's uri and the feed's text about it. It sorts the uri by its prefix, which
 * decides how the player opens it, and it moves between components as a Parcelable. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so a new field must
 * be added to both in the same place.
 */
package com.ixlerel.dev5820.app63058;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode: where its audio is and what the feed says of it.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    public String feed;
    public String album;
    /**
     * As the feed gives it; DateParser reads it when it is shown.
     */
    public String publicationDate;
    /**
     * In seconds; 0 when the feed gives none.
     */
    public int duration;

    public AudioItem() {
    }

    protected AudioItem(final Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        feed = in.readString();
        album = in.readString();
        publicationDate = in.readString();
        duration = in.readInt();
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return uri != null && uri.startsWith("file:///android_asset/");
    }

    public boolean isLocalFile() {
        // Assets are ruled out first because their uris also start with file:. A bare path such as
        // /sdcard/a.mp3 counts as a local file too.
        return uri != null && !isAsset() && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    /**
     * Playlists of a live stream (m3u, pls) rather than an episode's audio file.
     */
    public boolean isLiveStream() {
        if (!isRemote()) {
            return false;
        }
        // Tests the path only, so a query string does not hide the extension; for example
        // .../live.m3u?token=x counts as a stream.
        final String path = Uri.parse(uri).getPath();
        return path != null && (path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls"));
    }

    public boolean isSameItem(final AudioItem other) {
        // Two items whose uris are both null are not the same item.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(feed);
        dest.writeString(album);
        dest.writeString(publicationDate);
        dest.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
