/*
 * Supplies a scheduler that runs work on the Android main thread, backed by a HandlerScheduler
 * over the main Looper with async set to false.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Looper;

import reactive.g_2;

import java.util.concurrent.Callable;

public abstract class AndroidSchedulers {

    /**
     * The Callable reads MainHolder.scheduler only when invoked, so the holder class, and with it
     * the main-thread Handler, is initialized on first use.
     */
    public static final g_2 MAIN_THREAD = k2.a_2.d(new Callable<g_2>() {
        @Override
        public g_2 call() {
            return MainHolder.scheduler;
        }
    });


    public abstract static class MainHolder {
        public static final g_2 scheduler = new HandlerScheduler(new Handler(Looper.getMainLooper()), false);
    }


    public static g_2 mainThread() {
        return k2.a_2.e(MAIN_THREAD);
    }


}
