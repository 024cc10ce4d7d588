/*
 * Reads one object from the given decoder and exposes its class descriptor.
 */
package app.serialization;

import app.reflect.ClassDescriptor;
import dispatch.Descriptor;

public interface Deserializer {
    Object deserialize(Descriptor decoder);

    ClassDescriptor getDescriptor();
}
