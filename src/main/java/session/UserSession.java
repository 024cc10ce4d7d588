package session;

import app.core2.AppSession;

/**
 * AppSession under the name some screens use; its static getInstance() is AppSession's.
 */
public abstract class UserSession extends AppSession {

    private UserSession() {
        super(null);
    }
}
