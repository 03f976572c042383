/*
 * Carries one photo's URI, file path and size. It passes the URI and the size through a Parcel as
 * a string and a long.
 */
package com.quadato.datamigration.backup.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class PhotoInfo implements Parcelable {
    Uri uri = null;
    String path = null;
    long size = 0;

    public static final Creator<PhotoInfo> CREATOR = new Creator<PhotoInfo>() {

        // path is not in the Parcel, so it is null on the receiving side.
        public PhotoInfo createFromParcel(Parcel in) {
            PhotoInfo photoInfo = new PhotoInfo();
            photoInfo.setUri(Uri.parse(in.readString()));
            photoInfo.setSize(in.readLong());
            return photoInfo;
        }

        public PhotoInfo[] newArray(int size) {
            return new PhotoInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // uri must be set before parceling, because createFromParcel rebuilds it with Uri.parse
        // from this string.
        dest.writeString(uri.toString());
        dest.writeLong(size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public Uri getUri() {
        return uri;
    }

    public void setPath(String path) {
        this.path = path;
    }
    public void setSize(long size) {
        this.size = size;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "PhotoInfo [uri=" + uri
                + "][path + " + path + " ]";
    }
}
