package client.app.core.model;

public class AppSettings {
    public static V_AppSettings getInstance(Object... a) { return null; }
    public static class V_AppSettings {}
}
