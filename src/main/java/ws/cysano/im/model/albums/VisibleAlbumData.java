package ws.cysano.im.model.albums;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A photo or video of the system gallery as the import and album screens list it. uri travels beside the serialized fields.
 */
public class VisibleAlbumData implements Serializable, Parcelable {
    public String bucket;
    public String bucketName;
    public long dateModified;
    public int duration;
    public int id;
    public int imageId;
    public String imagePath;
    public int importState;
    public int imported;
    public String path;
    public long size;
    public int status;
    public String title;
    public transient Uri uri;

    public VisibleAlbumData() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
        dest.writeParcelable(uri, flags);
    }

    public static final Parcelable.Creator<VisibleAlbumData> CREATOR = new Parcelable.Creator<VisibleAlbumData>() {
        @Override
        public VisibleAlbumData createFromParcel(Parcel source) {
            VisibleAlbumData data = (VisibleAlbumData) source.readSerializable();
            data.uri = source.readParcelable(Uri.class.getClassLoader());
            return data;
        }

        @Override
        public VisibleAlbumData[] newArray(int size) {
            return new VisibleAlbumData[size];
        }
    };
}
