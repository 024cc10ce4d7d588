/*
 * Plain holder of one phone number's parts, type, expiry days and remark.
 */
package app.data;

public class PhoneRecord {
    public String phoneNumber;
    public String countryCode;
    public String areaCode;
    public int phoneType;
    public int expiryDays;
    public String remark;
}
