/*
 * Writes a value through an Encoder and exposes its class descriptor.
 */
package app.serialization;

import app.reflect.ClassDescriptor;
import dispatch.Encoder;

public interface SerializationStrategy {
    ClassDescriptor getDescriptor();

    void serialize(Encoder encoder, Object value);
}
