/*
 * Holds one password entry's display and metadata fields, passes them between activities as a
 * Parcelable, and maps its category and icon name to the string array of field labels the editor
 * shows. Thirteen fields travel through the parcel, written and read in the same order; the others
 * come back at their declared defaults. equals and hashCode rest on itemId alone, with 0 meaning
 * the item has no identity yet. encryptField and decryptField wrap LocalCrypto for one string at a
 * time, and the date getters and getIconId turn stored values into display text and a drawable id.
 */
package ws.cysano.im.ui.passwordmanager.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.crypto2.LocalCrypto;

import java.text.SimpleDateFormat;

import app.util.StringHelper;

import app.resources.ArrayIds;

public class PasswordItem implements Parcelable
{
    /**
     * Sole key for equals and hashCode; 0 means no identity, and PasswordSelectActivity sets -1
     * for new items.
     */
    public int itemId;
    public int type;
    
    /**
     * Name of a drawable resource, resolved by getIconId and matched case-insensitively by
     * getIconArray. It must not be null when getIconArray runs for categories 2, 3, 5 or 7, since
     * it is the receiver of equalsIgnoreCase there.
     */
    public String iconName;
    public String title; // 标题
    public String alias; // 标签
    
    /**
     * Not parceled, so an item rebuilt from a Parcel always has 1 here.
     */
    public int visible = 1;
    public String note;
    
    /**
     * Milliseconds since the epoch; 0 means unset, and getCreatedText and getUpdatedText then
     * return "".
     */
    public long createdTime;
    public long updatedTime;
    
    public int order;
    
    public int reserved;
    /**
     * Selects the case in getIconArray; only 2 to 7 have their own field arrays.
     */
    public int categoryId;
    public int iconResId;
    public int sortIndex;
    
    public int extraFlags; // 额外标志
    
    public int isId;
    public int isWebsite;
    public int isPassword;
    public int isDate;
    
    public int spare1;
    public int spare2;
    public int spare3;
    public int spare4;
    
    
    /**
     * 加密字段
     * 
     * @param String
     *            passwordKey
     * @param String
     *            field 需要加密的字段
     */
    public String encryptField(String passwordKey, String field)
    {
        // Input that StringHelper.isEmpty accepts returns "" without reaching LocalCrypto, so an
        // empty field stays empty in both directions.
        if (StringHelper.isEmpty(field))
        {
            return "";
        }
        // A new LocalCrypto per call, with the caller's passwordKey passed as the second argument;
        // decryptField must get the same key for the text to round-trip.
        LocalCrypto localCrypto = new LocalCrypto();
        return localCrypto.encryptText(field, passwordKey);
    }
    
    /**
     * 解密字段
     * 
     * @param String
     *            passwordKey
     * @param String
     *            field 需要解密的字段
     */
    public String decryptField(String passwordKey, String field)
    {
        if (StringHelper.isEmpty(field))
        {
            return "";
        }
        LocalCrypto localCrypto = new LocalCrypto();
        return localCrypto.decryptText(field, passwordKey);
    }
    
    public static final Parcelable.Creator<PasswordItem> CREATOR = new Creator<PasswordItem>()
    {
        
        @Override
        public PasswordItem[] newArray(int size)
        {
            return null;
        }
        
        @Override
        public PasswordItem createFromParcel(Parcel parcel)
        {
            // Reads in exactly the order writeToParcel writes. Adding, removing or reordering a
            // field on one side requires the same change on the other, or every later value is
            // read from the wrong slot.
            PasswordItem item = new PasswordItem();
            item.itemId = parcel.readInt();
            item.iconName = parcel.readString();
            item.title = parcel.readString();
            item.alias = parcel.readString();
            item.createdTime = parcel.readLong();
            item.updatedTime = parcel.readLong();
            item.categoryId = parcel.readInt();
            item.iconResId = parcel.readInt();
            item.sortIndex = parcel.readInt();
            item.isId = parcel.readInt();
            item.isWebsite = parcel.readInt();
            item.isPassword = parcel.readInt();
            item.isDate = parcel.readInt();
            return item;
        }
    };
    
    public String[] getIconArray(Context context)
    {
        
        // Picks the label array by categoryId, then by iconName. Any pair not matched below falls
        // to defaultAccountFields at the end. For example, categoryId 3 with "password_icon_debit"
        // returns bankCardFields, and categoryId 1 returns the default.
        switch (this.categoryId)
        {
            case 2: // 证件
                if (this.iconName.equalsIgnoreCase("password_icon_zhengjiancustom"))
                {
                    return context.getResources().getStringArray(ArrayIds.customDocumentFields);
                }
                else if (this.iconName.equalsIgnoreCase("password_icon_id"))
                {
                    return context.getResources().getStringArray(ArrayIds.idCardFields);
                }
                else if (this.iconName.equalsIgnoreCase("password_icon_driver_license"))
                {
                    return context.getResources().getStringArray(ArrayIds.driverLicenseFields);
                }
                else if (this.iconName.equalsIgnoreCase("password_icon_passport"))
                {
                    return context.getResources().getStringArray(ArrayIds.passportFields);
                }
                else if (this.iconName.equalsIgnoreCase("password_icon_social"))
                {
                    return context.getResources().getStringArray(ArrayIds.socialSecurityFields);
                }
                else if (this.iconName.equalsIgnoreCase("password_icon_greencard")
                        || this.iconName.equalsIgnoreCase("password_icon_insurance"))
                {
                    return context.getResources().getStringArray(ArrayIds.greenCardInsuranceFields);
                }
                else if (this.iconName.equalsIgnoreCase("password_icon_membership"))
                {
                    return context.getResources().getStringArray(ArrayIds.membershipFields);
                }
                
                break;
            case 3: // 银行账户
                // Five wallet icons share walletAccountFields; only credit, debit and bank account
                // get their own arrays.
                if (this.iconName.equalsIgnoreCase("password_icon_qianbaocustom") || this.iconName.equalsIgnoreCase("password_icon_securities")
                        || this.iconName.equalsIgnoreCase("password_icon_paypal") || this.iconName.equalsIgnoreCase("password_icon_alipay")
                        || this.iconName.equalsIgnoreCase("password_icon_reward"))
                {
                    return context.getResources().getStringArray(ArrayIds.walletAccountFields);
                }
                else if (this.iconName.equalsIgnoreCase("password_icon_credit") || this.iconName.equalsIgnoreCase("password_icon_debit"))
                {
                    return context.getResources().getStringArray(ArrayIds.bankCardFields);
                }
                else if (this.iconName.equalsIgnoreCase("password_icon_bankaccount"))
                {
                    return context.getResources().getStringArray(ArrayIds.bankAccountFields);
                }
                
                break;
            case 4: // 网站密码
                // Every icon in category 4 gets loginFields, regardless of iconName.
                return context.getResources().getStringArray(ArrayIds.loginFields);
            case 5: // 账户密码
                if (this.iconName.equalsIgnoreCase("password_icon_zhanghaocustom"))
                {
                    return context.getResources().getStringArray(ArrayIds.loginFields);
                }
                else if (this.iconName.equalsIgnoreCase("password_icon_qq") || this.iconName.equalsIgnoreCase("password_icon_weixing")
                        || this.iconName.equalsIgnoreCase("password_icon_skype") || this.iconName.equalsIgnoreCase("password_icon_itunes")
                        || this.iconName.equalsIgnoreCase("password_icon_dropbox") || this.iconName.equalsIgnoreCase("password_icon_computer")
                        || this.iconName.equalsIgnoreCase("password_icon_internet"))
                {
                    return context.getResources().getStringArray(ArrayIds.defaultAccountFields);
                }
                else if (this.iconName.equalsIgnoreCase("password_icon_server"))
                {
                    return context.getResources().getStringArray(ArrayIds.serverFields);
                }
                else if (this.iconName.equalsIgnoreCase("password_icon_wireless"))
                {
                    return context.getResources().getStringArray(ArrayIds.wirelessFields);
                }
                else if (this.iconName.equalsIgnoreCase("password_icon_game"))
                {
                    return context.getResources().getStringArray(ArrayIds.gameFields);
                }
                
                break;
            case 6: // 邮箱密码
                // Category 6 ignores iconName in the same way as category 4.
                return context.getResources().getStringArray(ArrayIds.loginFields);
            case 7: // 其它
                // "password_icon_safety" and "password_icon_qitacustom" are not listed, so they
                // reach the fallback.
                if (this.iconName.equalsIgnoreCase("password_icon_calling"))
                {
                    return context.getResources().getStringArray(ArrayIds.callingFields);
                }
                else if (this.iconName.equalsIgnoreCase("password_icon_software"))
                {
                    return context.getResources().getStringArray(ArrayIds.softwareFields);
                }
                break;
            
        }
        
        return context.getResources().getStringArray(ArrayIds.defaultAccountFields);
    }
    
    public String getCreatedText()
    {
        if (createdTime == 0)
        {
            return "";
        }
        // Any non-zero value is read as milliseconds since the epoch and shown in the device's
        // default time zone as year-month-day hours:minutes.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(createdTime);
    }
    
    public String getUpdatedText()
    {
        if (updatedTime == 0)
        {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(updatedTime);
    }
    
    public int getIconId(Context context)
    {
        // Resources.getIdentifier returns 0 when no drawable of that name exists in the app's
        // package, so callers get 0 for an unknown iconName.
        return context.getResources().getIdentifier(this.iconName, "drawable", context.getPackageName());
    }
    
    @Override
    public int describeContents()
    {
        // The parcel holds only primitives and strings, no file descriptors, so no content flags
        // apply.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order must match createFromParcel field for field.
        dest.writeInt(itemId);
        dest.writeString(iconName);
        dest.writeString(title);
        dest.writeString(alias);
        dest.writeLong(createdTime);
        dest.writeLong(updatedTime);
        dest.writeInt(categoryId);
        dest.writeInt(iconResId);
        dest.writeInt(sortIndex);
        dest.writeInt(isId);
        dest.writeInt(isWebsite);
        dest.writeInt(isPassword);
        dest.writeInt(isDate);
        
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }
        if (o == this)
        {
            return true;
        }
        // o must be a PasswordItem, and any other type is never equal.
        if (!(o instanceof PasswordItem))
        {
            return false;
        }
        PasswordItem item = (PasswordItem)o;
        // Two items both without an id never compare equal, even when every other field matches.
        // An item still equals itself through the identity check above.
        if (this.itemId == 0 && item.itemId == 0)
        {
            return false;
        }
        else
        {
            return this.itemId == item.itemId;
        }
    }

    
    @Override
    public int hashCode()
    {
        // Uses itemId alone, so equal items share a hash. The result is 37 * 37 + itemId; for
        // example, itemId 5 gives 1374.
        final int prime = 37;
        int result = prime;
        result = prime * result + itemId;
        return result;
    }
}
