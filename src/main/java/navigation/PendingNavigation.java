package navigation;

public class PendingNavigation {
    public static String ACTION_CHOICE_DETAILS;
    public static String ACTION_CHOICE_FIRST;
    public static String ACTION_CHOICE_SECOND;
    public static String ACTION_MAIN_PAGE;
    public static String ACTION_NUMBER_PAGE;
    public static String EXTRA_PHONE_NUMBER;
    public static String EXTRA_TARGET;
    public static String TARGET_FIRST_PAGE;
    public static String TARGET_MAIN_PAGE;
    public static String TARGET_NUMBER_PAGE;
    public static String TARGET_SECOND_PAGE;
    public static String pendingAction;
}
