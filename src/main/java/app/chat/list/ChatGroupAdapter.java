package app.chat.list;

public class ChatGroupAdapter {
}
