package ws.cysano.im.dll;

public class SharedPreferencesManager {
    public static V_SharedPreferencesManager NEED_NOTICE_UPDATE_FOR_CHINESE;
    public static V_SharedPreferencesManager getSharedPreferences(Object... a) { return null; }
    public static V_SharedPreferencesManager setSharedBooleanPreferences(Object... a) { return null; }
    public static V_SharedPreferencesManager setSharedPreferences(Object... a) { return null; }
    public static class V_SharedPreferencesManager {}
}
