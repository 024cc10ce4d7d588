package app.config;

import android.app.Activity;
import android.content.Context;

/**
 * The status codes run 1, 2, 4, 5, 6 with no 3, so don't treat them as consecutive.
 */
public abstract class AppRuntime {
	public static int currentState;
	public static int statusReady = 1;
	public static int statusBusy = 2;
	public static int statusFailed = 4;
	public static int statusDone = 5;
	public static int statusCancelled = 6;
	public static String errorCode = "-5";
	public static Context appContext;
	public static String emptyPrefix = "";
	public static String emptySuffix = "";
	public static Activity currentActivity;
	/** Index of the wrapped session key among the dot-separated parts of the modify cookie. */
	public static int platformKey = 3;
}
