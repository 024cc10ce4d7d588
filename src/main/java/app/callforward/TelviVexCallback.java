/*
 * Declares callbacks for phone-number entries: adding, deleting, updating one or a batch, and
 * setting a default. Each takes a PhoneBean and returns a boolean.
 */
package app.callforward;

import java.util.ArrayList;

import ws.cysano.im.telvivex.bean.PhoneBean;

public interface TelviVexCallback {
    public boolean addPhone(int uid, int fid, String newPhoneNumber, PhoneBean pb);
    public boolean deletePhone(int uid, PhoneBean pb);
    public boolean batchUpdatePhones(PhoneBean pb, ArrayList pbs, ArrayList oldPbs, int count, boolean eachInsert);
    public boolean updatePhone(int count, String newPhoneNumber, PhoneBean pb);
    public boolean setDefaultPhone(boolean forceRun, PhoneBean pb);
}
