/*
 * Represents a number the user owns, extending PrivatePhoneItemOfMine with local plan, voicemail,
 * ordering and renewal fields. A PhoneBean is built either by copying the base fields from a
 * PrivatePhoneItemOfMine or empty for CREATOR to fill. The formatting methods assume phoneNumber,
 * and forwardNumber for the forwarding form, start with the digits of their country code. equals
 * and hashCode use countryCode, areaCode and phoneNumber. writeToParcel and CREATOR carry a fixed
 * subset of fields in one shared order.
 */
package ws.cysano.im.telvivex.bean;

import android.os.Parcel;
import android.os.Parcelable;

import app.product.PaySubsHelper;

import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;

public class PhoneBean extends PrivatePhoneItemOfMine
        implements Parcelable {
    public long createTime;
    public long lastUpdateTime;
    /**
     * A new bean starts with state 0 and mode 1; the copy constructor keeps these defaults.
     */
    public int state = 0;
    public int trialFlag;
    public String voicemailGreeting;
    public boolean voicemailEnabled;
    public long voicemailUpdateTime;
    public String greetingUrl;
    public int mode = 1;

    public int retentionDays;
    public int sortOrder;
    public String planCode;
    public int priority;
    public String bundleCode;
    public String activationCode;
    public String customLabel;
    public String keyword;
    public int routingMode;
    public String ownerName;
    public int renewStatus;
    public int version;
    public long lastCallTime;
    public long usageTime;
    public long pendingTime;
    public String region;
    public boolean autoRenew;
    public int subscriptionType;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any expireTime of zero or below makes this return true; for example, 0 returns true and 1
     * returns false.
     */
    public boolean isExpired() {
        return ((long) this.expireTime <= 0);
    }

    /**
     * International numbers take the "+cc rest" form. Only country code 1 or a non-positive code
     * get the "(area)" form with a dash every four digits, so "14155551234" becomes
     * "(415)555-1234".
     */
    public String formatNationalNumber() {
        if (isEmpty()) {
            return "";
        }
        if (isInternational()) {
            return getInternationalNumber();
        }
        String nationalNumber =
                this.phoneNumber.substring(String.valueOf(this.countryCode).length()
                        + String.valueOf(this.areaCode).length());
        StringBuilder sb = new StringBuilder(nationalNumber);
        for (int i = sb.length() - 4; i > 0; i -= 4) {
            sb.insert(i, "-");
        }
        nationalNumber = sb.toString();
        nationalNumber = "(" + this.areaCode + ")" + nationalNumber;
        return nationalNumber;
    }

    /**
     * Joins the country code and every digit after it with a bar: "14155551234" becomes
     * "1|4155551234". Despite its name, the local variable holds the area code together with the
     * subscriber digits.
     */
    public String getCodedNumber() {
        if (isEmpty()) {
            return "";
        }
        String areaCode = this.phoneNumber.substring(String.valueOf(this.countryCode).length());
        return this.countryCode + "|" + areaCode;
    }

    public String getInternationalNumber() {
        if (isEmpty()) {
            return "";
        }
        String areaCode = this.phoneNumber.substring(String.valueOf(this.countryCode).length());
        return "+" + String.valueOf(this.countryCode) + " " + areaCode;
    }


    /**
     * The emptiness guard checks phoneNumber, not forwardNumber, so forwardNumber must be set and
     * must start with the digits of forwardCountryCode.
     */
    public String getForwardInternationalNumber() {
        if (isEmpty()) {
            return "";
        }
        String areaCode = this.forwardNumber.substring(String.valueOf(this.forwardCountryCode).length());
        return "+" + String.valueOf(this.forwardCountryCode) + " " + areaCode;
    }

    /**
     * Same scheme as CodeBean: seed 37, then countryCode, areaCode and the phone number's hash,
     * matching the fields equals compares.
     */
    @Override
    public int hashCode() {
        int hash = 37;
        hash = hash * 37 + this.countryCode;
        hash = hash * 37 + this.areaCode;
        return combineHash(this.phoneNumber, hash);
    }

    public final int combineHash(String value, int seed) {
        if (value == null) {
            return seed;
        }
        return seed * 37 + value.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Returns false when o is null or not a PhoneBean, or when this bean has no phoneNumber.
        if (!(o instanceof PhoneBean) || this.phoneNumber == null) {
            return false;
        }
        if (o == this) {
            return true;
        }

        PrivatePhoneItemOfMine phoneBean = (PhoneBean) o;
        return (this.countryCode == phoneBean.countryCode) && (this.areaCode == phoneBean.areaCode) && (this.phoneNumber
                .equals(phoneBean.phoneNumber));
    }

    /**
     * Only positive codes other than 1 count, so a zero code means a domestic number.
     */
    public boolean isInternational() {
        return this.countryCode > 0 && this.countryCode != 1;
    }

    public boolean isForwardInternational() {
        return this.forwardCountryCode > 0 && this.forwardCountryCode != 1;
    }

    public final boolean isEmpty() {
        return this.phoneNumber == null || StringHelper.isEmpty(this.phoneNumber);
    }

    /**
     * Checking planCode for emptiness first keeps the equals call from running on null. Otherwise
     * the result is true when PaySubsHelper accepts the code or it matches the fixed plan string.
     */
    public boolean hasFenmeNix() {
        return !StringHelper.isEmpty(planCode) && (PaySubsHelper.isCallplan11Product(planCode) || planCode.equals("CM_AND_NEWCALLINGPLAN_01"));
    }

    /**
     * Booleans are written as ints 1 or 0 and expireTime is written as a double. Fields not
     * listed, such as createTime, voicemailEnabled, gainTime and region, come back at their
     * defaults after unparceling, so mode returns to 1.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.countryCode);
        out.writeInt(this.areaCode);
        out.writeString(this.phoneNumber);
        out.writeInt(this.payType);
        out.writeDouble(this.expireTime);
        out.writeString(this.displayName);
        out.writeInt(this.primaryFlag?1:0);
        out.writeInt(this.silentFlag?1:0);
        out.writeInt(this.suspendFlag?1:0);
        out.writeInt(this.callForwardFlag?1:0);
        out.writeString(this.forwardNumber);
        out.writeInt(this.forwardCountryCode);
        out.writeInt(this.forwardDestCode);
        out.writeInt(this.useVoicemail);
        out.writeInt(this.defaultGreetings);
        out.writeInt(this.autoSMSReply);
        out.writeString(this.voicemailId);
        out.writeString(this.autoSMSContent);
        out.writeString(this.activationCode);
        out.writeString(this.planCode);
        out.writeString(this.bundleCode);
        out.writeInt(this.priority);
        out.writeInt(this.subscriptionType);
        out.writeInt(this.retentionDays);
        out.writeString(this.filterString);
        out.writeInt(this.sortOrder);
        out.writeInt(this.state);
    }

    /**
     * Copies only the inherited fields from org, so every field declared in this class keeps its
     * default value.
     */
    public PhoneBean(PrivatePhoneItemOfMine org) {
        this.countryCode = org.countryCode;
        this.areaCode = org.areaCode;
        this.phoneNumber = org.phoneNumber;
        this.payType = org.payType;
        this.gainTime = org.gainTime;
        this.payTime = org.payTime;
        this.expireTime = org.expireTime;
        this.rewardTime = org.rewardTime;
        this.displayName = org.displayName;
        this.primaryFlag = org.primaryFlag;
        this.silentFlag = org.silentFlag;
        this.suspendFlag = org.suspendFlag;
        this.callForwardFlag = org.callForwardFlag;
        this.forwardNumber = org.forwardNumber;
        this.forwardCountryCode = org.forwardCountryCode;
        this.forwardDestCode = org.forwardDestCode;
        this.defaultGreetings = org.defaultGreetings;
        this.voicemailStatus = org.voicemailStatus;
        this.voicemailExpireTime = org.voicemailExpireTime;
        this.useVoicemail = org.useVoicemail;
        this.voicemailId = org.voicemailId;
        this.autoSMSReply = org.autoSMSReply;
        this.autoSMSContent = org.autoSMSContent;
        this.provision = org.provision;
        this.filterString = org.filterString;
        this.providerId = org.providerId;
        this.packageServiceId = org.packageServiceId;
    }

    /**
     * Used by CREATOR, which fills the fields afterward.
     */
    public PhoneBean() {
    }

    public void setRegion(String pRegion) {
        this.region = pRegion;
    }

    public static final Creator<PhoneBean> CREATOR = new Creator<PhoneBean>() {
        @Override
        public PhoneBean createFromParcel(Parcel source) {
            PhoneBean bean = new PhoneBean();
            bean.countryCode = source.readInt();
            bean.areaCode = source.readInt();
            bean.phoneNumber = source.readString();
            bean.payType = source.readInt();
            // The double written for expireTime is cast back to long on reading.
            bean.expireTime = (long) source.readDouble();
            bean.displayName = source.readString();
            bean.primaryFlag = source.readByte() == 1;
            bean.silentFlag = source.readByte() == 1;
            bean.suspendFlag = source.readByte() == 1;
            bean.callForwardFlag = source.readByte() == 1;
            bean.forwardNumber = source.readString();
            bean.forwardCountryCode = source.readInt();
            bean.forwardDestCode = source.readInt();
            bean.useVoicemail = source.readInt();
            bean.defaultGreetings = source.readInt();
            bean.autoSMSReply = source.readInt();
            bean.voicemailId = source.readString();
            bean.autoSMSContent = source.readString();
            bean.activationCode = source.readString();
            bean.planCode = source.readString();
            bean.bundleCode = source.readString();
            bean.priority = source.readInt();
            bean.subscriptionType = source.readInt();
            bean.retentionDays = source.readInt();
            bean.filterString = source.readString();
            bean.sortOrder = source.readInt();
            bean.state = source.readInt();
            return bean;
        }

        @Override
        public PhoneBean[] newArray(int size) {
            return null;
        }
    };
}
