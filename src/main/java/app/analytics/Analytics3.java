package app.analytics;

public class Analytics3 {
    public static void logEvent(String arg) { }
}
