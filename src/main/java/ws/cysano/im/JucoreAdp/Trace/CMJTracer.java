package ws.cysano.im.JucoreAdp.Trace;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * The adapter's own trace: info and error lines go to the core's log.
 */
public class CMJTracer {

	public static void i(String tag, String message) {
		Jucore.getInstance().getTracer().KeyInfoLog(tag, message);
	}

	public static void e(String tag, String message) {
		Jucore.getInstance().getTracer().ErrorLog(tag, message);
	}
}
