package app.chat.model;

public class ChatGroupMessageList {
}
