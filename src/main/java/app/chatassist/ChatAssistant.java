package app.chatassist;

/**
 * The chat screen's reply assistant. The screen keeps a field of this type; it holds no state yet.
 */
public class ChatAssistant {
}
