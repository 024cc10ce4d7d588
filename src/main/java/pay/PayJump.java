package pay;

public class PayJump {
    public static V_PayJump ACTION_HOME;
    public static V_PayJump ACTION_MAIN;
    public static V_PayJump ACTION_PENDING;
    public static V_PayJump ACTION_PHONE;
    public static V_PayJump EXTRA_MAIN_ACTION;
    public static V_PayJump EXTRA_MAIN_PHONE;
    public static V_PayJump JUMP_CONFIRM_DETAILS;
    public static V_PayJump JUMP_CONFIRM_MAIN;
    public static V_PayJump JUMP_CONFIRM_PENDING;
    public static V_PayJump JUMP_HOME;
    public static V_PayJump JUMP_PHONE;
    public static V_PayJump jumpTarget;
    public static class V_PayJump {}
}
