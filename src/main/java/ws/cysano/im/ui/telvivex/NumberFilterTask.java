/*
 * Runs on a worker thread. It removes from the given list, in place, every search result whose
 * phoneNumber the user already owns, then posts a ResultPostTask to the activity's main-thread
 * handler to show what is left.
 */
package ws.cysano.im.ui.telvivex;

import app.db2.CallPlanDao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ws.cysano.im.telvivex.bean.CodeBean;

public class NumberFilterTask implements Runnable {
    public final PrivateSelectPhoneNumberActivity activity;
    public final List phoneList;

    public NumberFilterTask(PrivateSelectPhoneNumberActivity activity, List phoneList) {
        this.activity = activity;
        this.phoneList = phoneList;
    }

    @Override
    public void run() {
        LinkedHashMap phoneMap = new LinkedHashMap();
        ArrayList phoneListTemp = new ArrayList();
        List myCodes = CallPlanDao.getMyPhoneNumbers();//获取我已有的号码
        int size = phoneList.size() - 1;
        // Walks backward so that removing index i does not shift entries that are still to be
        // checked.
        for (int i = size; i >= 0; --i) {
            if (myCodes.contains(((CodeBean) phoneList.get(i)).phoneNumber)) {
                phoneList.remove(i);
            }
        }
        // The map and list start empty; ResultPostTask fills them on the main thread.
        activity.handler.post(new ResultPostTask(this, phoneMap, phoneListTemp));
    }

}
