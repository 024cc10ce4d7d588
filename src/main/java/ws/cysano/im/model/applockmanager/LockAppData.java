/*
 * Holds one app's lock settings (package, label, password, lock type, delay, status, level,
 * notification mode and record id) as a plain bean that can be passed both by Java serialization
 * and by an Android Parcel. writeToParcel and CREATOR handle the same nine fields in the same
 * fixed order, so a field added to or moved in one must be matched in the other.
 */
package ws.cysano.im.model.applockmanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * app lock data
 */
public class LockAppData implements Serializable, Parcelable {
    // program lable
    public String label;

    // app lock status
    public int status;

    // app packageName
    public String packageName;

    // app lock password
    public String password;

    // app heavy degree
    public int level;

    // app lock delay
    public int lockDelay;

    // app lock type
    public int lockType;

    public int notifyMode;

    // lock record id
    public int lockId;

    public String getLabel() {
        return label;
    }

    public int getNotifyMode() {
        return notifyMode;
    }

    public String getPassword() {
        return password;
    }

    public int getLockDelay() {
        return lockDelay;
    }

    public int getStatus() {
        return status;
    }

    public int getLevel() {
        return level;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getLockType() {
        return lockType;
    }

    public void setLabel(String s) {
        label = s;
    }

    public void setNotifyMode(int i) {
        notifyMode = i;
    }

    public void setLockId(int i) {
        lockId = i;
    }

    public void setPassword(String s) {
        password = s;
    }

    public void setLockDelay(int i) {
        lockDelay = i;
    }

    public void setStatus(int i) {
        status = i;
    }

    public void setLevel(int i) {
        level = i;
    }

    public void setPackageName(String s) {
        packageName = s;
    }

    public void setLockType(int i) {
        lockType = i;
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them: lockId, three strings,
     * then five ints. Reading out of step would shift values into the wrong fields.
     */
    public static final Parcelable.Creator<LockAppData> CREATOR = new Parcelable.Creator<LockAppData>() {
        @Override
        public LockAppData createFromParcel(Parcel p) {
            // Starts from the no-argument constructor, so each field is then overwritten from the
            // parcel.
            LockAppData lockAppData = new LockAppData();
            lockAppData.lockId = p.readInt();
            lockAppData.packageName = p.readString();
            lockAppData.label = p.readString();
            lockAppData.password = p.readString();
            lockAppData.lockType = p.readInt();
            lockAppData.lockDelay = p.readInt();
            lockAppData.status = p.readInt();
            lockAppData.level = p.readInt();
            lockAppData.notifyMode = p.readInt();
            return lockAppData;
        }

        @Override
        public LockAppData[] newArray(int size) {
            return new LockAppData[size];
        }
    };

    /**
     * Needed by CREATOR and by callers that fill fields through the setters; until then strings
     * are null and ints are zero.
     */
    public LockAppData() {
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only ints and strings, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.lockId);
        dest.writeString(this.packageName);
        dest.writeString(this.label);
        // Parcel.writeString accepts null, so an unset label or password comes back as null.
        dest.writeString(this.password);
        dest.writeInt(this.lockType);
        dest.writeInt(this.lockDelay);
        dest.writeInt(this.status);
        dest.writeInt(this.level);
        dest.writeInt(this.notifyMode);
    }
}
