package app.circle;

public class FriendDetail {
}
