package app.core.base.dao;

import android.content.Context;

public class GiftDao {
    public static void saveGiftRecord(int arg0, String arg1, String arg2, Context arg3) { }
}
