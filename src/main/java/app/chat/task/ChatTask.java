package app.chat.task;

/**
 * A task the chat screen runs for its conversation. The screen keeps a field of this type; it holds no state yet.
 */
public class ChatTask {
}
