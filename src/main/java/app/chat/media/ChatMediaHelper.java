package app.chat.media;

/**
 * The chat screen's helper for the media it sends. The screen keeps a field of this type; it holds no state yet.
 */
public class ChatMediaHelper {
}
