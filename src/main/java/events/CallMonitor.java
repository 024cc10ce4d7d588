package events;

/**
 * Whether a call is under way, for the service's cloud dialogs, which wait until it ends.
 */
public abstract class CallMonitor {

    public static volatile boolean isCalling;
}
