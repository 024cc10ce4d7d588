package session;

public class UserSession {
    public static Object /*CHAIN?getContext,getUserId*/ getInstance() { return null; }
}
