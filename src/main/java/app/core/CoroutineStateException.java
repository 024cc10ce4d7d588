/*
 * Unchecked exception that carries only a message.
 */
package app.core;

public final class CoroutineStateException extends RuntimeException {
  public CoroutineStateException(String msg) {
    super(msg);
  }
}
