package listener;

/**
 * Posted when the call plans of the private numbers were saved anew, so the screens that show
 * them read them again.
 */
public class CallbackListener {
}
