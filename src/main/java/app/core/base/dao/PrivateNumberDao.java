package app.core.base.dao;

import ws.cysano.im.JucoreAdp;

public class PrivateNumberDao {
    public static boolean hasCallplan(String arg0, String arg1, String arg2) { return false; }
    public static boolean hasPrimaryNumber() { return false; }
    public static void nextDisplayName() { }
    public static void saveCallplan(String arg0, JucoreAdp.Types.DataStructs.Callplan arg1) { }
}
