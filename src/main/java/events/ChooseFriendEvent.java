package events;

public class ChooseFriendEvent {
}
