/*
 * Turns the session's current PSTN call record into a call history row and tells the app the
 * history changed. updateCallLog and logCancelledCall both go through insertCallLog and then send
 * an update broadcast limited to this app's package. insertCallLog looks up the owning user by the
 * record's label, works out a numeric type from countB and countC, and avoids a second insert for
 * the same createdAt by keeping it in AppSession.lastRefreshTime. After that it may send a group
 * notice or run a review check.
 */
package pstn.call;

import records.StatusRecord;

import android.content.Intent;

import app.db2.CallPlanDao;
import app.db2.PrivateHistoryTable;

import app.chat.send.GroupNoticeSender;
import app.more.GoogleReviewHelper;

import app.core2.AppSession;

import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.telvivex.bean.HistoryBean;

public class PstnCallLogger {

    /**
     * One-shot switch: while it is true, the next updateCallLog only resets it, so nothing is
     * inserted or broadcast. logCancelledCall does not look at it.
     */
    public static boolean skipNextUpdate = false;

    public void updateCallLog() {
        if (skipNextUpdate) {
            skipNextUpdate = false;
            return;
        }
        // If there is no current call record, the method returns before the insert and before the
        // broadcast.
        StatusRecord callEnv = AppSession.getInstance().cipherHelper;

        if (null == callEnv)
            return;

        insertCallLog(callEnv);

        // Sent after every insert attempt, including when insertCallLog gave up on an empty user
        // ID or skipped a duplicate.
        Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);
    }

    public void insertCallLog(StatusRecord callEnv) {

        // update private number package
        if (callEnv.countC == 1) {
            Intent intentPackage = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
            intentPackage.setPackage(AppSession.getInstance().getContext().getPackageName());
            AppSession.getInstance().getContext().sendBroadcast(intentPackage);
        }

        // The user ID is found from the record's label; if the result is empty, nothing is logged
        // and no follow-up runs.
        String userId = CallPlanDao.getAuthorityId(callEnv.label);

        if (StringHelper.isEmpty(userId)) {
            CMTracer.info("PSTNCallLog", "abort -- uiserId empty");
            return;
        }

        // countB 1 is set by PstnCallManager.callOut and 2 by the inbound and cancelled setups.
        // Pairs (countB, countC) give: (1,1) is 3, 1 with any other countC is 2, (2,0) is 0, (2,1)
        // is 1, (2,2) is 4, and anything else stays -1. For example, (2,0) stores type 0 and then
        // sends the group notice.
        int type = -1;
        if (callEnv.countB == 1) {
            if (callEnv.countC == 1) {
                type = 3;

            } else {
                type = 2;
            }

        } else if (callEnv.countB == 2) {
            if (callEnv.countC == 0) {
                type = 0;

            } else if (callEnv.countC == 1) {
                type = 1;

            } else if (callEnv.countC == 2) {
                type = 4;
            }
        }

        HistoryBean callLog = new HistoryBean();
        callLog.secondaryAreaCode = callEnv.code;
        callLog.phoneNumber = callEnv.label;
        callLog.areaCodeValue = callEnv.shortCode;
        callLog.countryCodeText = callEnv.name;
        callLog.callCount = type;
        // startTime is the current clock minus createdAt, and createdAt itself is stored as
        // endTime.
        callLog.startTime = System.currentTimeMillis() - callEnv.createdAt;
        callLog.endTime = callEnv.createdAt;

        // skip the insert if this call was already logged
        if (callEnv.createdAt != AppSession.getInstance().lastRefreshTime) {
            AppSession.getInstance().lastRefreshTime = callEnv.createdAt;
            CMTracer.info("PSTNCallLog", "insert call log," + "userId:" + userId + ", type:" + type
                + ", countryCode:" + callLog.areaCodeValue + ", startTime:" + callLog.endTime);
            PrivateHistoryTable.insertHistory(userId, callLog);
        }

        // Type 0 comes only from countB 2 with countC 0; the notice uses the record's name, label
        // and the looked-up user ID.
        if (type == 0) {
            GroupNoticeSender.sendGroupNotice(callLog.countryCodeText, callLog.phoneNumber, userId);
        }
        // Type 3 runs checkSc and type 1 runs checkRc; the other types trigger no review check.
        if (3 == type) {
            GoogleReviewHelper.getInstance().checkSc();
        } else if (1 == type) {
            GoogleReviewHelper.getInstance().checkRc();
        }
    }

    /**
     * Works like updateCallLog, but uses the given record, ignores skipNextUpdate and does no null
     * check, so callEnv must not be null.
     */
    public void logCancelledCall(StatusRecord callEnv) {
        CMTracer.info("PSTNCallLog", "add cancel call log");
        insertCallLog(callEnv);

        Intent intent = new Intent("ws.cysano.im.model.constant.ACTION_UPDATE_PSTN_CALL_HISTORY");
        intent.setPackage(AppSession.getInstance().getContext().getPackageName());
        AppSession.getInstance().getContext().sendBroadcast(intent);
    }
}
