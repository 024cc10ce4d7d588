package app.chat.manager;

/**
 * The chat screen's manager of its conversation state. The screen keeps a field of this type; it holds no state yet.
 */
public class ChatManager {
}
