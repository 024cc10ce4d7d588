package listener;

public class CallbackListener {
}
