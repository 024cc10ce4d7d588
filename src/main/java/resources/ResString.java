package resources;

import ws.cysano.im.R;

/**
 * Holds string resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class ResString {
    public static int charge_per_month = R.string.charge_per_month;
    public static int cm_ok = R.string.cm_ok;
    public static int errorTitle = R.string.errorTitle;
    public static int setAppLockPasswordErrorClient = R.string.setAppLockPasswordErrorClient;
    public static int some_people_select_this_number = R.string.some_people_select_this_number;
    public static int vip_package_exception = R.string.vip_package_exception;
    public static int vn_result_reopen_network = R.string.vn_result_reopen_network;
}
