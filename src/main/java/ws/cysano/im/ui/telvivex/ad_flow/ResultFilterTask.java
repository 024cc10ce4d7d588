/*
 * Runs on a worker thread started by PhoneNumberReceiver. It stores the result's freechance extra
 * on the activity and removes the user's own numbers from the session's list in place, walking
 * backwards so indices stay valid. It then posts ResultApplyTask with an empty map and list to the
 * activity's handler.
 */
package ws.cysano.im.ui.telvivex.ad_flow;

import android.content.Intent;

import app.db2.CallPlanDao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.im.telvivex.bean.CodeBean;

public class ResultFilterTask implements Runnable {
    public final PhoneNumberReceiver receiver;
    public final Intent intent;
    public final List codeList;

    public ResultFilterTask(PhoneNumberReceiver receiver, Intent intent, List codeList) {
        this.receiver = receiver;
        this.intent = intent;
        this.codeList = codeList;
    }

    @Override
    public void run() {
        LinkedHashMap resultMap = new LinkedHashMap();
        ArrayList resultList = new ArrayList();

        // freeChance is written from this worker thread before the apply task reads it on the main
        // thread.
        ADFlowPrivateSelectPhoneNumberActivity.setFreeChance(receiver.owner, intent.getIntExtra("freechance", 0));
        final List codeList = this.codeList;
        List ownPhoneNumbers = CallPlanDao.getMyPhoneNumbers();
        // remove owned phone numbers
        for (int i = codeList.size() - 1; i >= 0; i--) {
            if (ownPhoneNumbers.contains(((CodeBean) codeList.get(i)).phoneNumber)) {
                codeList.remove(i);
            }
        }
        ADFlowPrivateSelectPhoneNumberActivity.getHandler(receiver.owner)
                .post(new ResultApplyTask(this, resultMap, resultList));
    }
}
