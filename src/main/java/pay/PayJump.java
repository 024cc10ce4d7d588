package pay;

import app.guide2.GuideKeys;

/**
 * Where a finished number purchase leads: jumpTarget names the next screen (one of the JUMP_
 * values, or empty for the renew screen), and the ACTION_ values ask MainActivity, under
 * EXTRA_MAIN_ACTION, for the tab to open: the keypad with the new number, the chats, or the calls.
 */
public abstract class PayJump {
    public static final String JUMP_PHONE = "jump_phone";
    public static final String JUMP_HOME = "jump_home";
    public static final String JUMP_CONFIRM_MAIN = "jump_confirm_main";
    public static final String JUMP_CONFIRM_PENDING = "jump_confirm_pending";
    public static final String JUMP_CONFIRM_DETAILS = "jump_confirm_details";

    public static final String EXTRA_MAIN_ACTION = GuideKeys.buyNumberJumpKey;
    public static final String EXTRA_MAIN_PHONE = GuideKeys.buyNumberJumpKeypadPhoneNumberKey;
    public static final String ACTION_PHONE = GuideKeys.buyNumberJumpToKeypadKey;
    public static final String ACTION_HOME = GuideKeys.buyNumberJumpToChatKey;
    public static final String ACTION_MAIN = GuideKeys.buyNumberJumpToChatKey;
    public static final String ACTION_PENDING = GuideKeys.buyNumberJumpToCallKey;

    /** Set before a purchase starts; cleared once the purchase screen has jumped. */
    public static String jumpTarget = "";
}
