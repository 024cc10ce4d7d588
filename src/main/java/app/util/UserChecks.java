package app.util;

import app.profile.UserProfile;

/**
 * Whether an account is left out of the privacy (GDPR) handling: there is no signed-in account.
 */
public abstract class UserChecks {

    public static boolean isExemptUser(UserProfile account) {
        return account == null;
    }
}
