/*
 * Callback contract tied to a kotlinx serialization class descriptor. It reports attachment, frame
 * size and timestamp per message type, messages and binary data along with their serialization
 * strategy, text by sender, and a boolean request check.
 */
package dispatch;

import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.descriptors.SerialDescriptor;

public interface ChannelListener {
    void onAttach(SerialDescriptor classDescriptor);

    void onFrameSize(SerialDescriptor classDescriptor, int messageType, int size);

    void onTimestamp(SerialDescriptor classDescriptor, int messageType, long payloadSize);

    void onMessage(SerialDescriptor classDescriptor, int senderId, SerializationStrategy serializationStrategy, Object message);

    boolean onRequest(SerialDescriptor classDescriptor, int type);

    void onText(SerialDescriptor classDescriptor, int senderId, String text);

    void onBinary(SerialDescriptor classDescriptor, int sender, SerializationStrategy serializationStrategy, Object data);
}
