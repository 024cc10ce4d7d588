/*
 * Holds two whitelist flags for one phone number and mirrors them in preferences under a fixed key
 * prefix plus suffix. The two-argument constructor loads both flags at once; the no-argument one
 * leaves them false and suffix null. Setters change only memory, save methods write the value
 * given, and load methods read without touching the fields.
 */
package app.filter;

import android.content.Context;

import app.db2.AppPreferences;

public class WhitelistSettings {

    public boolean everyoneAllowed;
    public boolean specifyAllowed;

    public Context context;
    // phone number appended to the preference keys
    public String suffix;

    public WhitelistSettings() {
    }

    public boolean loadEveryone(Context context) {
        return AppPreferences.getBoolean2("pn_white_list_everyone" + suffix, context);
    }

    public boolean loadSpecify(Context context) {
        return AppPreferences.getBoolean2("pn_white_list_specify_phone_number" + suffix, context);
    }

    public boolean getEveryoneAllowed() {
        return everyoneAllowed;
    }

    public boolean getSpecifyAllowed() {
        return specifyAllowed;
    }

    public void saveEveryone(boolean everyone, Context context) {
        AppPreferences.putBoolean2("pn_white_list_everyone" + suffix, everyone, context);
    }

    public void saveSpecify(boolean specify, Context context) {
        AppPreferences.putBoolean2("pn_white_list_specify_phone_number" + suffix, specify, context);
    }

    public void setEveryoneAllowed(boolean allowed) {
        this.everyoneAllowed = allowed;
    }

    public void setSpecifyAllowed(boolean allowed) {
        this.specifyAllowed = allowed;
    }

    /**
     * The stored context is not used by the load and save methods, which take their own.
     */
    public WhitelistSettings(Context context, String suffix) {
        this.context = context;
        this.suffix = suffix;
        everyoneAllowed = loadEveryone(context);
        specifyAllowed = loadSpecify(context);
    }

}
