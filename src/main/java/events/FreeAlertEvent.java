package events;

public class FreeAlertEvent {
}
