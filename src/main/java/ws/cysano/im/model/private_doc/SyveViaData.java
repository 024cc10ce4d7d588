package ws.cysano.im.model.private_doc;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Carried both as Serializable and as Parcelable. The parcel form leaves out fileUri and extra, so
 * both are null after a round trip through a Parcel. The serialized form leaves out fileUri, so it
 * is null after Java deserialization.
 */
public class SyveViaData implements Serializable, Parcelable {

    public int type; // document type
    public long docId;
    public String title; // document title
    public String path; // document path
    public transient Uri fileUri;
    public String mimeType; // document file mime type
    public String description; // description
    public long fileSize; // file size
    public int flags;
    public String ownerName;
    public String ownerId;
    public int status;
    public String remark;
    public String checksum; // file checksum
    public String extra; // not written to the parcel
    public long createTime;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in createFromParcel exactly. Adding, removing or
        // moving a field on one side shifts every later value.
        dest.writeInt(type);
        dest.writeLong(docId);
        dest.writeString(title);
        dest.writeString(path);
        dest.writeString(mimeType);
        dest.writeString(description);
        dest.writeLong(fileSize);
        // Uses this.flags because the parameter flags hides the field.
        dest.writeInt(this.flags);
        dest.writeString(ownerName);
        dest.writeString(ownerId);
        dest.writeInt(status);
        dest.writeString(remark);
        dest.writeString(checksum);
        dest.writeLong(createTime);
    }

    public static final Parcelable.Creator<SyveViaData> CREATOR = new Parcelable.Creator<SyveViaData>() {
        @Override
        public SyveViaData createFromParcel(Parcel parcel) {
            // fileUri and extra are not read here and stay null.
            SyveViaData data = new SyveViaData();
            data.type = parcel.readInt();
            data.docId = parcel.readLong();
            data.title = parcel.readString();
            data.path = parcel.readString();
            data.mimeType = parcel.readString();
            data.description = parcel.readString();
            data.fileSize = parcel.readLong();
            data.flags = parcel.readInt();
            data.ownerName = parcel.readString();
            data.ownerId = parcel.readString();
            data.status = parcel.readInt();
            data.remark = parcel.readString();
            data.checksum = parcel.readString();
            data.createTime = parcel.readLong();
            return data;
        }

        @Override
        public SyveViaData[] newArray(int length) {
            return new SyveViaData[length];
        }
    };

}
