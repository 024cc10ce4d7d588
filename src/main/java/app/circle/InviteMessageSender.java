package app.circle;

public class InviteMessageSender {
}
