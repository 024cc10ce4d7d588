package app.core.common.data.session;

import app.core2.AppSession;

/**
 * Signs the user out of the running session: its profile and loaded data are dropped.
 */
public abstract class SessionManager {

    public static void reset() {
        AppSession.getInstance().cleanAllData(false);
    }
}
