package app.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.profile.UserProfile;

/**
 * Whether an account may skip the privacy (GDPR) handling: its address is outside the European
 * Economic Area.
 */
public abstract class UserRules {

    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI",
            "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
            "SE", "IS", "LI", "NO");

    public static boolean isAllowedUser(UserProfile account) {
        if (account == null || account.addressCountry == null || account.addressCountry.domainName == null) {
            return false;
        }
        return !EEA.contains(account.addressCountry.domainName.toUpperCase(Locale.US));
    }
}
