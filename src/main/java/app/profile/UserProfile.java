/*
 * Holds one user profile in memory and moves it between the profile table, the preference store
 * and the UserProfileInfo structure. readProfile fills the fields from the table and then loads
 * the ad and secure flags from settings. saveProfileToDb only inserts into an empty table, while
 * updateProfileToDb and updateProfileToDbForId overwrite rows. The deactivation id and flag are
 * stored in preferences as strings, written by their setters and read back by getDeactivateUserId
 * and readHasDeactivate. getUserProfileInfo converts the fields for sending, choosing the country
 * name by app language.
 */
package app.profile;

import android.content.Context;
import android.graphics.Bitmap;

import app.crypto.CipherFacade;
import app.data.Country;
import app.db2.AppPreferences;
import app.db2.ProfileTable;
import app.db2.SettingDao;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.StringHelper;

import java.io.File;

import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;

public class UserProfile {

	public long userId;
	public long publicUserId;
	public String photoId;
	public String nickName;
	public String gender;
	public String birthday;
	public String mobile;
	public String email;
	public boolean verified;
	public Country addressCountry;
	public String addressCity;
	public String addressState;
	public String company;
	public String aboutMe;
	public boolean adUser;
	public boolean secureUser;
	public long deactivateUserId;
	public boolean hasDeactivate;
	public int profileVersionCode;
	public int profileVersion;

	public UserProfile() {
		// gender holds a numeric string, with "0" as the default.
		gender = "0";
	}

    public void deleteProfile(Context context) {
        CMTracer.debugLog("logMyProfile", "deleteProfile", false);
        // Only the stored table is cleared; this object's fields keep their values.
        ProfileTable.clearProfile(context);
    }

    /**
     * @return the AddressCountry
     */
    public Country getAddressCountry(Context context) {
        return addressCountry;
    }

    /**
     * @return the deactivateUserId
     */
    public long getDeactivateUserId(Context context) {
        // read to memory
        String id = AppPreferences.getString2("deactivateUserId", context);
        // An empty stored value keeps the current field, for example 0 on a new object; a
        // non-numeric value makes Long.parseLong throw NumberFormatException.
        if (!StringHelper.isEmpty(id)) {
            deactivateUserId = Long.parseLong(id);
        }
        return deactivateUserId;
    }

	public String getGender() {
		if (null == gender) {
			gender = "0";
		}
		return gender;
	}

    public boolean readHasDeactivate(Context context) {
        // read to memory
        String str = AppPreferences.getString2("hasDeactivate", context);
        // Missing or empty values read as false, and Boolean.parseBoolean yields true only for
        // "true" in any case, so the string written by setHasDeactivate reads back correctly.
        if (!StringHelper.isEmpty(str)) {
            hasDeactivate = Boolean.parseBoolean(str);
        } else {
            hasDeactivate = false;
        }
        return hasDeactivate;
    }

    /**
     * Return the photo bitmap in profile
     */
    public Bitmap getPhotoBitmap() {
        Bitmap bitmap = null;
        // photoId is the path of an encrypted image file, the same path replacePhoto deletes as a
        // File; with none set the result is null.
        if (!StringHelper.isEmpty(photoId)) {
            CipherFacade cipher = new CipherFacade();
            bitmap = cipher.decryptBitmap(photoId, 0, 0);
        }
        return bitmap;
    }

    public UserProfileInfo getUserProfileInfo() {
        CMTracer.debugLog("logMyProfile", "getUserProfileInfo " + toString(), false);
        UserProfileInfo userProfileInfo = new UserProfileInfo();
        userProfileInfo.userID = userId;
        userProfileInfo.publicUserId = publicUserId;
        userProfileInfo.fullName = nickName;
        // Null maps to 0; a non-numeric gender string makes Integer.valueOf throw
        // NumberFormatException.
        if (gender == null) {
            userProfileInfo.enum_gender_type = 0;
        } else {
            userProfileInfo.enum_gender_type = Integer.valueOf(gender);
        }
        userProfileInfo.birthday = birthday;
        userProfileInfo.phone = mobile;
        userProfileInfo.email = email;
        userProfileInfo.school = "";
        userProfileInfo.company = company;
        userProfileInfo.address_country = "";
        // Language "zh" selects the country's Chinese name; every other language sends the English
        // name, and a null country leaves the empty default.
        if ("zh".equals(AppStateUtil.getLanguage2())) {
            if (null != addressCountry) {
                userProfileInfo.address_country = addressCountry.chineseName;
            }
        } else {
            if (null != addressCountry) {
                userProfileInfo.address_country = addressCountry.englishName;
            }
        }
        userProfileInfo.address_state = addressState;
        userProfileInfo.address_city = addressCity;
        userProfileInfo.aboutme = aboutMe;
        userProfileInfo.profileVersionCode = profileVersionCode;

        return userProfileInfo;
    }

    public final void readPersonalFlags(Context context) {
        // Both flags default to false when their setting is absent.
        boolean adGot = SettingDao.getBooleanSetting("userPersonalInfoAdUser", false, context);
        boolean secureGot = SettingDao.getBooleanSetting("userPersonalInfoSecureUser", false,
                context);
        this.adUser = adGot;
        this.secureUser = secureGot;
    }

	/**
	 * read profile from db
	 * 
	 * @param context
	 */
    public void readProfile(Context context) {
        CMTracer.debugLog("logMyProfile", "begin readProfile", false);
        ProfileTable.readProfile(this, context);
        // The table read comes first, then adUser and secureUser are overwritten from the settings
        // store.
        readPersonalFlags(context);
        CMTracer.debugLog("logMyProfile", "end readProfile " + toString(), false);
    }

    public void readProfileVersion(Context context) {
        CMTracer.debugLog("logMyProfile", "readProfileVersion", false);
        // Unlike readProfile, only the basic columns are read, and the personal flags are left
        // unchanged.
        ProfileTable.readProfileBasic(this, context);
    }

    public void setAddressCountry(Country country) {
        if (country != null) {
            CMTracer.debugLog("logMyProfile", "setAddressCountry " + country.toString(), false);
        }
        // Only a non-null country is logged, but null is still stored and clears the country.
        this.addressCountry = country;
    }

    /**
     * @param deactivateUserId the deactivateUserId to set
     */
    public void setDeactivateUserId(long deactivateUserId, Context context) {
        this.deactivateUserId = deactivateUserId;
        // write to sp
        AppPreferences.putString2("deactivateUserId", "" + deactivateUserId, context);
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * @param hasDeactivate the hasDeactivate to set
     */
    public void setHasDeactivate(boolean hasDeactivate, Context context) {
        this.hasDeactivate = hasDeactivate;
        // write to sp
        AppPreferences.putString2("hasDeactivate", "" + hasDeactivate, context);
    }

    public boolean saveAvatar(byte[] IdData, String fileName, Context context) {
        // Returns false when verifyData or the photo replacement throws. The exception is printed.
        boolean succ = true;

        try {
            // Null data or an empty file name skips verification and replacement, yet the method
            // still returns true.
            if (null != IdData && !StringHelper.isEmpty(fileName)) {
                CipherFacade cipher = new CipherFacade();
                cipher.verifyData(IdData, fileName);
                // The photo is replaced only if verifyData returns without throwing, so a throw
                // leaves photoId unchanged.
                replacePhoto(fileName, context);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            succ = false;
        }
        return succ;
    }

    public void saveProfileToDb(Context context) {
        int count = ProfileTable.getProfileCount(context);
        CMTracer.debugLog("logMyProfile", "setProfileToDB " + count, false);
        // Inserts only into an empty table; when a row already exists nothing is written, and
        // updateProfileToDb must be used instead.
        if (count == 0) {
            ProfileTable.saveProfile(this, context);
        }
    }

    public final void replacePhoto(String newPhotoId, Context context) {
        // The old file is deleted before photoId is overwritten, because its path is lost
        // afterwards; the new id is then saved as the head path.
        if (!StringHelper.isEmpty(photoId)) {
            // delete old photo file
            File fd = new File(photoId);
            if (fd.isFile() && fd.exists()) {
                fd.delete();
            }
        }

        photoId = newPhotoId;
        ProfileTable.updateHeadPath(newPhotoId, context);
    }

    /**
     * save data to db
     * 
     * @param context
     */
    public boolean updateProfileToDb(Context context) {
        CMTracer.debugLog("logMyProfile", "updateProfileToDB ", false);
        return ProfileTable.updateProfile(this, context);
    }

    public boolean updateProfileToDbForId(Context context, long contactIdId) {
        CMTracer.debugLog("logMyProfile", "updateProfileToDB " + contactIdId, false);
        return ProfileTable.updateProfileById(this, context, contactIdId);
    }

    @Override
    public String toString() {
        // The address, company and flag fields are left out; readProfile and getUserProfileInfo
        // log this string.
        return "kexinId=" + publicUserId + ",photoId=" + photoId + ",nickName=" + nickName + ",gender=" + gender
                + ",birthday=" + birthday + ",mobile=" + mobile + ",email=" + email;
    }


	/** The profile as last sent to the server; cleared when the profile changes. */
	public UserProfileInfo profileInfo;

	/** The span of the current private-number session, which the call records copy. */
	public long startTime;
	public long endTime;

	/** The account has a cloud space: an e-mail address is bound to it. */
	public boolean isRegisteredCloud(Context context) {
		return SettingDao.hasSetting(AppPreferences.bindedEmailKey, context);
	}
}
