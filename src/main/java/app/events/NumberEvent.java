package app.events;

public class NumberEvent {
}
