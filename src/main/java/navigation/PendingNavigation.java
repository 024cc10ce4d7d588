package navigation;

/**
 * Where the app goes once the trial package screen is done: the screen asked for is kept in
 * pendingAction, and the intent it opens names its target page and the phone number.
 */
public abstract class PendingNavigation {

    public static final String ACTION_NUMBER_PAGE = "action_number_page";
    public static final String ACTION_MAIN_PAGE = "action_main_page";
    public static final String ACTION_CHOICE_FIRST = "action_choice_first";
    public static final String ACTION_CHOICE_SECOND = "action_choice_second";
    public static final String ACTION_CHOICE_DETAILS = "action_choice_details";

    public static final String EXTRA_TARGET = "target";
    public static final String EXTRA_PHONE_NUMBER = "phone_number";

    public static final String TARGET_NUMBER_PAGE = "number_page";
    public static final String TARGET_MAIN_PAGE = "main_page";
    public static final String TARGET_FIRST_PAGE = "first_page";
    public static final String TARGET_SECOND_PAGE = "second_page";

    /** The screen asked for; "" when none is. */
    public static String pendingAction = "";
}
