package app.chat.tools;

/**
 * The chat screen's tool bar state. The screen keeps a field of this type; it holds no state yet.
 */
public class ChatTool {
}
