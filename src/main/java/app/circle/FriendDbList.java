package app.circle;

public class FriendDbList {
}
