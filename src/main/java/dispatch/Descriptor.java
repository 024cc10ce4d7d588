/*
 * Contract for an object that builds a ChannelContext from a serial descriptor, decodes with a
 * given deserializer, and reports flags, code, name, timestamp and score.
 */
package dispatch;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.descriptors.SerialDescriptor;

public interface Descriptor {
    ChannelContext createContext(SerialDescriptor descriptClass);

    boolean isEnabled();

    int getCode();

    Void getEmptyValue();

    String getName();

    long getTimestamp();

    boolean isReady();

    Object decode(DeserializationStrategy deserializer);

    double getScore();
}
