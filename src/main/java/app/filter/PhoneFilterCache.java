/*
 * Keeps, per owner phone number, two lists of BlackListEntry under keys 1 and 2 plus one
 * WhitelistSettings, in a process-wide singleton. ensureLists creates the inner map and both lists
 * on demand, so addItem and getItems can index them directly. refreshList persists both lists
 * through TelviVexWhiteBlackListTableOperation and, for type 1, writes the number's flags back to
 * preferences. Only getInstance is synchronized; the maps are plain HashMaps.
 */
package app.filter;

import android.content.Context;

import app.blacklist.BlackListEntry;
import app.core2.AppSession;
import app.db2.TelviVexWhiteBlackListTableOperation;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneFilterCache {

    public static PhoneFilterCache instance;
    // phone number -> (list type 1/2 -> entries)
    public HashMap listsByNumber = new HashMap();
    public HashMap settingsByNumber = new HashMap();

    public static synchronized PhoneFilterCache getInstance() {
        if (instance == null) {
            instance = new PhoneFilterCache();
        }
        return instance;
    }

    /**
     * Files the entry under its getPhoneNumber(), not its specify number; a type other than 1 or 2
     * is dropped, though the lists are still created.
     */
    public void addItem(int type, BlackListEntry item) {
        if (item == null) {
            return;
        }
        String phone = item.getPhoneNumber();
        ensureLists(phone);
        if (1 == type) {
            ((ArrayList) ((HashMap) listsByNumber.get(phone)).get(1)).add(item);
        } else if (2 == type) {
            ((ArrayList) ((HashMap) listsByNumber.get(phone)).get(2)).add(item);
        }
    }

    /**
     * Clearing the inner map removes both lists, which ensureLists recreates empty; settings are
     * reset to an all-false object only when the number already had some.
     */
    public void clearNumber(String phone) {
        if (listsByNumber.containsKey(phone)) {
            ((HashMap) listsByNumber.get(phone)).clear();
        }
        if (settingsByNumber.containsKey(phone)) {
            settingsByNumber.put(phone, new WhitelistSettings());
        }
    }

    /**
     * Any type other than 1 returns list 2.
     */
    public ArrayList getItems(int type, String phone) {
        ensureLists(phone);
        if (1 == type) {
            return (ArrayList) ((HashMap) listsByNumber.get(phone)).get(1);
        }
        return (ArrayList) ((HashMap) listsByNumber.get(phone)).get(2);
    }

    /**
     * Returns the live map, so writes through it change the cache.
     */
    public HashMap getSettings() {
        return settingsByNumber;
    }

    public final void ensureLists(String phone) {
        if (!listsByNumber.containsKey(phone)) {
            HashMap map = new HashMap();
            listsByNumber.put(phone, map);
        }
        if (!((HashMap) listsByNumber.get(phone)).containsKey(1)) {
            ArrayList list = new ArrayList();
            ((HashMap) listsByNumber.get(phone)).put(1, list);
        }
        if (!((HashMap) listsByNumber.get(phone)).containsKey(2)) {
            ArrayList list = new ArrayList();
            ((HashMap) listsByNumber.get(phone)).put(2, list);
        }
    }

    public void putSettings(String phoneNumber, WhitelistSettings settings) {

        settingsByNumber.put(phoneNumber, settings);
    }

    public void refreshList(String phoneNumber, int type) {
        ensureLists(phoneNumber);

        // Type 1 saves the in-memory flags of the cached settings, if any; both lists are saved
        // whatever the type.
        if (1 == type) {
            if (settingsByNumber.containsKey(phoneNumber)) {
                Context context = AppSession.getInstance().getContext();
                WhitelistSettings settings = (WhitelistSettings) settingsByNumber
                        .get(phoneNumber);
                settings.saveEveryone(settings.getEveryoneAllowed(), context);
                settings.saveSpecify(settings.getSpecifyAllowed(), context);
            }
        }
        TelviVexWhiteBlackListTableOperation.saveWhiteBlackList((ArrayList) ((HashMap) listsByNumber
                .get(phoneNumber)).get(1));
        TelviVexWhiteBlackListTableOperation.saveWhiteBlackList((ArrayList) ((HashMap) listsByNumber
                .get(phoneNumber)).get(2));
    }

}
