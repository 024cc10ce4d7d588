package ws.cysano.im.model.friends;

import app.chat.list.FriendHandler;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import app.data.DataPacket;

import app.db2.AlbumDataTable;
import app.db2.CallLogDao;
import app.db2.FriendDao;
import app.db2.FriendDetailDao;
import app.db2.PhotoDao;
import app.db2.AppPreferences;

import java.io.Serializable;
import java.util.ArrayList;

import app.guide2.GuideManager;

import app.core2.AppSession;

import app.crypto2.LocalCrypto;

import app.alerts.NotifyRule;

import crypto.CryptoUtil;

import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.StringHelper;
import app.util.TextUtil;

import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.service.GenericService;

/**
 * This class defines the frined object in the application. Has many fields
 * which represent info about friend such as phone number, friend display name,
 * friend image....
 */
public class Friend implements Serializable, Comparable<Friend> {
    /**
     * Changing this value makes Friend objects serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public int id;

    /**
     * The id used to access friend in the app
     */
    public long kID;
    /**
     * User id of the friend
     */
    public long userId;

    /**
     * The id of the friend's photo
     */
    public long phoId;
    /**
     * How many messages from this friend which hasn't been read
     */
    public int unReadMsg;
    /**
     * How many call missing from this friend
     */
    public int unConCall;

    /**
     * The friend's number
     */
    public String number;
    public String nickName;
    public String reserveName;
    public String sortKey;
    public String md5Number;

    /**
     * The authority id of the friend
     */
    public int authorityId;

    public int isNew;
    public boolean isInviteFriend;

    public HistoryBean historyBean;
    public String additionalMsg;

    public int status;

    public boolean isHidden = false; // default is not hidden

    /**
     * The version code of the friend's profile
     */
    public int profileVersionCode;

    public String adressCountry;

    public int osType;
    /**
     * The contact id of the friend
     */
    public long contactsId;

    /**
     * The Income choice of friend. There are two choice Can be used : 0-default
     * ringTone 1-Custom ringTone
     */
    public int incomeChoice = 0;
    /**
     * The Missed ringTone choice identify wether it's use default ringTone or
     * not. There are two choice Can be used : 0-default ringTone 1-Custom
     * ringTone
     */
    public int missedChoice = 0;
    /**
     * The message ringTone choice identify whether it's use default ringTone or
     * not. There are two choice Can be used : 0-default ringTone 1-Custom
     * ringTone
     */
    public int msgChoice = 0;

    public static final int SETDEFAULT = 0;
    public static final int SETCUSTOM = 1;
    /**
     * Incoming call ringtone
     */
    public String incomeCall = "";
    /**
     * Missed call ringtone
     */
    public String missedCall = "";
    /**
     * Chat message ringtone
     */
    public String msgAlert = "";

    public String incomeRing = "default";

    public static final String OFF = "off";
    public static final String DEFAULT = "default";
    public static final String CUSTOM = "custom";

    public static final int MSG_SOUND_OFF = 0;
    public static final int MSG_SOUND_DEFAULT = 1;
    public static final int MSG_SOUND_ICE = 2;
    public static final int MSG_SOUND_GLASS = 3;
    public static final int MSG_SOUND_INSTANT = 4;
    public static final int MSG_SOUND_INSECT = 5;
    public static final int MSG_SOUND_MACHINE = 6;
    public static final int MSG_SOUND_AURORA = 7;
    public static final int MSG_SOUND_RAPID = 8;
    public static final int MSG_SOUND_GOLDEN = 9;
    public static final int MSG_SOUND_TENCE = 10;
    public static final int MSG_SOUND_DRUM = 11;
    public static final int MSG_SOUND_START = 12;
    public static final int MSG_SOUND_BRAINSTORM = 13;
    public static final int MSG_SOUND_PULSE = 14;
    public static final int MSG_SOUND_MAGIC = 15;
    public static final int MSG_SOUND_BIRD = 16;
    public static final int MSG_SOUND_BUBBLE = 17;
    public static final int MSG_SOUND_CAUTION = 18;
    public static final int MSG_SOUND_PLUCK = 19;
    public static final int MSG_SOUND_WHISTLE = 20;
    public static final int MSG_SOUND_KNOCK = 21;
    public static final int MSG_SOUND_HARP = 22;
    public static final int MSG_SOUND_DROP = 23;
    public static final int MSG_SOUND_DROP2 = 24;
    public static final int MSG_SOUND_WITCHCRAFT = 25;
    public static final int MSG_SOUND_WITCHCRAFT2 = 26;
    public static final int MSG_SOUND_HAPPY = 27;
    public static final int MSG_SOUND_RIGHT = 28;
    public static final int MSG_SOUND_SNOOKER = 29;

    public static final String INCOME_CHORDS = "chords";
    public static final String INCOME_LES_PREMIERS_SOURIRES = "les premiers";
    public static final String INCOME_Lady_DY = "lady dy";
    public static final String INCOME_RING = "ring";
    public static final String INCOME_HUMOR = "humor";
    public static final String INCOME_RHYTHM = "rhythm";
    public static final String INCOME_BEACH = "beach";
    public static final String INCOME_RELAX = "relax";
    public static final String INCOME_BRISK = "brisk";
    public static final String INCOME_TAIKO = "taiko";

    public int msgOn = 0; // 2 for off

    public int sendReadAlert = 1;

    public int msgRingOn = 1; // 1 for on, 0 for off

    public int incomeCallOn = 0; // 2 for off

    public String readpush5minssendtime;

    /**
     * Linear scan that returns the first friend whose userId matches, or null when none does.
     */
    public static Friend getMatchedFriendByUserId(ArrayList<Friend> friends, long userIdFromMsg) {
        for (Friend friend : friends) {
            if (friend.userId == userIdFromMsg) {
                return friend;
            }
        }
        return null;
    }

    public Friend(long kID, String number) {
        this.kID = kID;
        this.number = number;
    }

    public Friend(long kID, long userId, String number, String nickName, int osType) {
        this.kID = kID;
        this.userId = userId;
        this.number = number;
        this.osType = osType;
        this.nickName = nickName;
    }

    public Friend(long kID, long userId, String number, int osType) {
        this.kID = kID;
        this.userId = userId;
        this.number = number;
        this.osType = osType;
    }

    public Friend() {

    }

    /**
     * A null cursor leaves every field at its default, because readFromCursor then returns false.
     */
    public Friend(Cursor cursor) {
        readFromCursor(cursor);
    }

    public void getPhoneNumberAndAuthorityId() {
        Context context = AppSession.getInstance().getContext();
        FriendDao.loadFriendNumber(this, context);
    }

    public byte[] getPhoto(Context con) {
        return PhotoDao.getPhotoData(this.phoId, con);
    }

    /**
     * The new photo id is stored only when the insert returns a positive id. The method returns
     * true either way.
     */
    public boolean setPhoto(byte[] data, Context con) {
        DataPacket dataPacket = new DataPacket(2, this.kID, data, this.authorityId);

        int pid = PhotoDao.insertPhoto(dataPacket, con);// Insert
        // photo
        if (pid > 0) {
            this.phoId = pid; // userPhoto
            FriendDao.updatePhotoId(this, con);
        }
        return true;
    }

    /**
     * Returns true whatever updatePhotoData does.
     */
    public boolean updatePhoto(byte[] data, Context con) {
        DataPacket dataPacket = new DataPacket(2, this.kID, data, this.authorityId);
        PhotoDao.updatePhotoData(dataPacket, con);
        return true;

    }

    public boolean deletePhoto(Context con) {
        PhotoDao.deletePhoto(phoId, con);// delete photo
        // Resets phoId before updatePhotoId so the friend row stops pointing at the deleted photo.
        phoId = 0;
        FriendDao.updatePhotoId(this, con);
        return true;
    }

    /**
     * Inserts only when no row with this kID exists, so an existing friend is not changed here;
     * use updateDb for that. The guide is marked shown only on insert, and the method always
     * returns true.
     */
    public boolean writeDb(Context c) {
        if (FriendDao.getFriendById(kID, c) == null) {
            FriendDao.insertFriend(this, c);
            GuideManager.markAddFriendGuideShown();
        }
        return true;
    }

    public boolean updateDb(Context c) {
        return FriendDao.updateFriend(this, c);
    }

    /**
     * The cursor must already be on a row. Returns false only for a null cursor. Where a data
     * column is null, the value is derived from the stored ringtone strings instead.
     */
    public boolean readFromCursor(Cursor cur) {

        if (cur == null) {
            return false;
        } else {
            kID = cur.getLong(cur.getColumnIndex("kId"));
            userId = Long.parseLong(cur.getString(cur.getColumnIndex("userId")));
            // authorityId has to be read before the text columns below, because it is the
            // decryption index.
            authorityId = cur.getInt(cur.getColumnIndex("authorityId"));
            phoId = cur.getLong(cur.getColumnIndex("photo_id"));
            profileVersionCode = cur.getInt(cur.getColumnIndex("profileVersionCode"));
            contactsId = cur.getLong(cur.getColumnIndex("contactId"));
            osType = cur.getInt(cur.getColumnIndex("ostype"));
            missedCall = cur.getString(cur.getColumnIndex("missedcall"));
            msgAlert = cur.getString(cur.getColumnIndex("msgalerts"));
            incomeCall = cur.getString(cur.getColumnIndex("incomecall"));
            incomeRing = cur.getString(cur.getColumnIndex("incomering"));
            String data3 = cur.getString(cur.getColumnIndex("data3"));
            // A stored data3 wins. Otherwise msgAlert equal to "off" (any case) gives 2 and
            // anything else gives 0. This must run before the msgChoice block, which may clear
            // msgAlert to "".
            if (null != data3) {
                msgOn = Integer.parseInt(data3);
            } else {
                // derive from the message alert value when not stored
                if (msgAlert.equalsIgnoreCase(OFF)) {
                    msgOn = 2;
                } else {
                    msgOn = 0;
                }
            }

            String data4 = cur.getString(cur.getColumnIndex("data4"));
            if (null != data4) {
                msgRingOn = Integer.parseInt(data4);
            } else {
                // No stored value means the message ring is on.
                msgRingOn = 1;
            }
            sendReadAlert = cur.getInt(cur.getColumnIndex("data9"));
            readpush5minssendtime = cur.getString(cur.getColumnIndex("data10"));

            String data5 = cur.getString(cur.getColumnIndex("data5"));
            // Same rule as msgOn, using incomeCall. This also has to run before the incomeChoice
            // block clears incomeCall.
            if (null != data5) {
                incomeCallOn = Integer.parseInt(data5);
            } else {
                // derive from the income call value when not stored
                if (incomeCall.equalsIgnoreCase(OFF)) {
                    incomeCallOn = 2;
                } else {
                    incomeCallOn = 0;
                }
            }

            // missed choice
            String data8 = cur.getString(cur.getColumnIndex("data8"));
            if (null != data8) {
                missedChoice = Integer.parseInt(data8);
            } else {
                // Here "default" and "off" match in any case. They are the stored markers rather
                // than a sound, so missedCall is cleared and the default choice is used.
                if (missedCall.equalsIgnoreCase(Friend.DEFAULT) || missedCall.equalsIgnoreCase(Friend.OFF)) {
                    missedChoice = Friend.SETDEFAULT;
                    missedCall = "";
                } else {
                    missedChoice = Friend.SETCUSTOM;
                }
            }

            // income choice
            String data7 = cur.getString(cur.getColumnIndex("data7"));
            if (null != data7) {
                incomeChoice = Integer.parseInt(data7);
            } else {
                // This comparison is case-sensitive. Only exactly "default" or "off" clears
                // incomeCall; any other value counts as a custom ringtone.
                if (incomeCall.equals(Friend.DEFAULT) || incomeCall.equals(Friend.OFF)) {
                    incomeChoice = Friend.SETDEFAULT;
                    incomeCall = "";
                } else {
                    incomeChoice = Friend.SETCUSTOM;
                }
            }

            // message choice
            String data6 = cur.getString(cur.getColumnIndex("data6"));
            if (null != data6) {
                msgChoice = Integer.parseInt(data6);
            } else {
                // Case-sensitive as well, so an upper-case "OFF" is kept as a custom msgAlert.
                if (msgAlert.equals(Friend.DEFAULT) || msgAlert.equals(Friend.OFF)) {
                    msgChoice = Friend.SETDEFAULT;
                    msgAlert = "";
                } else {
                    msgChoice = Friend.SETCUSTOM;
                }
            }

            String mobile = cur.getString(cur.getColumnIndex("mobile"));

            String nickname = cur.getString(cur.getColumnIndex("nickname"));

            String reserveNameFromDB = cur.getString(cur.getColumnIndex("reserveName"));

            String sortKeyFromDB = cur.getString(cur.getColumnIndex("sort_key"));

            // Read as an int; a null column comes back as 0.
            isNew = cur.getInt(cur.getColumnIndex("data1"));

            // stored text values are encrypted
            LocalCrypto crypto = new LocalCrypto();
            if (!StringHelper.isEmpty(mobile)) {
                number = crypto.decryptTextWithIndex(mobile, authorityId);
            }
            if (!StringHelper.isEmpty(nickname)) {
                nickName = crypto.decryptTextWithIndex(nickname, authorityId);
            }

            if (!StringHelper.isEmpty(reserveNameFromDB)) {
                reserveName = crypto.decryptTextWithIndex(reserveNameFromDB, authorityId);
            }

            if (!StringHelper.isEmpty(sortKeyFromDB)) {
                sortKey = crypto.decryptTextWithIndex(sortKeyFromDB, authorityId);
            }
            return true;
        }
    }

    /**
     * Deletes the friend's related data first and the friend row last. The returned value reflects
     * only the final row deletion.
     */
    public boolean deleteDb(Context context) {

        // delete friend's chat messages

        FriendHandler friendHandler = new FriendHandler(context);
        friendHandler.onFriendDeleted(userId);

        // delete friend's calls
        CallLogDao.deleteByKIdAndAuthority(kID, authorityId, context);

        // delete notification
        if (GenericService.notificationManager != null)
            GenericService.notificationManager.cancel((int) kID);

        // delete friend's detail
        FriendDetailDao.deleteFriendDetail(kID, context);

        // delete friend's photo
        PhotoDao.deletePhoto(phoId, context);
        // delete friend's chat photo
        AlbumDataTable.deleteChatImage(userId, context);

        // delete friend's chat video
        AlbumDataTable.deleteChatVideo(userId, context);

        // delete key pair
        CryptoUtil util = new CryptoUtil();
        // The shared AES key pair is keyed by both ids, so the session profile must already be
        // loaded.
        long myId = AppSession.getInstance().getMyProfile().userId;
        util.removeAESKeyPair(userId, myId, 0, context);
        util.removeFriendPubKey(userId, context);

        // delete friend
        return FriendDao.deleteFriend(this, context);
    }

    public void printInfo() {
        StringBuilder sb = new StringBuilder("kexinID=" + kID);
        if (nickName != null) {
            sb.append("nickname=" + nickName);
        }
        CMTracer.info("Friend", sb.toString());
    }

    /**
     * Fills an empty sortKey on both objects from the decoded nickName. Sorting therefore writes
     * sortKey as a side effect, and later comparisons reuse that value.
     */
    @Override
    public int compareTo(Friend another)
    {
        if (StringHelper.isEmpty(this.sortKey)) {
            this.sortKey = TextUtil.decodeText(this.nickName);
        }
        if (StringHelper.isEmpty(another.sortKey)) {
            another.sortKey = TextUtil.decodeText(another.nickName);
        }
        // Sort by sort key
        return this.sortKey.compareTo(another.sortKey);
    }

    /**
     * Builds the notification settings of this friend.
     *
     * @return the notification settings
     */
    public NotifyRule getNotification() {
        NotifyRule ntfyRule = new NotifyRule();
        Context context = AppSession.getInstance().getContext();
        // for chat message notification
        // Deal with chat message alert sound uri is null or not
        if (msgChoice == Friend.SETDEFAULT) {
            ntfyRule.tickerText = null;
        } else {
            if (StringHelper.isEmpty(msgAlert)) {
                ntfyRule.tickerText = null;
            } else {
                ntfyRule.tickerText = msgAlert;
            }
        }
        // Deal with chat message notification on or off
        ntfyRule.msgOn = msgOn;

        // for income call notification
        // Deal with income call ringtone uri is null or not
        if (incomeChoice == Friend.SETDEFAULT) {
            ntfyRule.pstnInviteText = null;
        } else {
            if (StringHelper.isEmpty(incomeCall)) {
                ntfyRule.pstnInviteText = null;
            } else {
                ntfyRule.pstnInviteText = incomeCall;
            }
        }

        ntfyRule.sound = incomeRing;

        // for missed call notification
        // Deal with missed call notification uri is null or not
        if (missedChoice == Friend.SETDEFAULT) {
            ntfyRule.missedCallText = null;
        } else {
            if (StringHelper.isEmpty(missedCall)) {
                ntfyRule.missedCallText = null;
            } else {
                ntfyRule.missedCallText = missedCall;
            }
        }

        // Deal with income call notification on or off
        ntfyRule.incomeCallOn = incomeCallOn;

        // Deal with message ringtone on or off
        // in the foreground the in-app sound switch decides, else use msgRingOn
        if (AppStateUtil.isAppOnTop(context)) {
            if (AppPreferences.getBooleanDefaultTrue("notification_settings_in_app_onetoone_sound", context)) {
                if (msgRingOn != 0) {
                    ntfyRule.soundId = msgRingOn;
                } else {
                    ntfyRule.soundId = 0;

                }
            } else {
                ntfyRule.soundId = 0;
            }
        } else {
            ntfyRule.soundId = msgRingOn;
        }
        // Deal with send read alert turn on or turn off
        ntfyRule.sendReadAlert = sendReadAlert;

        // Logs this friend's stored values. The msgRingOn printed here is the friend's own value,
        // not the one placed in ntfyRule.
        CMTracer.info("friend NotificationData", "userId=" + this.userId + "kId=" + this.kID + " alertMsg=" + this.msgAlert + " alertMsgNotification="
                + this.msgOn + " incomingMsg=" + this.incomeCall + " incomingRingtone=" + this.incomeRing + " missCallMsg=" + this.missedCall
                + " msgRingOn=" + msgRingOn);

        return ntfyRule;
    }

    /**
     * Two friends are equal exactly when their kID values match. A null argument falls through to
     * Object.equals and yields false.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Friend)) {
            return super.equals(o);
        }
        return (kID == ((Friend) o).kID);

    }

    @Override
    public int hashCode() {
        return (int) (kID ^ (kID >>> 32));
    }

    /**
     * Name preference is reserveName, then nickName, then kID as text, so the result is never
     * empty.
     */
    public String getName() {
        if (!StringHelper.isEmpty(reserveName)) {
            return reserveName;
        } else if (!StringHelper.isEmpty(nickName)) {
            return nickName;
        } else {
            return "" + kID;
        }
    }

    /** The tag of the last presence change the client was told of. */
    public static long presenceTag;
}
