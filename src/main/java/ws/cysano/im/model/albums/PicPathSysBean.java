package ws.cysano.im.model.albums;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A picked system photo or video: its path, id and content uri. The uris travel beside the serialized fields.
 */
public class PicPathSysBean implements Serializable, Parcelable {
    public int degree;
    public int duration;
    public int id;
    public String name;
    public String path;
    public transient Uri photoInfo;
    public long size;
    public transient Uri uri;

    public PicPathSysBean() {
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
        dest.writeParcelable(photoInfo, flags);
    }

    public static final Parcelable.Creator<PicPathSysBean> CREATOR = new Parcelable.Creator<PicPathSysBean>() {
        @Override
        public PicPathSysBean createFromParcel(Parcel source) {
            PicPathSysBean data = (PicPathSysBean) source.readSerializable();
            data.uri = source.readParcelable(Uri.class.getClassLoader());
            data.photoInfo = source.readParcelable(Uri.class.getClassLoader());
            return data;
        }

        @Override
        public PicPathSysBean[] newArray(int size) {
            return new PicPathSysBean[size];
        }
    };
}
