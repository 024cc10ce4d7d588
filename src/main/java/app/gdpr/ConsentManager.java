/*
 * Decides whether the consent prompt applies on this device. ConsentManager is a single shared
 * instance that reads, once at construction, the stored consent flag, the configured country-code
 * list and the device country. isInEea combines these with a main-app check. Consent changes go
 * through setConsent, which updates both the field and ConsentPrefs.
 */
package app.gdpr;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.analytics.Analytics2;
import app.resources.ArrayIds;
import app.util.CMTracer;
import app.util.PackageUtil;
import app.util.SimUtil;
import app.util.StringHelper;

import ws.cysano.im.ui.KexinApp;

public class ConsentManager {
    public List<String> countryCodes;
    public String countryCode;
    public boolean consentGiven;
    public boolean enabled = false;

    public ConsentManager() {
        loadConfig();
    }

    /**
     * The device country is taken from the SIM and falls back to the locale's country when the SIM
     * gives nothing. Because this runs once in the constructor, later SIM or preference changes
     * are not seen unless loadConfig is called again.
     */
    public final void loadConfig() {
        consentGiven = ConsentPrefs.getRequestConsent();
        String[] count = KexinApp.getInstance().getResources().getStringArray(ArrayIds.gdprCountryCodes);
        countryCodes = Arrays.asList(count);
        countryCode = SimUtil.getSimCountryIso(KexinApp.getInstance());
        if (StringHelper.isEmpty(countryCode)) {
            Locale locale = KexinApp.getInstance().getResources().getConfiguration().locale;
            countryCode = locale.getCountry();
        }
        CMTracer.info("RequestConsentManager", "cc = " + countryCode);
    }

    /**
     * Example: with the device in the list and no stored consent, this returns false. Once
     * setConsent(true) is called, it returns true.
     */
    public boolean canSkipConsentRequest() {
        if (!isInEea()) {
            return true;
        }
        return this.consentGiven;
    }

    /**
     * Each guard returns false: an empty list, an unknown country, or a process that is not the
     * main app. The country is upper-cased with the ROOT locale, so "de" matches a list entry
     * "DE". Entries in the list must therefore be upper case.
     */
    public boolean isInEea() {
        if (countryCodes == null || (countryCodes != null && countryCodes.size() == 0)) {
            return false;
        }
        if (StringHelper.isEmpty(countryCode)) {
            return false;
        }
        if (!PackageUtil.isMainApp(KexinApp.getInstance())) {
            return false;
        }
        return countryCodes.contains(countryCode.toUpperCase(Locale.ROOT));
    }

    /**
     * The flag is read fresh from preferences rather than from consentGiven, so consent stored
     * earlier keeps this true even outside the listed countries.
     */
    public boolean isGdprApplicable() {
        boolean inEea = isInEea();
        boolean consentStored = ConsentPrefs.getRequestConsent();
        return inEea || consentStored;
    }

    public void setConsent(boolean state) {
        this.consentGiven = state;
        ConsentPrefs.setRequestConsent(state);
        // Logs the Agree event only when consent is given.
        if (state) {
            Analytics2.logEvent(KexinApp.getInstance(), "GDPR", "Agree", null, 0l);
        }
    }

    /**
     * The JVM runs class initialization once, on first use of the holder. So the single instance
     * is created lazily on the first getInstance call, and concurrent first calls still share one
     * instance.
     */
    public static abstract class InstanceHolder {
        public static final ConsentManager instance = new ConsentManager();

        public static ConsentManager getInstance() {
            return instance;
        }
    }

    public static ConsentManager getInstance() {
        return InstanceHolder.getInstance();
    }

}
