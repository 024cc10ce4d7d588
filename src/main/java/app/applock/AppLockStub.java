/*
 * Reports app locking as unsupported and ignores change notifications and notices; every method
 * returns without any side effect.
 */
package app.applock;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * 方法均为空实现
 */
public abstract class AppLockStub {

    public static boolean isSupported(Context context) {
        return false;
    }

    public static void notifyAppsChanged(Context context, ArrayList strings) {
    }

    public static void sendNotice(Context context, String content, Handler handler) {
    }

}
