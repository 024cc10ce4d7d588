/*
 * Contract for a holder that reports whether a value is present and returns it.
 */
package app.core;

public interface Valued {
  boolean hasValue();

  Object getValue();
}
