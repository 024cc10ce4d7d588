/*
 * Holds one message ID as a public long; the no-argument constructor leaves it 0.
 */
package app.chat.view;

public class MessageIdHolder {
  public long messageId;

  public MessageIdHolder(long msgId) {
    super();
    messageId = msgId;
  }

  public long getMessageId() {
    return messageId;
  }

  public MessageIdHolder() {
  }

}
