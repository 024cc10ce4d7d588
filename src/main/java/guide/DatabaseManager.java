package guide;

public class DatabaseManager {
    public static boolean offlineSyncPending;
    public static void saveLog(String arg0, String arg1) { }
}
