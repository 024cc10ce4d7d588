/*
 * Holds a call-history entry for display and parceling, with helpers that encrypt and decrypt
 * number strings through LocalCrypto. A value that starts with encryptPrefix was encrypted without
 * a key; any other value was encrypted with phoneNumber as the key. encryptPhone picks the keyed
 * form when the session is loaded or sync is enabled, and encryptPhoneForServer always produces
 * the prefixed keyless form. equals and hashCode use phoneNumber and countryCodeText, and a parcel
 * carries only seven of the fields.
 */
package ws.cysano.im.telvivex.bean;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import app.core2.AppSession;

import app.crypto2.LocalCrypto;

import app.util.CMTracer;
import app.util.PhoneUtils;
import app.util.StringHelper;

public class HistoryBean implements Parcelable {
    /**
     * Marks keyless ciphertext; decryptPhone strips two characters, which matches the length of
     * "==".
     */
    public static String encryptPrefix = "==";
    public String phoneNumber;
    public String countryCodeText;
    public String displayText;
    public int areaCodeValue;
    public int durationValue;
    public int iconResId;
    public int historyType;
    public boolean isRead;
    public int statusValue;
    public long startTime;
    public int callCount;
    public int secondaryAreaCode;
    public Bitmap avatarBitmap;

    public long endTime;
    public long lastUpdateTime = -1;

    /**
     * Returns "" for an empty address. A "==abc" input is decrypted as "abc" with no key, while
     * any other input is decrypted with the given phoneNumber as the key.
     */
    public String decryptPhone(String phoneNumber, String address) {
        String decrypted = "";
        if (StringHelper.isEmpty(address)) {
            return decrypted;
        }
        if (address.startsWith(encryptPrefix)) {
            address = address.substring(2);
            decrypted = new LocalCrypto().decryptTextNoKey(address);
        } else {
            decrypted = new LocalCrypto().decryptText(
                    address, phoneNumber);
        }

        return decrypted;
    }

    /**
     * Returns "" when the address is empty or no AppSession instance exists; otherwise returns the
     * encrypted address.
     */
    public String encryptPhone(String phoneNumber, String sms_address) {
        String eNumber = "";
        if (StringHelper.isEmpty(sms_address)) {
            return eNumber;
        }
        AppSession kexinData = AppSession.getInstance();
        if (kexinData == null) {
            CMTracer.info("getEncryptPhone", "abort -- kexinData null");
            return eNumber;
        }
        String encrypt_result = "";
        // The keyed result gets no prefix, so decryptPhone later sends it down the keyed path, and
        // the prefixed keyless result goes down the other path.
        if (kexinData.isLoaded || kexinData.isSyncEnabled) {
            sms_address = new LocalCrypto().encryptText(sms_address, phoneNumber);
        } else {
            CMTracer.info("getEncryptPhone", "not local login");
            encrypt_result = new LocalCrypto()
                    .encryptTextNoKey(sms_address);
            sms_address = encryptPrefix + encrypt_result;
        }
        return sms_address;
    }

    /**
     * The phoneNumber argument is not used: the value is always encrypted without a key and marked
     * with encryptPrefix. A missing session still yields "".
     */
    public String encryptPhoneForServer(String phoneNumber, String phoneForEncrypt) {
        String eNumber = "";
        if (StringHelper.isEmpty(phoneForEncrypt)) {
            return eNumber;
        }
        AppSession kexinData = AppSession.getInstance();
        if (kexinData == null) {
            CMTracer.info("getEncryptPhone", "abort --- kexinData null");
            return eNumber;
        }

        String encrypt_result = new LocalCrypto().encryptTextNoKey(phoneForEncrypt);
        eNumber = encryptPrefix + encrypt_result;

        return eNumber;
    }

    /**
     * Falls back to formatting countryCodeText with areaCodeValue through
     * PhoneUtils.formatPhoneDisplay when displayText is empty.
     */
    public String getDisplayName() {
        if (!StringHelper.isEmpty(displayText)) {
            return displayText;
        }
        return getFormattedNumber();
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs a non-empty phoneNumber and countryCodeText on this bean; the other
        // bean's fields are compared with String.equals.
        if (!(o instanceof HistoryBean) || StringHelper.isEmpty(this.phoneNumber) || StringHelper.isEmpty(this.countryCodeText)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        HistoryBean historyBean = (HistoryBean) o;
        return (this.phoneNumber.equals(historyBean.phoneNumber))
                && (this.countryCodeText.equals(historyBean.countryCodeText));
    }

    /**
     * Same fallback as getDisplayName, but the number is formatted with
     * PhoneUtils.formatWithCountryCode.
     */
    public String getDisplayNumber() {
        if (!StringHelper.isEmpty(displayText)) {
            return displayText;
        }
        return getAlternateFormattedNumber();
    }

    public String getFormattedNumber() {
        return PhoneUtils.formatPhoneDisplay(this.countryCodeText, this.areaCodeValue);
    }

    public String getAlternateFormattedNumber() {
        return PhoneUtils.formatWithCountryCode(this.countryCodeText, this.areaCodeValue);
    }

    /**
     * Hashes the same two fields equals compares, skipping whichever is null.
     */
    @Override
    public int hashCode() {
        int hash = 37;
        hash = combineHash(this.phoneNumber, hash);
        return combineHash(this.countryCodeText, hash);
    }

    public final int combineHash(String value, int seed) {
        if (value == null) {
            return seed;
        }
        return seed * 37 + value.hashCode();
    }

    /**
     * Formats phoneNumber with secondaryAreaCode, not countryCodeText with areaCodeValue as the
     * display methods do.
     */
    public String getFormattedSecondary() {
        return PhoneUtils.formatPhoneDisplay(this.phoneNumber, this.secondaryAreaCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields left out here, such as isRead, startTime, avatarBitmap and authorityId, come back at
     * their defaults after unparceling, and lastUpdateTime comes back as -1 from its initializer.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.phoneNumber);
        dest.writeString(this.countryCodeText);
        dest.writeString(this.displayText);
        dest.writeInt(this.areaCodeValue);
        dest.writeInt(this.secondaryAreaCode);
        dest.writeInt(this.durationValue);
        dest.writeInt(this.statusValue);
    }

    public static final Creator<HistoryBean> CREATOR = new Creator<HistoryBean>() {
        @Override
        public HistoryBean createFromParcel(Parcel source) {
            HistoryBean bean = new HistoryBean();
            bean.phoneNumber = source.readString();
            bean.countryCodeText = source.readString();
            bean.displayText = source.readString();
            bean.areaCodeValue = source.readInt();
            bean.secondaryAreaCode = source.readInt();
            bean.durationValue = source.readInt();
            bean.statusValue = source.readInt();
            return bean;
        }

        @Override
        public HistoryBean[] newArray(int size) {
            return null;
        }
    };

    /** The authority (password user) a private call record belongs to. */
    public int authorityId;
}
