package app.chat.list;

public class ChatListAdapter {
}
