package app.circle;

public class FriendList {
}
