/*
 * Shared zero-length Serializer array, so callers need not allocate one.
 */
package serial.meta;

import app.serialization.Serializer;

public abstract class EmptySerializers {

    public static final Serializer[] EMPTY = new Serializer[0];

}
