/*
 * Lists five backpressure strategies: missing, error, buffer, drop and latest.
 */
package reactive;

public enum BackpressureStrategy {
    MISSING, ERROR, BUFFER, DROP, LATEST;

    BackpressureStrategy() {
    }
}
