package app.core3;

public class MessageListListener {
}
