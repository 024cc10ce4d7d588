package app.util;

import android.content.Context;

public class StorageUtils {
    public static boolean hasEnoughSpace(Context arg0, boolean arg1) { return false; }
}
