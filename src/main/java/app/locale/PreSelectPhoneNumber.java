/*
 * Looks up an area code for the stored IP-location city and asks the backend, on a background
 * thread, for phone numbers in that area.
 */
package app.locale;

import app.db2.CountryCodeDatabase;
import app.db2.SettingDao;

import java.util.ArrayList;
import java.util.Vector;

import app.util.CMTracer;
import app.util.StringHelper;

import app.core2.AppSession;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;

/**
 * Pre-select a set of phone numbers according to current position.
 */
public abstract class PreSelectPhoneNumber {
    /**
     * Static and shared by all callers; starts open.
     */
    public static boolean canRequest = true;

    /**
     * Uses the first matching bean's area code; returns 0 when no city is stored or none matches,
     * and that 0 is then sent as the area code.
     */
    public static int getCityAreaCode() {
        String city = SettingDao.getStringSetting("ip2LocCityName", AppSession.getInstance().getContext());
        if (!StringHelper.isEmpty(city)) {
            ArrayList<CodeBean> beans = CountryCodeDatabase.getInstance().findCodesByArea(city);
            if (beans != null && !beans.isEmpty()) {
                int areaCode = beans.get(0).areaCode;
                CMTracer.info("PreSelectPhoneNumber", "cityName areaCode= " + areaCode);
                return areaCode;
            } else {
                CMTracer.info("PreSelectPhoneNumber", "cityName CodeBean list null." + "cityName = " + "NN" + city);
            }
        } else {
            CMTracer.info("PreSelectPhoneNumber", "cityName null");
        }

        return 0;
    }

    /**
     * canRequest lets only one request start. It is re-opened by allowRequest, or here when
     * numbers are already listed. After RequestTelviVex it stays closed until allowRequest.
     */
    public synchronized static void requestTelviVex(boolean endAfterResponse) {
        if (canRequest) {
            canRequest = false;

            // The lookup and request run off the caller's thread; synchronized covers only the
            // flag check and the thread start.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList filteredList = AppSession.getInstance().filteredList;
                    // A non-empty filteredList means numbers are already on hand, so no request is
                    // made.
                    if (filteredList != null && (filteredList == null || !filteredList.isEmpty())) {
                        canRequest = true;
                        return;
                    }

                    int areaCode = getCityAreaCode();

                    Jucore.getInstance().getBriveToInst()
                            .RequestTelviVex(0L, 1, 1, areaCode, -1, new Vector<String>(), 0);
                }
            }).start();
        }
    }

    public static void allowRequest() {
        canRequest = true;
    }
}
