package chatstate;

/**
 * Only the type of a chat screen field that is never set or read.
 */
public class ChatStateStore {
}
