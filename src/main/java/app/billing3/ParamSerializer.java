package app.billing3;

public class ParamSerializer {
    public static V_ParamSerializer serialize(Object... a) { return null; }
    public static class V_ParamSerializer {}
}
