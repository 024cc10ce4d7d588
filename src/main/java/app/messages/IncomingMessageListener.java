/*
 * Callback contract for incoming group messages, one-to-one messages, and receipts identified by
 * message id.
 */
package app.messages;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

public interface IncomingMessageListener {
    void onGroupMessage(IncomingGroupMessage message);

    void onReceipt(long messageId);

    void onMessage(IncomingMessage message);
}
