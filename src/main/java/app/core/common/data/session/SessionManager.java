package app.core.common.data.session;

public class SessionManager {
    public void reset() { }
}
