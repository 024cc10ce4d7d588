package billingutil;

public class MutableValue {
    public static V_MutableValue k(Object... a) { return null; }
    public static V_MutableValue m(Object... a) { return null; }
    public static V_MutableValue observe(Object... a) { return null; }
    public static V_MutableValue queryProducts(Object... a) { return null; }
    public static V_MutableValue removeObservers(Object... a) { return null; }
    public static class V_MutableValue {}
}
