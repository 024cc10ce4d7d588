package events;

public class FreeNumberRequestEvent {
}
