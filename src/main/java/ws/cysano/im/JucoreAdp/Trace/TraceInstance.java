package ws.cysano.im.JucoreAdp.Trace;

import ws.cysano.im.JucoreAdp.Jucore;

/**
 * The core's log, which CMTracer writes to once the core is up.
 */
public class TraceInstance {

	public void DebugLog(String moduleName, String message) {
		Jucore.getInstance().getJucoreAdpApi().DebugLog(moduleName, message);
	}

	public void KeyInfoLog(String moduleName, String message) {
		Jucore.getInstance().getJucoreAdpApi().KeyInfoLog(moduleName, message);
	}

	public void WarnLog(String moduleName, String message) {
		Jucore.getInstance().getJucoreAdpApi().WarnLog(moduleName, message);
	}

	public void ErrorLog(String moduleName, String message) {
		Jucore.getInstance().getJucoreAdpApi().ErrorLog(moduleName, message);
	}
}
