package events;

public class FreeCancelEvent {
}
