package app.circle;

import android.content.Context;
import android.database.Cursor;

import app.circle.groupmsg.GroupChatInfo;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.db2.FriendDetailDao;

import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.model.friends.Friend;

/**
 * A friend with the profile details the friend published (the "friendDetail" row under the
 * friend's kID). The text details are stored encrypted with the current user's index, as
 * FriendDetailDao writes them.
 */
public class FriendDetail extends Friend {
    private static final long serialVersionUID = 1L;

    public int gender;
    public int countryId;
    public int countryCode;
    public String countryName;
    public String province;
    public String state;
    public String city;
    public String district;
    public String email;
    public String phone;
    public String birthday;
    public String company;
    public String aboutMe;
    public String extraData;
    public String presenceMessage;

    public FriendDetail() {
    }

    public FriendDetail(Friend friend) {
        id = friend.id;
        kID = friend.kID;
        userId = friend.userId;
        number = friend.number;
        nickName = friend.nickName;
        reserveName = friend.reserveName;
        phoId = friend.phoId;
        authorityId = friend.authorityId;
        profileVersionCode = friend.profileVersionCode;
        osType = friend.osType;
        contactsId = friend.contactsId;
    }

    public FriendDetail(GroupChatInfo member) {
        kID = member.contactKId;
        userId = member.userId;
        nickName = member.nickname;
    }

    /** Reads the details of the row the cursor is on. */
    public void loadFromCursor(Cursor cursor) {
        LocalCrypto crypt = new LocalCrypto();
        int index = AppSession.getInstance().getCurrentUserId();
        kID = cursor.getLong(cursor.getColumnIndex("kId"));
        gender = cursor.getInt(cursor.getColumnIndex("gender"));
        countryId = cursor.getInt(cursor.getColumnIndex("countryId"));
        countryName = cursor.getString(cursor.getColumnIndex("countryName"));
        city = crypt.decryptTextWithIndex(cursor.getString(cursor.getColumnIndex("city")), index);
        state = crypt.decryptTextWithIndex(cursor.getString(cursor.getColumnIndex("state")), index);
        email = crypt.decryptTextWithIndex(cursor.getString(cursor.getColumnIndex("email")), index);
        birthday = crypt.decryptTextWithIndex(cursor.getString(cursor.getColumnIndex("birthday")), index);
        company = crypt.decryptTextWithIndex(cursor.getString(cursor.getColumnIndex("company")), index);
        aboutMe = crypt.decryptTextWithIndex(cursor.getString(cursor.getColumnIndex("aboutMe")), index);
        extraData = crypt.decryptTextWithIndex(cursor.getString(cursor.getColumnIndex("data1")), index);
    }

    /** Fills the details from the stored row of this kID; nothing changes without one. */
    public void load(Context context) {
        FriendDetailDao.refreshFriendDetail(this, context);
    }

    public void loadDetails(Context context) {
        load(context);
    }

    /** Takes the details of the profile the friend published. */
    public void updateFromProfile(UserProfileInfo profile, Context context) {
        if (profile.publicUserId != 0) {
            kID = profile.publicUserId;
        }
        userId = profile.userID;
        profileVersionCode = profile.profileVersionCode;
        if (profile.fullName != null) {
            nickName = profile.fullName;
        }
        gender = profile.enum_gender_type;
        countryName = profile.address_country;
        state = profile.address_state;
        city = profile.address_city;
        email = profile.email;
        phone = profile.phone;
        birthday = profile.birthday;
        company = profile.company;
        aboutMe = profile.aboutme;
    }

    /** Stores the friend (when new) and its details. */
    @Override
    public boolean writeDb(Context context) {
        super.writeDb(context);
        if (FriendDetailDao.getFriendDetail(kID, context) == null) {
            return FriendDetailDao.insertFriendDetail(this, context);
        }
        return FriendDetailDao.updateFriendDetail(this, context);
    }

    @Override
    public boolean updateDb(Context context) {
        super.updateDb(context);
        return FriendDetailDao.updateFriendDetail(this, context);
    }
}
