/*
 * Holds a phone number offered for application, extending PrivatePhoneInfoCanApply with
 * code-verification state, and moves it between components as a Parcelable. The formatting methods
 * assume phoneNumber starts with the digits of countryCode and then of areaCode, and cut those
 * prefixes off by their decimal lengths. equals and hashCode both depend on countryCode, areaCode
 * and phoneNumber, so beans matched by equals hash alike. writeToParcel and CREATOR read and write
 * fields in one shared order.
 */
package ws.cysano.im.telvivex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;

public class CodeBean extends PrivatePhoneInfoCanApply
        implements Parcelable {
    public boolean codeSent;
    public String codeToken;
    public boolean codeVerified;
    public int codeType;
    public String pinCode;
    public String codeNote;
    public int verifyStatus;

    /**
     * Cuts off the country and area digits, then inserts a dash every four digits counting from
     * the right. Example: countryCode 1, areaCode 415, phoneNumber "14155551234" leaves "5551234";
     * the loop inserts at index 3 to give "555-1234" and then stops, so the result is
     * "(415)555-1234".
     */
    public String formatNationalNumber() {
        if (isEmpty()) {
            return "";
        }
        // phoneNumber must be at least as long as both prefixes together, or substring throws
        // StringIndexOutOfBoundsException.
        String nationalNumber = this.phoneNumber.substring(String.valueOf(this.countryCode).length()
                + String.valueOf(this.areaCode).length());
        StringBuilder sb = new StringBuilder(nationalNumber);
        // The condition i > 0 keeps a dash from being placed before the first digit when the
        // length is a multiple of four.
        for (int i = sb.length() - 4; i > 0; i -= 4) {
            sb.insert(i, "-");
        }
        nationalNumber = sb.toString();
        nationalNumber = "(" + this.areaCode + ")" + nationalNumber;
        return nationalNumber;
    }

    /**
     * Uses the same prefix cut but adds no dashes and appends a fixed "-XXXX"; the example number
     * becomes "(415)5551234-XXXX".
     */
    public String maskedNumber() {
        if (isEmpty()) {
            return "";
        }
        String masked = this.phoneNumber.substring(String.valueOf(this.countryCode).length()
                + String.valueOf(this.areaCode).length());
        return "(" + this.areaCode + ")" + masked + "-XXXX";
    }

    /**
     * Cuts off only the country digits, so the example becomes "+1 4155551234".
     */
    public String getInternationalNumber() {
        if (isEmpty()) {
            return "";
        }
        String internationalNumber = this.phoneNumber.substring(String.valueOf(this.countryCode).length());
        return "+" + String.valueOf(this.countryCode) + " " + internationalNumber;
    }

    /**
     * Starts from 37 and folds in countryCode, areaCode and then the phone number's hash, which
     * are the same fields equals compares.
     */
    @Override
    public int hashCode() {
        int hash = 37;
        hash = hash * 37 + this.countryCode;
        hash = hash * 37 + this.areaCode;
        return combineHash(this.phoneNumber, hash);
    }

    /**
     * A null string leaves the seed unchanged, so a null phoneNumber does not throw.
     */
    public final int combineHash(String value, int seed) {
        if (value == null) {
            return seed;
        }
        return seed * 37 + value.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // A null o fails the instanceof test, so it returns false here.
        if (!(o instanceof CodeBean) || this.phoneNumber == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        PrivatePhoneInfoCanApply phoneBean = (CodeBean) o;
        return (this.countryCode == phoneBean.countryCode)
                && (this.areaCode == phoneBean.areaCode)
                && (this.phoneNumber.equals(phoneBean.phoneNumber));
    }

    /**
     * Any positive code other than 1 counts as international; zero or negative codes do not.
     */
    public boolean isInternational() {
        return this.countryCode > 0 && this.countryCode != 1;
    }

    public boolean isAustralia() {
        return this.countryCode > 0 && this.countryCode == 61;
    }

    public boolean isUk() {
        return this.countryCode > 0 && this.countryCode == 44;
    }

    /**
     * True for both a null and an empty phoneNumber; every formatting method returns "" in that
     * case.
     */
    public final boolean isEmpty() {
        return this.phoneNumber == null || StringHelper.isEmpty(this.phoneNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must stay in step with createFromParcel field by field, because Parcel
     * reads values back purely by position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.countryCode);
        dest.writeInt(this.areaCode);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.isoCountryName);
        dest.writeInt(this.providerId);
        dest.writeInt(this.phoneType);
        dest.writeInt(this.verifyStatus);
        dest.writeInt(this.codeType);
        dest.writeInt(this.codeSent?1:0);
        dest.writeString(this.codeToken);
        dest.writeInt(this.codeVerified?1:0);
        dest.writeString(this.packageServiceId);
        dest.writeString(this.cityName);
        dest.writeInt(this.category);
    }

    public static final Creator<CodeBean> CREATOR = new Creator<CodeBean>() {
        @Override
        public CodeBean createFromParcel(Parcel source) {
            CodeBean bean = new CodeBean();
            {
                bean.countryCode = source.readInt();
                bean.areaCode = source.readInt();
                bean.phoneNumber = source.readString();
                bean.isoCountryName = source.readString();
                bean.providerId = source.readInt();
                bean.phoneType = source.readInt();
                bean.verifyStatus = source.readInt();
                bean.codeType = source.readInt();
                bean.codeSent = source.readByte() == 1;
                bean.codeToken = source.readString();
                bean.codeVerified = source.readByte() == 1;
                bean.packageServiceId = source.readString();
                bean.cityName = source.readString();
                bean.category = source.readInt();
            }
            return bean;
        }

        @Override
        public CodeBean[] newArray(int size) {
            return null;
        }
    };

}
