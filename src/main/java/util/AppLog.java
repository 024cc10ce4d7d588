package util;

import app.util.CMTracer;

/**
 * The app's log under another name; it writes as CMTracer does.
 */
public abstract class AppLog extends CMTracer {
}
