/*
 * Abstract base for serialization failures; catching IllegalArgumentException also catches these.
 */
package app.serialization;

public abstract class SerializationException extends IllegalArgumentException {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
