package com.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file to download: its address, the file name to save it under, whether it is a video, and
 * the post page it came from. Passed to DIS in extra "listSources".
 */
public class DownloadItem implements Parcelable {
    public String url;
    public String fileName;
    public boolean isVideo;
    public String pageUrl;

    public DownloadItem(String url, String fileName, boolean isVideo, String pageUrl) {
        this.url = url;
        this.fileName = fileName;
        this.isVideo = isVideo;
        this.pageUrl = pageUrl;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; both must change together.
     */
    protected DownloadItem(Parcel in) {
        url = in.readString();
        fileName = in.readString();
        // The boolean travels as one byte: 1 for a video, 0 otherwise.
        isVideo = in.readByte() != 0;
        pageUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(fileName);
        dest.writeByte((byte) (isVideo ? 1 : 0));
        dest.writeString(pageUrl);
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Required by Parcelable so the list in "listSources" can be rebuilt on the DIS side.
     */
    public static final Creator<DownloadItem> CREATOR = new Creator<DownloadItem>() {
        @Override
        public DownloadItem createFromParcel(Parcel in) {
            return new DownloadItem(in);
        }

        @Override
        public DownloadItem[] newArray(int size) {
            return new DownloadItem[size];
        }
    };
}
