/*
 * Shared names for the guide screens: string keys under which settings and broadcast actions are
 * stored or sent, plus static flags that remember in memory, for the life of the process, whether
 * some guides were already handled.
 */
package app.guide2;

public abstract class GuideKeys {
    /**
     * These are mutable statics. Reassigning one changes the key for every reader and leaves
     * values stored under the old string behind.
     */
    public static String guideAddFriendOnceKey = "GuidePageAddFriendOnce";

    public static String guideTelviVexOnceKey = "GuidePageTelviVexOnce";

    public static String guideTelviVexEveryLoginShowKey = "GuidePageTelviVexEveryLoginShow";

    public static String guideShowTelviVexAfterAddFriendOnceKey = "GuidePageShowTelviVexAfterAddFriendOnce";

    public static String guideRecordContactsPhoneNumberJsonArrayKey = "GuidePageRecordContactsPhoneNumberJsonArray";

    public static String guideTelviVexShow3CountKey = "GuidePagePrivateNumberShow3Count";

    public static String guideCloudStorageEveryLoginShowKey = "GuidePageCloudStorageEveryLoginShow";

    public static String guideCloudStorageOnceKey = "GuidePageCloudStorageOnce";

    public static String broadcastGuidePageSwitchMainActivityTabHostKey = "Broadcast_Guide_Page_Switch_MainActivity_TabHost";

    public static String guideAddedSomethingInVaultKey = "GuidePageAddedSomethingInVault";

    public static String guideHaveMsgOnceKey = "GuidePageHaveMsgOnce";

    /**
     * Starts false in each process and is set by GuideManager.markMsgGuideShown together with the
     * persisted guideHaveMsgOnceKey.
     */
    public static boolean msgGuideShown;

    public static String guideHaveCallOnceKey = "GuidePageHaveCallOnce";

    /**
     * GuideManager.shouldShowCallGuide checks this before the stored setting, so once it is set in
     * this process the call guide answers true without reading settings.
     */
    public static boolean callGuideShown;

    public static String setLockScreenFirstAlertKey = "SetLockScreenFirstAlert";
    public static String enterLockScreenFirstAlertKey = "EnterInLockScreenFirstAlert";

    public static String newCustomerShowAllActivityKey = "GuidePageNewCustomerShowAllActivity";

    public static String guideMsg3ViewShowOnceKey = "Guide_Page_Msg_3_View_Show_Once";
    public static String guideVault3ViewShowOnceKey = "Guide_Page_Vault_3_View_Show_Once";
    public static String guideCall3ViewShowOnceKey = "Guide_Page_Call_3_View_Show_Once";

    public static String guideNewTelviVexOnceKey = "Guide_Page_New_Private_Number_Once";

    public static String msgToOneEnterBuyNumberKey = "Msg_2To1_Enter_Buy_Number";
    public static String msgEnterBuyNumberKey = "Msg_Guide_Enter_Buy_Number";
    public static String callEnterBuyNumberKey = "Call_Guide_Enter_Buy_Number";

    public static String moreProfileGiftEnterBuyNumberKey = "More_Profile_Gift_Enter_Buy_Number";

    public static String callKeypadEnterBuyNumberKey = "Call_Keypad_Enter_Buy_Number";

    /**
     * Values are looked up by exact string, so any change must match every place that stores or
     * reads the same key.
     */
    public static String buyNumberJumpKey = "buy_number_jump";
    public static String buyNumberJumpKeypadPhoneNumberKey = "buy_number_jump_keypad_phone_number";
    public static String buyNumberJumpToKeypadKey = "buy_number_jump_to_keypad";
    public static String buyNumberJumpToChatChooseFriendKey = "buy_number_jump_to_chat_choose_Friend";
    public static String buyNumberJumpToChatKey = "buy_number_jump_to_chat";
    public static String buyNumberJumpToCallKey = "buy_number_jump_to_call";

    /**
     * Process-lifetime flags that begin false. Nothing in this class persists them, so they are
     * lost when the process ends.
     */
    public static boolean buyNumberJumpPending;
    public static boolean buyNumberKeypadPending;
    public static boolean buyNumberChatPending;
    public static boolean buyNumberCallPending;

    /**
     * Broadcast action strings. Sender and receiver must use the same value for the broadcast to
     * arrive.
     */
    public static String broadcastClickCallKeypadAfterBuyNumberKey = "BroadCast_Click_Call_KeyPad_After_Buy_Number";

    public static String broadcastClickMsgChooseFriendAfterBuyNumberKey = "BroadCast_Click_Msg_Choose_friend_After_Buy_Number";

    public static String emptyValue = "";


    /** Sent once the user confirmed a friend's agreement: the main screen switches its tab. */
    public static String friendAgreedBroadcastAction = broadcastGuidePageSwitchMainActivityTabHostKey;

    /** Set once the unlock-mode reminder of the disguise screen has been shown. */
    public static String appearPswTipKey = "AppearPswTipOnce";
}
