/*
 * Holds process-wide static handles that share one lock object. The first is a scheduled pool of
 * 20 threads, created lazily on first use, that runs all background work. The second is a Handler
 * on the main looper for posting to the UI thread. The third is the Application, which is either
 * set through setApplication or looked up once by reflection on ActivityThread when first
 * requested. runInBackground is scheduleBackground with a zero delay, and both main-thread helpers
 * post through getMainHandler.
 */
package app.util;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class AppContextHolder
{
  public static final Object lock = new Object();
  public static Application application;
  public static Handler mainHandler;
  public static ScheduledExecutorService executor;

  public static void runInBackground(Runnable runnable) {
    scheduleBackground(runnable, 0L);
  }

  public static void scheduleBackground(Runnable runnable, long delayMillis)
  {
    synchronized (lock) {
      if (executor == null)
        executor = Executors.newScheduledThreadPool(20);
    }
    // The pool is created once under the lock and then reused for every call, so a zero-delay task
    // runs as soon as one of the 20 threads is free.
    executor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
  }

  public static Context getAppContext()
  {
    Context context = getApplicationInstance();
    if (context != null) {
      return context.getApplicationContext();
    }
    return null;
  }

  public static Application getApplicationInstance()
  {
    if (application == null) {
      synchronized (lock) {
        // The value is checked again under the lock, so concurrent first callers perform the
        // reflective lookup only once.
        if (application == null) {
          try {
            // Falls back to ActivityThread.currentActivityThread().getApplication() via reflection
            application = (Application)ReflectionUtil.forName("android.app.ActivityThread").invokeMethod("currentActivityThread").invokeMethod("getApplication").get();
          }
          catch (Exception e)
          {
            // When the lookup fails, application stays null: getAppContext then returns null, and
            // the next call tries the lookup again.
            e.printStackTrace();
          }
        }
      }
    }
    return application;
  }

  public static Handler getMainHandler() {
    synchronized (lock) {
      if (mainHandler == null) {
        mainHandler = new Handler(Looper.getMainLooper());
      }
    }
    return mainHandler;
  }

  public static void runOnMainThread(Runnable runnable) {
    getMainHandler().post(runnable);
  }

  public static void runOnMainThreadDelayed(Runnable runnable, long delayMillis) {
    getMainHandler().postDelayed(runnable, delayMillis);
  }

  public static void setApplication(Application app) {
    // An Application set here is returned by getApplicationInstance without going through
    // reflection.
    application = app;
  }
}
