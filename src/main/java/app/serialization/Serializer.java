/*
 * Combines writing and reading under a single shared class descriptor.
 */
package app.serialization;

import app.reflect.ClassDescriptor;

public interface Serializer extends SerializationStrategy, Deserializer {
    @Override
    ClassDescriptor getDescriptor();
}
