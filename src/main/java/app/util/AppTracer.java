package app.util;

/**
 * The app's log under another name; it writes as CMTracer does.
 */
public abstract class AppTracer extends CMTracer {
}
