package ws.cysano.im.model.albums;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One photo or video of an album, as the album tables and screens hold it. It travels between
 * screens whole, so the Parcelable form carries the Serializable one.
 */
public class AlbumData implements Serializable, Parcelable {
    public int albumId;
    public int albumType;
    public int authorId;
    public int authorityId;
    public int contentType;
    public String decryptedPath;
    public int deleteState;
    public int deleteTimeFlag;
    public String durationText;
    public int entryCode;
    public String extension;
    public String extraData;
    public int field1;
    public int field2;
    public String field3;
    public String field4;
    public String filePath;
    public int flag;
    public int forbidForward;
    public int hiddenState;
    public int id;
    public String imageUrl;
    public int isSelf;
    public int isVisible;
    public int location;
    public int lockLevel;
    public String mediaPath;
    public int messageType;
    public int mode;
    public long msgId;
    public int ownerId;
    public String photoPath;
    public String receiveTime;
    public int saveStatus;
    public int sendOtherFlag;
    public long size;
    public int sourceType;
    public int state;
    public int status;
    public int subType;
    public int syncFlag;
    public String thumbPath;
    public int videoFlag;
    public String videoFormat;
    public String videoTime;
    public String videoUrl;

    public AlbumData() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Parcelable.Creator<AlbumData> CREATOR = new Parcelable.Creator<AlbumData>() {
        @Override
        public AlbumData createFromParcel(Parcel source) {
            return (AlbumData) source.readSerializable();
        }

        @Override
        public AlbumData[] newArray(int size) {
            return new AlbumData[size];
        }
    };
}
