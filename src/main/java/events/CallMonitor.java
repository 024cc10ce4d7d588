package events;

public class CallMonitor {
    public static boolean isCalling;
}
