package events;

/**
 * The other button of the dialog that shows the free number: the main screen opens the calls tab
 * with the number.
 */
public class FreeNumberRequestEvent extends TextMessageEvent {

    public final String phoneNumber;

    public FreeNumberRequestEvent(String phoneNumber) {
        super(phoneNumber);
        this.phoneNumber = phoneNumber;
    }
}
