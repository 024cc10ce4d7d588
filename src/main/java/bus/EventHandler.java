package bus;

public class EventHandler {
}
