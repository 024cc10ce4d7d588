package ws.cysano.im.util;

public class CMTracer {
    public static V_CMTracer FirebaseCrashlytics;
    public static V_CMTracer Jucore;
    public static V_CMTracer d(Object... a) { return null; }
    public static V_CMTracer e(Object... a) { return null; }
    public static V_CMTracer i(Object... a) { return null; }
    public static V_CMTracer log(Object... a) { return null; }
    public static V_CMTracer printThrowable(Object... a) { return null; }
    public static V_CMTracer trace(Object... a) { return null; }
    public static V_CMTracer w(Object... a) { return null; }
    public static class V_CMTracer {}
}
