package app.db2;

/**
 * The tables of the app's database, created by DatabaseManager.onCreate. Columns are declared
 * without types, so SQLite keeps each value as the DAOs write it; the few that the DAOs compare
 * with a bound argument (always text) or a number literal are integer, so that those match.
 */
final class Schema {
    static final String[] TABLES = {
        "create table privatephone (_id integer primary key autoincrement, userId, phoneNumber, lastUpdateTime, data)",
        "create table callplan (_id integer primary key autoincrement, userId, phoneNum, planId, data)",
        "create table phoneorder (_id integer primary key autoincrement, userId, orderId, status, callPlanId, coupon, productId, paymentId, type, phoneNumber)",
        "create table callplansetting (_id integer primary key autoincrement, owner, name, value)",
        "create table callplanpref (_id integer primary key autoincrement, userId, name, value)",
        "create table LoginSuccessLogTable (_id integer primary key autoincrement, userId, deviceId, userName, sessionNum default 0,"
            + " photoSendNum default 0, photoReceiveNum default 0, messageSendNum default 0, phoneCallTime default 0, errorNum default 0,"
            + " totalDuration default 0, location, lastUpdateTime, firstSeenTime)",
        "create table LoginFailedLogTable (_id integer primary key autoincrement, title, subtitle, location, path, url, time)",
        "create table matchedfriend (_id integer primary key autoincrement, userId, contactId, authorityId, nickName, phoneNumber, hidden default 0)",
        "create table eventlog (_id integer primary key autoincrement, event, value, time)",
        // The tables of the other DAOs of this package, with the columns their queries name.
        "create table if not exists aesKeyChain (_id integer primary key autoincrement, authorityId, chatId, keyBytes)",
        "create table if not exists album (_id integer primary key autoincrement, aId, al, albumName, albumSubType integer, albumType integer, authorityId integer, backupState, defaultFlag integer, deleteTimeFlag, field1, field2, field3, field4, imageUrl, msgId, orderId, receiveTime, sendOtherFlag, videoFlag, videoTime, videoUrl)",
        "create table if not exists albumdata (_id integer primary key autoincrement, aId integer, al, albumName, albumSubType, albumType integer, authorityId integer, backupState integer default 0, defaultFlag, deleteTimeFlag, field1, field2 integer, field3, field4, imageUrl, msgId integer, orderId, receiveTime, sendOtherFlag, videoFlag, videoTime, videoUrl)",
        "create table if not exists autoaddfriend (_id integer primary key autoincrement, authorityId, inviteId)",
        "create table if not exists briveToManagerInChat (id integer primary key autoincrement, authorityId, briveToPreviousAlarmTime, data1, data2, gatewayBackup, gatewayBackupPids, gatewayPrimary, gatewayPrimaryPids, phoneNumber)",
        "create table if not exists calllog (id integer primary key autoincrement, authorityId, callDate, callTime, callType, contactId, Declined, hasRead integer, isMissedCall integer, isVoipCall integer, kId, missed, phoneNumber)",
        "create table if not exists chatgroup (id integer primary key autoincrement, authorityId integer, data1, data2, data3, data4, data5, data6, data7, data8, groupId, groupName, groupOwnerId, groupType integer, isTop, lastLockLevel, lastLockTime, serverId)",
        "create table if not exists chatgroupmessage (_id integer primary key autoincrement, aeskeyDecryptFailed, albumlevel, authorityId, block, block_modify, cgm, chatGroupId integer, chatterName, data1, data2, data3, data4, data5, data6, data7, data8, deleteCount, deleteMessageInIdArray, faceIndex, fileObjectId integer, fileProgress, groupId, groupName, groupOwnerId, groupType, id, isDeleteFromRemote integer, isReadedFlag integer, isSelf integer, jucoreMsgId integer, kexinId, lastLockLevel, lastLockTime, lockBeginTime, lockLevel integer, lockTime, maxId, message, messageHigh, messagesum, messgeType integer, modify_flag, nums, readedCount, receiverReceivedFlag integer, senderReceivedReceiverReadTime, senderReceivedTime, serverId, subMessage, time)",
        "create table if not exists chatgroupmember (id integer primary key autoincrement, authorityId, chatGroupId, data3, data7, data8, groupId, groupName, groupOwnerId, groupType, kexinId, lastLockLevel, lastLockTime, serverId, userId)",
        "create table if not exists chatpersonalset (_id integer primary key autoincrement, authorityId, bgimageid, bgimagePath, fontsize)",
        "create table if not exists circlemember (id integer primary key autoincrement, authorityId, cId, circle_name, circleId, data1, data2, data3, data4, data5, data6, data7, data8, data9, isHidden, kId)",
        "create table if not exists circle (id integer primary key autoincrement, authorityId, cId, circle_name, circleId integer, data1, data2, data3, data4, data5, data6, data7, data8, data9, isHidden)",
        "create table if not exists FriendControlMsg (id integer primary key autoincrement, authorityId, data1, isReceive, mateData, msgSubType, msgType, userId)",
        "create table if not exists friend (_id integer primary key autoincrement, authorityId, confirm, contactId, data1, data10, data2, data3, data4, data5, data6, data7, data8, data9, incomecall, incomering, kId, missedcall, mobile, msgalerts, nickname, ostype, photo_id, profileVersionCode, reserveName, sort_key, userId)",
        "create table if not exists friendDetail (_id integer primary key autoincrement, aboutMe, birthday, city, company, countryId, countryName, data1, email, gender, kId, state)",
        "create table if not exists grouprecommend (id integer primary key autoincrement, address_city, address_country, address_state, authorityId, data1, gender, groupid, groupownerId, headPhoto, name, recommendedid, recommendedpublicid, recommenderId, recommenderpublicId, recommendTime, status)",
        "create table if not exists hiddencontactsdetail (id integer primary key autoincrement, authorityId, data1, data2, firstName, hcId, lastName, md5Value, middleName, photo, photoId, sort_key, subType, type, value)",
        "create table if not exists hiddencontacts (id integer primary key autoincrement, authorityId, data1, data2, firstName, hcId, lastName, md5Value, middleName, photoId, sort_key, subType, type, value)",
        "create table if not exists invitefriend (id integer primary key autoincrement, authorityId, data1, kexinId, nickName, osType, phoneNumber, userId)",
        "create table if not exists kexinuser (id integer primary key autoincrement, aeskey, answer, data1, data2, data3, data4, data5, data6, data8, decoy, isMainPassword, main, parentId, password, question, voicePassword)",
        "create table if not exists localAesKey (id integer primary key autoincrement, keyBytes, ownerId, secondOwnerId)",
        "create table if not exists appLock (id integer primary key autoincrement, appName, authorityId integer, imageType, imgPath, isLockOn integer, packageName, resId, showPwdInput)",
        "create table if not exists lockscreen (_id integer primary key autoincrement, imageName, imagePath, imageType, resId, bucketId)",
        "create table if not exists note (id integer primary key autoincrement, authorityID integer, content, path, timeStamp, title)",
        "create table if not exists tb_password_details (id integer primary key autoincrement, _id, counts, createTime, data1, data2, default_array, did, emphasis_index, group_id, icon, is_date, is_ID, is_password, is_website, modifyTime, name, name_index, parent_id, pc, pid, pm, pname, pnindex, pvalue, pwebsite, time, title, userID, value)",
        "create table if not exists tb_password_child (id integer primary key autoincrement, _id, counts, createTime, data1, data2, default_array, did, emphasis_index, group_id, icon, is_date, is_ID, is_password, is_website, modifyTime, name, name_index, parent_id, pc, pid, pm, pname, pnindex, pvalue, pwebsite, time, title, userID, value)",
        "create table if not exists tb_password_manager (_id integer primary key autoincrement, id, counts, createTime, data1, data2, default_array, did, emphasis_index, group_id, icon, is_date, is_ID, is_password, is_website, modifyTime, name, name_index, parent_id, pc, pid, pm, pname, pnindex, pvalue, pwebsite, time, title, userID, value)",
        "create table if not exists photo (id integer primary key autoincrement, authorityId, data, targetId, type)",
        "create table if not exists tb_private_history (_id integer primary key autoincrement, call_length, call_time, call_type, friend_country_code, friendPhone, my_country_code, myPhone, userId)",
        "create table if not exists myProfile (_id integer primary key autoincrement, aboutme, birthday, city, company, countryId, email, friendVersionCode, fullName, gender, headPath, kexinId, mobile, state, userId, versionCode)",
        "create table if not exists purchase (id integer primary key autoincrement, biz_extra1, biz_extra2, check_state integer, extra, pay_account, pay_id, pay_type, product_id, ticket, time, transactionId, update_time)",
        "create table if not exists ReSendMsgCache (_id integer primary key autoincrement, authorityId, msgBytes, msgId, timeStamp)",
        "create table if not exists rsaKeychain (_id integer primary key autoincrement, authorityId, data1, keyBytes, userId)",
        "create table if not exists rss (_id integer primary key autoincrement, countryCode, name, systemProvide integer, url, used)",
        "create table if not exists saverequest (_id integer primary key autoincrement, entityId, status, type)",
        "create table if not exists secretary (id integer primary key autoincrement, content, level, pre1, pre2, pre5, sender, state, time, type)",
        "create table if not exists setting (_id integer primary key autoincrement, ad_flow_user, cmnIsNewAndroidStorage, cysanoIsNewAndroidStorage, key, setting, time, value)",
        "create table if not exists syvevia (_id integer primary key autoincrement, msgId, state)",
        "create table if not exists pm_whiteblacklist (_id integer primary key autoincrement, phoneNumber, specify_countryCode, specify_phoneNumber, specify_phoneNumber_name, white_black_list_type)",
        "create table if not exists privatedoctransferlog (id integer primary key autoincrement, authorityID, data1, handleSize, inputpath, name, operataion, optTime default current_timestamp, outputpath, revision, state, totalSize)",
        "create table if not exists transferTask (_id integer primary key autoincrement, authorityId, data1, msgId, taskBytes, type)",
    };

    /** The table with numeric affinity on its untyped columns named ...Id or ...Type. */
    static String typed(String table) {
        return table.replaceAll("([(,]\\s*)(\\w*(?:Id|ID|id|Type|type))(?=\\s*[,)]|\\s+default)", "$1$2 numeric");
    }

    private Schema() {
    }
}
