/*
 * Builds the JSON string of call-filter settings for one phone number: fixed no-disturb and block
 * fields, the blacklist as encrypted numbers, whitelist flags from a WhitelistSettings, and the
 * whitelist as objects holding encrypted numbers. The parent argument picks where the settings
 * come from, and entries with country code 86 are sent twice, with and without the code.
 */
package app.filter;

import android.content.Context;
import android.util.Base64;

import app.blacklist.BlackListEntry;
import app.core2.AppSession;
import app.crypto.AesCipher;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.CMTracer;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class FilterSettingBuilder {

    public FilterSettingBuilder() {

    }

    /**
     * Returns "" when the bean or either list is null. Each whitelist helper fetches the settings
     * again, so for a parent other than 8 preferences are read twice per call; a JSONException
     * stops filling at the failing key and the partial object is still returned.
     */
    public String buildFilterSettings(PhoneBean bean, ArrayList whites,
                                      ArrayList blacks, int parent) {

        if (bean == null || whites == null || blacks == null) {
            return "";
        }

        String phoneNumber = bean.phoneNumber;
        JSONObject jsonObject = new JSONObject();

        try {
            // fixed "standard" filter settings.
            jsonObject.put("useNoDisturb", 0);
            jsonObject.put("noDisturbTimeFrom", "");
            jsonObject.put("noDisturbTimeEnd", "");
            jsonObject.put("noDisturbHandle", 0);
            jsonObject.put("useBlock", 1);
            jsonObject.put("callBlockSetting", 4);
            jsonObject.put("callBlockHandle", 3);

            // black list
            jsonObject.put("blockNumberList", buildEncodedNumbers(blacks));

            // white list settings.
            jsonObject.put("useWhiteList", getUseWhiteList(parent, phoneNumber));
            jsonObject.put("whiteSetting", getWhiteSetting(parent, phoneNumber));
            jsonObject.put("whiteDafaultHandle", 16);
            jsonObject.put("whiteBlockHandle", getHandleFlag(bean.mode));

            // white list.
            jsonObject.put("whiteNumberList", buildWhiteNumberList(whites));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CMTracer.info("FilterSetting", "jsonObject.toString() = " + jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * Gives 1 only when settings exist with everyone off and specify on; everyone=true gives 0
     * whatever specify is, and missing settings or both flags off also give 0.
     */
    public final int getUseWhiteList(int parent, String phoneNumber) {
        WhitelistSettings settings = getSettingsFor(parent, phoneNumber);
        // With no settings decided, just let everyone call.
        if (settings == null || !settings.getEveryoneAllowed() && !settings.getSpecifyAllowed()) {
            return 0;
        }

        if (settings.getEveryoneAllowed()) {
            return 0;
        }

        return 1;
    }

    /**
     * For parent 8 this is a map lookup that returns null for a number with no entry; any other
     * parent builds a new WhitelistSettings read from preferences, so it is never null.
     */
    public final WhitelistSettings getSettingsFor(int parent, String phoneNumber) {
        WhitelistSettings settings;
        if (8 == parent) {
            HashMap settingsByNumber = AppSession.getInstance().getCallSettings().getSettings();
            settings = (WhitelistSettings) settingsByNumber.get(phoneNumber);
        } else {
            Context context = AppSession.getInstance().getContext();
            settings = new WhitelistSettings(context, phoneNumber);
        }
        return settings;
    }

    /**
     * The result is only ever 1 or 4: missing settings or everyone allowed give 1, specify allowed
     * gives 0x04, and with both flags off the zero flag falls back to 0x01.
     */
    public final int getWhiteSetting(int parent, String phoneNumber) {
        WhitelistSettings settings = getSettingsFor(parent, phoneNumber);
        // With no settings decided, just let everyone call.
        if (settings == null || settings.getEveryoneAllowed()) {
            return 1;
        }

        int flag = 0;
        if (settings.getSpecifyAllowed()) {
            flag |= 0x04;
        }

        if (0 == flag) {
            flag = 0x01;
        }
        return flag;
    }

    public final JSONArray buildEncodedNumbers(ArrayList items) {
        JSONArray array = new JSONArray();
        for (Object object : items) {
            BlackListEntry e = (BlackListEntry) object;
            String encrypted = encryptNumber(e
                    .getSpecifyPhoneNumber());
            array.put(encrypted);

            // for country code 86 also add the number without the leading code
            if ("86".equals(e.getSpecifyCountryCode())) {
                // Drops the first two characters, e.g. 861234 also yields 1234; this relies on the
                // specify number starting with the code, as createEntry stores validated numbers.
                encrypted = encryptNumber(e.getSpecifyPhoneNumber().substring(2));
                array.put(encrypted);
            }
        }
        return array;
    }

    /**
     * Same 86 expansion as buildEncodedNumbers, with callHandle 16 on each object; a JSONException
     * propagates, and buildFilterSettings then leaves whiteNumberList out.
     */
    public final JSONArray buildWhiteNumberList(ArrayList items) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            BlackListEntry entry = (BlackListEntry) item;

            JSONObject object = new JSONObject();
            object.put("callHandle", 16);
            object.put("number", encryptNumber(entry
                    .getSpecifyPhoneNumber()));
            array.put(object);

            if ("86".equals(entry.getSpecifyCountryCode())) {
                object = new JSONObject();
                object.put("callHandle", 16);
                object.put("number",
                        encryptNumber(entry.getSpecifyPhoneNumber().substring(2)));
                array.put(object);
            }
        }
        return array;
    }

    public final int getHandleFlag(int mode) {
        if (mode == 0) {
            return 32;
        }
        return 64;
    }

    /**
     * Creates a cipher and fetches GetTmpKey(1) as the iv on every call; the text becomes bytes in
     * the default charset and the Base64 output has no line breaks and uses - and _ for + and /. A
     * null result becomes "", which is still put into the lists.
     */
    public final String encryptNumber(String number) {
        AesCipher encrypter = new AesCipher();
        byte[] iv = Jucore.getInstance().getClientInstance().GetTmpKey(1);
        byte[] encrypted = encrypter.encryptAesWithIv(number.getBytes(), iv);
        if (null != encrypted) {
            return Base64.encodeToString(encrypted, Base64.NO_WRAP | Base64.URL_SAFE);
        }
        return "";
    }
}
