package plan;

/**
 * One plan offered in the subscription dialogs: its store ids, price, and the settings
 * ChatSettingsHelper fills from the plan texts (smsNumbers holds the number text, minutes, texts
 * and world numbers, in that order).
 */
public class PlanInfo {
    private String planId;
    private String subsPlanId;
    private String planName;
    private double price;
    private String formattedPrice;
    private String priceText;
    private String decryptedCode;
    private String encryptedCode;
    private String numberText;
    private String packageName;
    private String[] smsNumbers;
    private int validWorldNumber;
    /** No caller gives a plan's length, so every plan is taken as a month. */
    private int days = 30;

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getSubsPlanId() {
        return subsPlanId;
    }

    public void setSubsPlanId(String subsPlanId) {
        this.subsPlanId = subsPlanId;
    }

    public String getSubsId() {
        return subsPlanId;
    }

    public String getSubsProductId() {
        return subsPlanId;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    /** The store's price text once known, else the formatted placeholder price. */
    public String getPriceText() {
        return priceText != null ? priceText : formattedPrice;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public void setDecryptedCode(String decryptedCode) {
        this.decryptedCode = decryptedCode;
    }

    public void setEncryptedCode(String encryptedCode) {
        this.encryptedCode = encryptedCode;
    }

    public void setNumberText(String numberText) {
        this.numberText = numberText;
    }

    /** The number text, e.g. the plan's count of numbers. */
    public String getDisplayText() {
        return numberText;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /** The package's display name. */
    public String getDescription() {
        return packageName;
    }

    public void setSmsNumbers(String[] smsNumbers) {
        this.smsNumbers = smsNumbers;
    }

    public String[] getLimits() {
        return smsNumbers;
    }

    public String[] getDescriptionParts() {
        return smsNumbers;
    }

    public void setValidWorldNumber(int validWorldNumber) {
        this.validWorldNumber = validWorldNumber;
    }

    public int getDays() {
        return days;
    }

    public int getExpirationDays() {
        return days;
    }
}
