package app.core.common.constant;

public class Actions {
    public static String PAY_RESULT_ACTION;
}
