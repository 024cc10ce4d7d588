package app.events;

public class PayDialogClosedEvent {
}
