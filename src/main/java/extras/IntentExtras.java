package extras;

public class IntentExtras {
    public static String LAUNCH_STATE;
}
