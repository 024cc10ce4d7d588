/*
 * Keeps the user's own profile in the myProfile table. The readers only look at the first row,
 * clearProfile deletes every row, and updateHeadPath rewrites all rows at once. The text fields
 * (head path, name, birthday, mobile, email, city, state, company, about-me) are encrypted with
 * CipherFacade before writing and decrypted after reading; the head path also loses its PathUtil2
 * prefix before encryption and gets it back after decryption. The ids, gender and version codes
 * are stored as they are. The country is stored as its countryId and turned back into a Country
 * through CountryList. saveProfile inserts the row, and the update methods change only rows that
 * already exist.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.crypto.CipherFacade;
import app.data.Country;
import app.data.CountryList;
import app.profile.UserProfile;
import app.util.CMTracer;
import app.util.PathUtil2;
import app.util.StringHelper;

public abstract class ProfileTable
{

    /**
     * 清空myProfile表
     *
     * @param context 应用上下文
     */
    public static void clearProfile(Context context)
    {
        DatabaseManager tdManager = DatabaseManager.getInstance(context);
        SQLiteDatabase database = tdManager.getWritableDatabase();
        String table = "myProfile";
        // A delete with a null where clause removes every row in the table.
        database.delete(table, null, null);
        DatabaseManager.closeDatabase(database, null);
    }

    public static Country getCountry(int countryId, Context context)
    {
        // A new CountryList is built for each lookup. The countryId 0 that saveProfile writes when
        // no country is set goes through the same lookup.
        CountryList countryList = new CountryList(context);
        return countryList.getCountryById(countryId);
    }

    /**
     * 根据context 读取数据库，返回myProfile表中的记录数
     *
     * @param context 应用上下文
     */
    public static int getProfileCount(Context context)
    {
        DatabaseManager tdManager = DatabaseManager.getInstance(context);
        SQLiteDatabase database = tdManager.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        // This counts every row, but the readers below only use the first, so any rows beyond one
        // are ignored by them.
        sql.append("select count(*)").append(" from myProfile ");
        Cursor cur = database.rawQuery(sql.toString(), null);
        int count = 0;
        if (cur.moveToFirst())
        {
            count = cur.getInt(0);
        }
        DatabaseManager.closeDatabase(database, cur);
        return count;
    }

    /**
     * 根据context 读取数据库，都出myProfile表格中得kexinId记录值
     *
     * @param context 应用上下文
     */
    public static String getKexinId(Context context)
    {
        DatabaseManager tdManager = DatabaseManager.getInstance(context);
        SQLiteDatabase database = tdManager.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("select * from myProfile");
        Cursor cur = database.rawQuery(sql.toString(), null);
        String myKexinId = null;
        // The kexinId column is read as a long and turned into decimal text, so 10023 becomes
        // "10023". An empty table gives null.
        if (cur.getCount() > 0 && cur.moveToFirst())
        {
            myKexinId = String.valueOf(cur.getLong(cur.getColumnIndex("kexinId")));
        }
        DatabaseManager.closeDatabase(database, cur);
        return myKexinId;
    }

    /**
     * //读取MyProfile
     */
    public static void readProfile(UserProfile newProfile, Context context)
    {
        if (newProfile == null)
        {
            newProfile = new UserProfile();
        }
        DatabaseManager tdManager = DatabaseManager.getInstance(context);
        SQLiteDatabase database = tdManager.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("select * from myProfile");
        Cursor cur = database.rawQuery(sql.toString(), null);

        CipherFacade cipher  = new CipherFacade();
        // Only the first row is read. An empty table leaves the passed profile untouched, and
        // because the method returns nothing, callers read the result from the object they passed
        // in.
        if (cur.getCount() > 0)
        {
            cur.moveToFirst();
            String headPath = cur.getString(cur.getColumnIndex("headPath"));
            String fullname = cur.getString(cur.getColumnIndex("fullName"));
            CMTracer.debugLog("logMyProfile", "MyProfileTableOperation readProfile "
                                                     + " fullName " + fullname, false);
            String birthday = cur.getString(cur.getColumnIndex("birthday"));
            String mobile = cur.getString(cur.getColumnIndex("mobile"));
            String email = cur.getString(cur.getColumnIndex("email"));
            String city = cur.getString(cur.getColumnIndex("city"));
            String state = cur.getString(cur.getColumnIndex("state"));
            String company = cur.getString(cur.getColumnIndex("company"));
            String aboutMe = cur.getString(cur.getColumnIndex("aboutme"));
            // These columns are stored unencrypted and copied straight across: kexinId goes into
            // publicUserId, and friendVersionCode into profileVersion.
            newProfile.userId = cur.getLong(cur.getColumnIndex("userId"));
            newProfile.publicUserId = cur.getLong(cur.getColumnIndex("kexinId"));
            newProfile.setGender(cur.getString(cur.getColumnIndex("gender")));
            newProfile.profileVersionCode = cur.getInt(cur.getColumnIndex("versionCode"));
            newProfile.profileVersion = cur.getInt(cur.getColumnIndex("friendVersionCode"));
            // Each encrypted column is decrypted only when it is non-empty, so a null or empty
            // column leaves the matching field as it was. The head path gets its prefix added
            // after decryption, undoing the removePrefix-then-encrypt done by the save and update
            // methods.
            if (!StringHelper.isNullOrEmpty(headPath))
            {
                newProfile.photoId = PathUtil2.addPrefix(cipher.decrypt(headPath));
            }
            if (!StringHelper.isNullOrEmpty(fullname))
            {
                newProfile.nickName = cipher.decrypt(fullname);
            }
            if (!StringHelper.isNullOrEmpty(birthday))
            {
                newProfile.birthday = cipher.decrypt(birthday);
            }
            if (!StringHelper.isNullOrEmpty(mobile))
            {
                newProfile.mobile = cipher.decrypt(mobile);
            }
            if (!StringHelper.isNullOrEmpty(email))
            {
                newProfile.email = cipher.decrypt(email);
            }
            if (!StringHelper.isNullOrEmpty(city))
            {
                newProfile.addressCity = cipher.decrypt(city);
            }
            if (!StringHelper.isNullOrEmpty(state))
            {
                newProfile.addressState = cipher.decrypt(state);
            }
            if (!StringHelper.isNullOrEmpty(company))
            {
                newProfile.company = cipher.decrypt(company);
            }
            if (!StringHelper.isNullOrEmpty(aboutMe))
            {
                newProfile.aboutMe = cipher.decrypt(aboutMe);
            }
            // The stored countryId is resolved back into a Country object through getCountry.
            int country = cur.getInt(cur.getColumnIndex("countryId"));
            newProfile.addressCountry = getCountry(country, context);
        }
        DatabaseManager.closeDatabase(database, cur);
    }

    /**
     * Reads the same first row as readProfile but copies only the unencrypted columns and the
     * country, so no CipherFacade work is done.
     */
    public static void readProfileBasic(UserProfile newProfile, Context context)
    {
        if (newProfile == null)
        {
            newProfile = new UserProfile();
        }
        DatabaseManager tdManager = DatabaseManager.getInstance(context);
        SQLiteDatabase database = tdManager.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("select * from myProfile");
        Cursor cur = database.rawQuery(sql.toString(), null);

        if (cur.getCount() > 0 && cur.moveToFirst())
        {
            newProfile.userId = cur.getLong(cur.getColumnIndex("userId"));
            newProfile.publicUserId = cur.getLong(cur.getColumnIndex("kexinId"));
            newProfile.setGender(cur.getString(cur.getColumnIndex("gender")));
            newProfile.profileVersionCode = cur.getInt(cur.getColumnIndex("versionCode"));
            newProfile.profileVersion = cur.getInt(cur.getColumnIndex("friendVersionCode"));
            int country = cur.getInt(cur.getColumnIndex("countryId"));
            newProfile.addressCountry = getCountry(country, context);
        }
        DatabaseManager.closeDatabase(database, cur);
    }

    /**
     * 初次保存时，用户的所有个人信息数据
     *
     * @return 保存结果
     */
    public static boolean saveProfile(UserProfile newProfile, Context context)
    {
        if ((newProfile != null) && (context != null))
        {
            CMTracer.debugLog("logMyProfile", "MyProfileTableOperation setMyProfile "
                                                     + newProfile.toString(), false);

            CipherFacade cyhper = new CipherFacade();

            // The prefix is removed before encryption, so the stored head path never carries it;
            // readProfile adds it back after decrypting.
            String headpath = cyhper.encrypt(PathUtil2.removePrefix(newProfile.photoId));
            String fullname = cyhper.encrypt(newProfile.nickName);
            CMTracer.debugLog("logMyProfile", "MyProfileTableOperation setMyProfile "
                                                     + " fullName encryptText " + fullname, false);
            String birthday = cyhper.encrypt(newProfile.birthday);
            String mobile = cyhper.encrypt(newProfile.mobile);
            String email = cyhper.encrypt(newProfile.email);
            String city = cyhper.encrypt(newProfile.addressCity);
            String state = cyhper.encrypt(newProfile.addressState);
            String company = cyhper.encrypt(newProfile.company);
            String aboutme = cyhper.encrypt(newProfile.aboutMe);
            ContentValues values = new ContentValues();
            values.put("userId", newProfile.userId);
            // userId and publicUserId are stored unencrypted. publicUserId goes into the kexinId
            // column, which getKexinId reads.
            values.put("kexinId", newProfile.publicUserId);

            values.put("gender", newProfile.getGender());
            values.put("versionCode", newProfile.profileVersionCode);
            values.put("friendVersionCode", newProfile.profileVersion);
            values.put("aboutme", aboutme);
            values.put("birthday", birthday);
            values.put("city", city);
            values.put("company", company);
            // When no country is set, countryId 0 is stored and the case is logged, so the insert
            // always writes a value for this column.
            if (newProfile.getAddressCountry(context) != null)
            {
                values.put("countryId", newProfile.getAddressCountry(context).countryId);
            }
            else
            {
                CMTracer.info("MyProfileTableOperation",
                        "-----------------setMyProfile addresscountry is null-------");
                values.put("countryId", 0);
            }
            values.put("email", email);
            values.put("fullName", fullname);
            values.put("headPath", headpath);
            values.put("mobile", mobile);
            values.put("state", state);
            DatabaseManager tdManager = DatabaseManager.getInstance(context);
            SQLiteDatabase database = tdManager.getWritableDatabase();
            String table = "myProfile";

            // 插入失败则返回false
            if (database.insert(table, null, values) < 1)
            {
                DatabaseManager.closeDatabase(database, null);
                return false;
            }
            DatabaseManager.closeDatabase(database, null);
            return true;
        }
        return false;
    }

    /**
     * 更新headPath
     *
     * @return 更新结果
     */
    public static boolean updateHeadPath(String userProfileHeadPathStr, Context context)
    {
        // A null path or a null context returns false without opening the database.
        if (userProfileHeadPathStr != null && context != null)
        {
            CMTracer.debugLog("logMyProfile", "MyProfileTableOperation updateHeadPic "
                                                     + userProfileHeadPathStr, false);
            CipherFacade cyhper = new CipherFacade();
            // The head path has its prefix removed and is then encrypted, matching the form
            // saveProfile writes.
            String headPath = cyhper.encrypt(PathUtil2.removePrefix(userProfileHeadPathStr));
            ContentValues cValues = new ContentValues();
            cValues.put("headPath", headPath);
            DatabaseManager tdManager = DatabaseManager.getInstance(context);
            SQLiteDatabase database = tdManager.getWritableDatabase();
            String table = "myProfile";
            String whereClause = null;
            String[] whereArgs = null;
            // A null where clause updates the headPath of every row. The method returns true even
            // when the table is empty and nothing changes.
            database.update(table, cValues, whereClause, whereArgs);
            DatabaseManager.closeDatabase(database, null);
            return true;
        }
        return false;

    }

    /**
     * 更新myProfile表格中的相关数据
     *
     * @return 是否更新成功
     */
    public static boolean updateProfile(UserProfile newProfile, Context context)
    {
        if (newProfile != null && context != null)
        {
            CMTracer.debugLog("logMyProfile", "MyProfileTableOperation updateMyProfile "
                                                     + newProfile.toString(), false);
            CipherFacade cyhper = new CipherFacade();
            String headPath = cyhper.encrypt(PathUtil2.removePrefix(newProfile.photoId));
            String fullname = cyhper.encrypt(newProfile.nickName);
            CMTracer.debugLog("logMyProfile", "MyProfileTableOperation updateMyProfile "
                                                     + " fullName " + fullname, false);
            String birthday = cyhper.encrypt(newProfile.birthday);
            String mobile = cyhper.encrypt(newProfile.mobile);
            String email = cyhper.encrypt(newProfile.email);
            String city = cyhper.encrypt(newProfile.addressCity);
            String state = cyhper.encrypt(newProfile.addressState);
            String company = cyhper.encrypt(newProfile.company);
            String aboutme = cyhper.encrypt(newProfile.aboutMe);
            ContentValues cValues = new ContentValues();
            cValues.put("aboutme", aboutme);
            cValues.put("birthday", birthday);
            cValues.put("city", city);
            cValues.put("company", company);
            // Unlike saveProfile, a null country leaves the stored countryId as it is instead of
            // writing 0.
            if (newProfile.getAddressCountry(context) != null)
            {
                cValues.put("countryId", newProfile.getAddressCountry(context).countryId);
            }
            cValues.put("email", email);
            cValues.put("fullName", fullname);
            // userId and kexinId are not among these values, so the matched row keeps its existing
            // ones.
            cValues.put("gender", newProfile.getGender());
            cValues.put("headPath", headPath);
            cValues.put("mobile", mobile);
            cValues.put("state", state);
            cValues.put("versionCode", newProfile.profileVersionCode);
            cValues.put("friendVersionCode", newProfile.profileVersion);
            DatabaseManager tdManager = DatabaseManager.getInstance(context);
            SQLiteDatabase database = tdManager.getWritableDatabase();
            String table = "myProfile";
            // Only rows whose userId equals newProfile.userId change. If none match, nothing is
            // written, but true is still returned.
            String whereClause = "userId = ?";
            String[] whereArgs = new String[] {""+newProfile.userId};
            database.update(
                    table,
                    cValues,
                    whereClause,
                    whereArgs);
            DatabaseManager.closeDatabase(database, null);
            return true;
        }
        return false;
    }

    /**
     * Matches rows by the id argument and also rewrites userId and kexinId from the profile. This
     * lets it move the row to a new user: with id 100 and newProfile.userId 200, the row whose
     * userId is 100 ends up with userId 200.
     */
    public static boolean updateProfileById(UserProfile newProfile, Context context, long id)
    {
        if (newProfile != null && context != null)
        {
            CMTracer.debugLog("logMyProfile", "MyProfileTableOperation updateMyProfileEx "
                                                     + newProfile.toString(), false);
            CipherFacade cyhper = new CipherFacade();
            String headPath = cyhper.encrypt(PathUtil2.removePrefix(newProfile.photoId));
            String fullname = cyhper.encrypt(newProfile.nickName);
            CMTracer.debugLog("logMyProfile", "MyProfileTableOperation updateMyProfileEx "
                                                     + " fullName encryptText " + fullname, false);
            String birthday = cyhper.encrypt(newProfile.birthday);
            String mobile = cyhper.encrypt(newProfile.mobile);
            String email = cyhper.encrypt(newProfile.email);
            String city = cyhper.encrypt(newProfile.addressCity);
            String state = cyhper.encrypt(newProfile.addressState);
            String company = cyhper.encrypt(newProfile.company);
            String aboutme = cyhper.encrypt(newProfile.aboutMe);
            ContentValues cValues = new ContentValues();
            cValues.put("aboutme", aboutme);
            cValues.put("birthday", birthday);
            cValues.put("city", city);
            cValues.put("company", company);
            cValues.put("countryId", newProfile.getAddressCountry(context).countryId);
            cValues.put("email", email);
            cValues.put("fullName", fullname);
            cValues.put("gender", newProfile.getGender());
            cValues.put("headPath", headPath);
            cValues.put("mobile", mobile);
            cValues.put("state", state);
            cValues.put("versionCode", newProfile.profileVersionCode);
            cValues.put("friendVersionCode", newProfile.profileVersion);
            cValues.put("kexinId", newProfile.publicUserId);
            cValues.put("userId", newProfile.userId);
            DatabaseManager tdManager = DatabaseManager.getInstance(context);
            SQLiteDatabase database = tdManager.getWritableDatabase();

            String table = "myProfile";
            String whereClause = "userId = ?";
            // The id is bound as its decimal string against the userId column. No row count is
            // checked, so true is returned whether or not a row matched.
            String[] whereArgs = new String[] {id + ""};
            database.update(table, cValues, whereClause, whereArgs);
            DatabaseManager.closeDatabase(database, null);
            CMTracer.info("MyProfileTableOperation",
                    "-----------------updateMyProfileEx---------------");
            return true;
        }
        return false;
    }

}
