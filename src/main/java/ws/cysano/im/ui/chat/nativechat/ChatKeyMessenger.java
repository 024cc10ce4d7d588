package ws.cysano.im.ui.chat.nativechat;

import android.content.Context;
import android.util.Base64;

import app.core2.AppSession;

import org.json.JSONArray;

import crypto.CryptoUtil;
import app.db2.CircleMemberDao;
import app.profile.UserProfile;
import app.util.CMTracer;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

public class ChatKeyMessenger {

    // Meta is a NUL-terminated JSON array: [type tag, id, id, own public key]
    public static byte[] buildKeyRequestMeta(long targetId, long circleId, int groupType) {
        UserProfile myProfile = AppSession.getInstance().getMyProfile();
        JSONArray jsonArray = new JSONArray();
        if (groupType != 0) {
            if (groupType == 1) {
                jsonArray.put("3_0_3");
                jsonArray.put(myProfile.userId);
                jsonArray.put(circleId);
            } else if (groupType == 2) {
                jsonArray.put("3_0_1");
                jsonArray.put(circleId);
                jsonArray.put(circleId);
            } else if (groupType == 3) {
                jsonArray.put("3_0_0");
                jsonArray.put(circleId);
                jsonArray.put(circleId);
            }
        } else {
            jsonArray.put("3_0_2");
            jsonArray.put(myProfile.userId);
            jsonArray.put(0);
        }
        jsonArray.put(new CryptoUtil().getMyPubKeyBase64());
        return (jsonArray.toString() + "\u0000").getBytes();
    }

    public static void sendAesKeyRequest(long targetId, long circleId, int groupType) {
        CMTracer.debug("sendRequestAeskey", "targetId = " + targetId + " circleId = " + circleId + " groupType = " + groupType);
        DtMessage dtMessage = new DtMessage();
        dtMessage.enumMsgType = 12;
        dtMessage.msgSubType = 35;
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.msgContentLen = 0;
        dtMessage.pUTF8_Content = null;
        byte[] meta = buildKeyRequestMeta(targetId, circleId, groupType);
        dtMessage.pUTF8_Meta = meta;
        dtMessage.msgMetaLen = meta.length;
        Jucore.getInstance().getMessageInstance().SendMsgToUser(targetId, dtMessage, 768, true);
    }

    // For groups, falls back to the key stored under the target id itself
    public boolean isKeyAvailable(long targetId, long circleId, int groupType) {
        if (groupType == 0) {
            return CryptoUtil.hasAESKey(targetId, circleId, groupType);
        }
        boolean hasKey = CryptoUtil.hasAESKey(targetId, circleId, groupType);
        return !hasKey ? CryptoUtil.hasAESKey(targetId, targetId, groupType) : hasKey;
    }

    public final byte[] buildAesKeyMeta(long targetId, int groupType, byte[] encryptedKey) {
        UserProfile myProfile = AppSession.getInstance().getMyProfile();
        JSONArray jsonArray = new JSONArray();
        if (groupType != 0) {
            if (groupType == 1) {
                jsonArray.put("3_0_3");
                jsonArray.put(myProfile.userId);
                jsonArray.put(targetId);
            } else if (groupType == 2) {
                jsonArray.put("3_0_1");
                jsonArray.put(targetId);
                jsonArray.put(targetId);
            } else if (groupType == 3) {
                jsonArray.put("3_0_0");
                jsonArray.put(targetId);
                jsonArray.put(targetId);
            }
        } else {
            jsonArray.put("3_0_2");
            jsonArray.put(myProfile.userId);
            jsonArray.put(0);
        }
        jsonArray.put(Base64.encodeToString(encryptedKey, 2));
        return (jsonArray.toString() + "\u0000").getBytes();
    }

    public void distributeAesKey(long fromId, long targetId, int groupType, Context context, long friendId) {
        String aesKey;
        CryptoUtil cryptoUtil = new CryptoUtil();
        if (groupType == 0) {
            aesKey = CryptoUtil.getAESKeyString(friendId, 0, groupType, context);
            if (aesKey != null) {
                sendAesKeyToUsers(cryptoUtil, targetId, aesKey, groupType, new long[]{friendId});
                return;
            }
            return;
        }
        String groupKey = CryptoUtil.getAESKeyString(targetId, AppSession.getInstance().getMyProfile().userId, groupType, context);
        if (groupKey == null) {
            groupKey = CryptoUtil.getAESKeyString(targetId, targetId, groupType, context);
        }
        if (groupKey != null) {
            sendAesKeyToUsers(cryptoUtil, targetId, groupKey, groupType, new long[]{friendId});
        }
    }

    // Encrypts the AES key with each user's RSA key and sends it to that user
    public final void sendAesKeyToUsers(CryptoUtil cryptoUtil, long targetId, String aesKey, int groupType, long[] userIds) {
        CMTracer.debug("KeyUsageInChat", "targetId = " + targetId + " groupType = " + groupType + " userIdArray =" + userIds);
        for (long userId : userIds) {
            byte[] encryptedKey = cryptoUtil.rsaEncryptWithFriendKey(userId, aesKey.getBytes());
            if (encryptedKey != null) {
                CMTracer.debug("KeyUsageInChat", "create aesKeyWithRSAEncrypt AESKEY--------------------- aesKey.length() = " + aesKey.length());
                CMTracer.debug("KeyUsageInChat", "create aesKeyWithRSAEncrypt ------------------aesKeyWithRSAEncrypt.length = " + encryptedKey.length);
                sendEncryptedAesKey(userId, targetId, groupType, encryptedKey);
            }
        }
    }

    public void sendEncryptedAesKey(long userId, long targetId, int groupType, byte[] encryptedKey) {
        DtMessage dtMessage = new DtMessage();
        dtMessage.enumMsgType = 12;
        dtMessage.msgSubType = 34;
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.msgContentLen = 0;
        dtMessage.pUTF8_Content = null;
        byte[] meta = buildAesKeyMeta(targetId, groupType, encryptedKey);
        dtMessage.pUTF8_Meta = meta;
        dtMessage.msgMetaLen = meta.length;
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, dtMessage, 768, true);
    }

    public final long[] getTargetUserIds(Context context, int groupType, long targetId) {
        long[] userIds;
        AppSession.getInstance();
        if (groupType == 0) {
            userIds = new long[]{targetId};
        } else if (1 == groupType || 3 == groupType) {
            userIds = CircleMemberDao.listData1Ids(targetId, context);
        } else if (2 == groupType) {
            userIds = CircleMemberDao.listData1Ids(targetId, context);
        } else {
            userIds = null;
        }
        return userIds;
    }

    public void initChatKey(long targetId, long circleId, int groupType, Context context, int keyFlag, long[] userIds) {
        CryptoUtil cryptoUtil = new CryptoUtil();
        if (!isKeyAvailable(targetId, circleId, groupType)) {
            String aesKey = cryptoUtil.getAESKeysBase64(targetId, circleId, groupType, context);
            if (groupType == 0) {
                cryptoUtil.addAESKeyFromBase64(targetId, circleId, groupType, aesKey, keyFlag, context);
            } else {
                cryptoUtil.addAESKeyFromBase64(targetId, targetId, groupType, aesKey, keyFlag, context);
            }
            if (userIds != null) {
                sendAesKeyToUsers(cryptoUtil, targetId, aesKey, groupType, userIds);
            }
        }
    }

    public void refreshChatKey(long targetId, long circleId, int groupType, Context context, int keyFlag) {
        CryptoUtil cryptoUtil = new CryptoUtil();
        boolean keyAvailable = isKeyAvailable(targetId, circleId, groupType);
        long[] targetUserIds = getTargetUserIds(context, groupType, targetId);
        if (!keyAvailable) {
            String aesKey = cryptoUtil.getAESKeysBase64(targetId, circleId, groupType, context);
            if (groupType == 0) {
                cryptoUtil.addAESKeyFromBase64(targetId, circleId, groupType, aesKey, keyFlag, context);
            } else {
                cryptoUtil.addAESKeyFromBase64(targetId, targetId, groupType, aesKey, keyFlag, context);
            }
            if (targetUserIds != null) {
                sendAesKeyToUsers(cryptoUtil, targetId, aesKey, groupType, targetUserIds);
            }
        }
    }

    public void resendChatKey(long targetId, long circleId, int groupType, Context context, int keyFlag, long[] userIds) {
        CryptoUtil cryptoUtil = new CryptoUtil();
        if (isKeyAvailable(targetId, circleId, groupType)) {
            String aesKey = CryptoUtil.getAESKeyString(targetId, targetId, groupType, context);
            if (aesKey == null) {
                aesKey = CryptoUtil.getAESKeyString(targetId, circleId, groupType, context);
            }
            if (userIds != null) {
                sendAesKeyToUsers(cryptoUtil, targetId, aesKey, groupType, userIds);
            }
        }
    }
}
