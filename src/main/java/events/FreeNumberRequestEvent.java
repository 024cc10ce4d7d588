package events;

/**
 * Asks for the free number the user picked.
 */
public class FreeNumberRequestEvent {

    public final String phoneNumber;

    public FreeNumberRequestEvent(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
