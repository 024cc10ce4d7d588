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

    /**
     * The static assign helpers let CREATOR fill a fresh instance. Each one has the same effect as
     * the matching instance setter.
     */
    public static void assignLockId(LockAppData lockappdata, int lockId) {
        lockappdata.lockId = lockId;
    }

    public static void assignPackageName(LockAppData lockappdata, String packageName) {
        lockappdata.packageName = packageName;
    }

    public static void assignLabel(LockAppData lockappdata, String label) {
        lockappdata.label = label;
    }

    public static void assignPassword(LockAppData lockappdata, String password) {
        lockappdata.password = password;
    }

    public static void assignLockType(LockAppData lockappdata, int lockType) {
        lockappdata.lockType = lockType;
    }

    public static void assignLockDelay(LockAppData lockappdata, int lockDelay) {
        lockappdata.lockDelay = lockDelay;
    }

    public static void assignStatus(LockAppData lockappdata, int status) {
        lockappdata.status = status;
    }

    public static void assignLevel(LockAppData lockappdata, int level) {
        lockappdata.level = level;
    }

    public static void assignNotifyMode(LockAppData lockappdata, int notifyMode) {
        lockappdata.notifyMode = notifyMode;
    }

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
     * Reads the fields in exactly the order writeToParcel writes them: lockId, packageName, label,
     * password, lockType, lockDelay, status, level, notifyMode. Reordering either side shifts
     * every later value into the wrong field.
     */
    public static final Parcelable.Creator<LockAppData> CREATOR = new Parcelable.Creator<LockAppData>() {
        @Override
        public LockAppData createFromParcel(Parcel p) {
            LockAppData lockAppData = new LockAppData();
            LockAppData.assignLockId(lockAppData, p.readInt());
            LockAppData.assignPackageName(lockAppData, p.readString());
            LockAppData.assignLabel(lockAppData, p.readString());
            LockAppData.assignPassword(lockAppData, p.readString());
            LockAppData.assignLockType(lockAppData, p.readInt());
            LockAppData.assignLockDelay(lockAppData, p.readInt());
            LockAppData.assignStatus(lockAppData, p.readInt());
            LockAppData.assignLevel(lockAppData, p.readInt());
            LockAppData.assignNotifyMode(lockAppData, p.readInt());
            return lockAppData;
        }

        @Override
        public LockAppData[] newArray(int size) {
            return new LockAppData[size];
        }
    };

    /**
     * CREATOR needs this no-argument constructor. Strings start as null and ints as 0 until
     * assigned.
     */
    public LockAppData() {
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with CREATOR.createFromParcel. Adding a field means
        // appending it to both at the same position.
        dest.writeInt(this.lockId);
        dest.writeString(this.packageName);
        dest.writeString(this.label);
        dest.writeString(this.password);
        dest.writeInt(this.lockType);
        dest.writeInt(this.lockDelay);
        dest.writeInt(this.status);
        dest.writeInt(this.level);
        dest.writeInt(this.notifyMode);
    }
}
