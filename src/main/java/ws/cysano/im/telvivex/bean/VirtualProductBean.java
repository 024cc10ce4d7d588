/*
 * Carries a virtual product for display and passes it between components as a Parcelable ordered
 * by expiration. writeToParcel writes the scalar fields and then five int arrays, each preceded by
 * a length that is 0 when the array is null. CREATOR reads the values back in the same order and
 * uses each length to size its array. Sorting a list of these beans orders them by ascending
 * expiration through compareTo.
 */
package ws.cysano.im.telvivex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.CMTracer;

import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;

public class VirtualProductBean extends VirtualProduct
        implements Parcelable, Comparable<VirtualProductBean> {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(VirtualProductBean o) {
        // Orders by expiration by subtraction, so 7 sorts before 30 because 7 - 30 is negative.
        return this.expiration - o.expiration;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.productId);
        out.writeString(this.name);
        out.writeInt(this.minutes);
        out.writeInt(this.texts);
        out.writeInt(this.expiration);
        out.writeInt(this.enum_virtual_product_type);
        out.writeString(this.isoCountryCode);
        out.writeLong(this.amount);
        out.writeString(this.subject);
        out.writeString(this.description);
        out.writeString(this.currency);
        out.writeFloat(this.price);
        // The leading count lets createFromParcel allocate an array of the right size before
        // readIntArray fills it; a null array is written as a bare 0.
        if (this.callScope == null) {
            out.writeInt(0);
        } else {
            out.writeInt(this.callScope.length);
            out.writeIntArray(this.callScope);
        }
        if (this.textScope == null) {
            out.writeInt(0);
        } else {
            out.writeInt(this.textScope.length);
            out.writeIntArray(this.textScope);
        }
        // baseRate and bundleID sit between the scope arrays and the count arrays, so the reader
        // must keep this exact position.
        out.writeFloat(this.baseRate);
        out.writeString(this.bundleID);
        if (this.countryCodeScope == null) {
            out.writeInt(0);
        } else {
            out.writeInt(this.countryCodeScope.length);
            out.writeIntArray(this.countryCodeScope);
        }
        if (this.minutesArrays == null) {
            out.writeInt(0);
        } else {
            out.writeInt(this.minutesArrays.length);
            out.writeIntArray(this.minutesArrays);
        }
        if (this.textsArrays == null) {
            out.writeInt(0);
        } else {
            out.writeInt(this.textsArrays.length);
            out.writeIntArray(this.textsArrays);
        }
    }

    public static final Creator<VirtualProductBean> CREATOR = new Creator<VirtualProductBean>() {
        @Override
        public VirtualProductBean createFromParcel(Parcel source) {
            VirtualProductBean bean = new VirtualProductBean();
            bean.productId = source.readString();
            bean.name = source.readString();
            bean.minutes = source.readInt();
            bean.texts = source.readInt();
            bean.expiration = source.readInt();
            bean.enum_virtual_product_type = source.readInt();
            bean.isoCountryCode = source.readString();
            bean.amount = source.readLong();
            bean.subject = source.readString();
            bean.description = source.readString();
            bean.currency = source.readString();
            bean.price = source.readFloat();
            // Only a positive length triggers an allocation and a readIntArray; otherwise
            // callScope stays null.
            int length = source.readInt();
            // Logs the decoded callScope length at verbose level.
            CMTracer.verbose("dev", "callScope length : " + length);
            if (length > 0) {
                bean.callScope = new int[length];
                source.readIntArray(bean.callScope);
            }
            length = source.readInt();
            if (length > 0) {
                bean.textScope = new int[length];
                source.readIntArray(bean.textScope);
            }
            bean.baseRate = source.readFloat();
            bean.bundleID = source.readString();
            // countryCodeScope, minutesArrays and textsArrays are read with the same
            // length-then-array pattern used above.
            length = source.readInt();
            if (length > 0) {
                bean.countryCodeScope = new int[length];
                source.readIntArray(bean.countryCodeScope);
            }

            length = source.readInt();
            if (length > 0) {
                bean.minutesArrays = new int[length];
                source.readIntArray(bean.minutesArrays);
            }

            length = source.readInt();
            if (length > 0) {
                bean.textsArrays = new int[length];
                source.readIntArray(bean.textsArrays);
            }

            return bean;
        }

        @Override
        public VirtualProductBean[] newArray(int size) {
            // Returns a sized, empty array for Parcel to fill when it reads an array of these
            // beans.
            return (new VirtualProductBean[size]);
        }
    };
}
