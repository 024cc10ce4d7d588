package ws.cysano.im.dll;

import android.content.Context;

import app.core2.AppSession;
import app.db2.SettingDao;
import ws.cysano.im.telvivex.bean.WhiteListBean;

/**
 * Stores each private number's call filter as one setting, keyed by the owner, the number's kind
 * and the number: "tipIntercept,whiteList".
 */
public abstract class TelviVexTableOperation {

    /** The stored filter, or null when none has been stored for these keys. */
    public static WhiteListBean queryWhiteList(int userId, int type, String number) {
        Context context = AppSession.getInstance().getContext();
        String key = whiteListKey(userId, type, number);
        if (!SettingDao.hasSetting(key, context)) {
            return null;
        }
        String[] parts = SettingDao.getStringSetting(key, context).split(",");
        WhiteListBean bean = new WhiteListBean();
        try {
            bean.tipIntercept = Integer.parseInt(parts[0]);
            bean.whiteList = Integer.parseInt(parts[1]);
        } catch (Exception e) {
            return null;
        }
        return bean;
    }

    public static boolean updateWhiteList(int userId, int type, String number, WhiteListBean bean) {
        Context context = AppSession.getInstance().getContext();
        return SettingDao.saveSetting(whiteListKey(userId, type, number),
                bean.tipIntercept + "," + bean.whiteList, context);
    }

    private static String whiteListKey(int userId, int type, String number) {
        return "telvivex_white_list_" + userId + "_" + type + "_" + number;
    }
}
