/*
 * Holds the signed-in user's own profile and moves it between memory, the profile table behind
 * MyProfileTableOperation, AppPreferences and the UserProfileInfo structure. The deactivation
 * flags and id are kept in preferences as strings; each getter refreshes its field from the stored
 * value, and each setter writes both the field and the preference. Text fields read from the table
 * stay encrypted until deCryptoData decrypts them in place. The portrait is an encrypted file
 * whose path is headPath. getUserProfileInfo copies the fields out, choosing the country name by
 * app language.
 */
package ws.cysano.im.model.user;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.dll.MyProfileTableOperation;
import app.db2.AppPreferences;
import ws.cysano.im.model.normal_crypto.Normal_Crypto;
import app.data.Country;
import app.util.AppStateUtil;
import app.util.StringUtil;

public class Profile {
    /**
     * Internal id, copied to UserProfileInfo.userID, while kexinId goes to publicUserId.
     */
    public long userId;

    public long kexinId;

    public String headPath;

    public String fullName;

    public String gender;

    public String birthday;

    public String mobile;

    public String email;

    public String company;

    public Country addressCountry;

    public String addressState;

    public String addressCity;

    public String aboutMe;

    /**
     * Sent as profileVersionCode in getUserProfileInfo.
     */
    public int versionCode;

    public int friendVersionCode;

    public int numKexinUser;

    /**
     * Cache of the "hadLaunchDeactivate" preference; it is only current after the getter or setter
     * runs.
     */
    private boolean hadLaunchDeactivate;

    private boolean hadDeactivate;

    private long deactivateUserId;

    public boolean isFirstLogin;

    /**
     * With no stored value, the current field is returned unchanged: false on a new object, or
     * whatever was last set.
     */
    public boolean getHadLaunchDeactivate(Context context) {
        String hadLaunchDeactivateStr = AppPreferences.getString2(
                "hadLaunchDeactivate", context);
        if (!StringUtil.isEmpty(hadLaunchDeactivateStr)) {
            hadLaunchDeactivate = Boolean.parseBoolean(hadLaunchDeactivateStr);
        }
        return hadLaunchDeactivate;
    }

    public void setHadLaunchDeactivate(boolean hadLaunchDeactivate, Context context) {
        this.hadLaunchDeactivate = hadLaunchDeactivate;
        AppPreferences.putString2(
                "hadLaunchDeactivate",
                "" + hadLaunchDeactivate, context);
    }

    /**
     * Unlike the other getters, an empty stored value resets the field to false; the preference
     * key is "hasDeactivate", not the field name.
     */
    public boolean getHadDeactivate(Context context) {
        String hadDeactivateStr = AppPreferences.getString2(
                "hasDeactivate", context);
        if (!StringUtil.isEmpty(hadDeactivateStr)) {
            hadDeactivate = Boolean.parseBoolean(hadDeactivateStr);
        } else {
            hadDeactivate = false;
        }
        return hadDeactivate;
    }

    public void setHadDeactivate(boolean hadDeactivate, Context context) {
        this.hadDeactivate = hadDeactivate;
        AppPreferences.putString2(
                "hasDeactivate",
                "" + hadDeactivate, context);
    }

    /**
     * With no stored value, the cached id is kept (0 on a new object); a non-numeric stored string
     * makes Long.parseLong throw NumberFormatException.
     */
    public long getDeactivateUserId(Context context) {
        String deactivateUserIdStr = AppPreferences.getString2(
                "deactivateUserId", context);
        if (!StringUtil.isEmpty(deactivateUserIdStr)) {
            deactivateUserId = Long.parseLong(deactivateUserIdStr);
        }
        return deactivateUserId;
    }

    public void setDeactivateUserId(long deactivateUserId, Context context) {
        this.deactivateUserId = deactivateUserId;
        AppPreferences.putString2(
                "deactivateUserId",
                "" + deactivateUserId, context);
    }

    /**
     * country must be non-null when a country is set; "CN" or "cn" gives the Chinese name, and any
     * other code, such as "US", gives the English one.
     */
    public String getAddressCountryName(String country) {
        if (addressCountry != null) {
            if (country.equalsIgnoreCase("CN")) {
                return addressCountry.chineseName;
            } else {
                return addressCountry.englishName;
            }
        } else {
            return null;
        }
    }

    public Country getAddressCountry(Context context) {
        return addressCountry;
    }

    public void setAddressCountry(Country addressCountry) {
        this.addressCountry = addressCountry;
    }

    public void readProfile(Context context) {
        MyProfileTableOperation.readProfile(this, context);
    }

    public void readProfileVersion(Context context) {
        MyProfileTableOperation.readProfileVersion(this, context);
    }

    public void updateProfileVersion(Context context) {

    }

    public void deleteProfile(Context context) {
        MyProfileTableOperation.deleteMyProfile(context);
    }

    /**
     * Always returns true; headPath is cleared only when the file is actually deleted, and the
     * table's head path is not touched.
     */
    public boolean deletePortrait() {
        if (!StringUtil.isEmpty(headPath)) {
            File headFile = new File(headPath);
            if (headFile.exists() && headFile.isFile()) {
                if (headFile.delete()) {
                    headPath = "";
                }
            }
        }

        return true;
    }

    /**
     * Inserts only when the table has no profile row; an existing row is left as it is, so changes
     * need updateProfileToDB.
     */
    public void setProfileToDB(Context context) {
        int count = MyProfileTableOperation.getProfileCount(context);
        if (count == 0) {
            MyProfileTableOperation.setMyProfile(this, context);
        }
    }

    public boolean updateProfileToDB(Context context) {
        return MyProfileTableOperation.updateMyProfile(this, context);
    }

    public boolean updateProfileToDB(Context context, long userid) {
        return MyProfileTableOperation.updateMyProfileEx(this, context, userid);
    }

    /**
     * Returns null when no path is set, otherwise whatever decryptPic returns for the encrypted
     * file.
     */
    public Bitmap getHeadPic() {
        Bitmap headBitmap = null;
        if (!StringUtil.isEmpty(headPath)) {
            Normal_Crypto s = new Normal_Crypto();
            headBitmap = s.decryptPic(headPath, 0, 0);
        }

        return headBitmap;
    }

    /**
     * Always returns true, even when head is null, the path is empty or encryption throws; the
     * file is written before updateHead, so the table never points at an unwritten file.
     */
    public boolean setHeadPic(byte[] head, String headPath, Context context) {
        try {
            if (head != null) {
                if (!StringUtil.isEmpty(headPath)) {
                    Normal_Crypto s = new Normal_Crypto();
                    s.encryptBufferToFile(head, headPath);
                    updateHead(headPath, context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * The previous head file, unless it is the new file itself, is deleted before headPath and the
     * table are pointed at the new file.
     */
    private void updateHead(String newHeadPath, Context context) {
        // Skipping deletion when the paths match protects the file that setHeadPic has just
        // written to that same path.
        if (!StringUtil.isEmpty(headPath) && !headPath.equals(newHeadPath)) {
            File file = new File(headPath);
            if (file.isFile() && file.exists()) {
                if (file.delete()) {

                }
            }
        }
        headPath = newHeadPath;
        // The table is updated even if deleting the old file failed.
        MyProfileTableOperation.updateHeadPic(newHeadPath, context);
    }

    @Override
    public String toString() {
        return "kexinId=" + kexinId + ",photoId=" + headPath + ",nickName="
                + fullName + ",gender=" + gender + ",birthday=" + birthday
                + ",mobile=" + mobile + ",email=" + email;
    }

    public UserProfileInfo getUserProfileInfo() {
        UserProfileInfo profile = new UserProfileInfo();

        profile.userID = userId;
        profile.publicUserId = kexinId;
        profile.fullName = fullName;
        // gender holds a numeric string, so "1" maps to 1 and null maps to 0; an empty or
        // non-numeric value makes Integer.valueOf throw NumberFormatException.
        if (gender == null) {
            profile.enum_gender_type = 0;
        } else {
            profile.enum_gender_type = Integer.valueOf(gender);
        }
        profile.birthday = birthday;
        profile.phone = mobile;
        profile.email = email;

        profile.school = "";
        profile.company = company;

        // Stays empty when no country is set.
        profile.address_country = "";
        // Selection depends on the app language "zh", not on a country code as in
        // getAddressCountryName.
        if ("zh".equals(AppStateUtil.getLanguage2())) {
            if (addressCountry != null) {
                profile.address_country = addressCountry.chineseName;
            }
        } else {
            if (addressCountry != null) {
                profile.address_country = addressCountry.englishName;
            }
        }
        profile.address_state = addressState;
        profile.address_city = addressCity;
        profile.aboutme = aboutMe;

        // fill in the profileVersionCode
        profile.profileVersionCode = versionCode;

        return profile;
    }

    /**
     * Only non-empty fields are decrypted, so null and "" stay as they are; gender, ids and
     * versions are never touched. Fields are overwritten in place, so a second call would pass
     * already-decrypted text to decryptText.
     */
    public void deCryptoData() {
        Normal_Crypto localCrypto = new Normal_Crypto();
        if (!StringUtil.isEmpty(headPath)) {
            headPath = localCrypto.decryptText(headPath);
        }
        if (!StringUtil.isEmpty(fullName)) {
            fullName = localCrypto.decryptText(fullName);
        }
        if (!StringUtil.isEmpty(birthday)) {
            birthday = localCrypto.decryptText(birthday);
        }
        if (!StringUtil.isEmpty(mobile)) {
            mobile = localCrypto.decryptText(mobile);
        }
        if (!StringUtil.isEmpty(email)) {
            email = localCrypto.decryptText(email);
        }
        if (!StringUtil.isEmpty(addressCity)) {
            addressCity = localCrypto.decryptText(addressCity);
        }
        if (!StringUtil.isEmpty(addressState)) {
            addressState = localCrypto.decryptText(addressState);
        }
        if (!StringUtil.isEmpty(company)) {
            company = localCrypto.decryptText(company);
        }
        if (!StringUtil.isEmpty(aboutMe)) {
            aboutMe = localCrypto.decryptText(aboutMe);
        }

    }

}
