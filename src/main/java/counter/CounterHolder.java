/*
 * Mutable holder for a single int, count, which starts at zero.
 */
package counter;

public class CounterHolder {
    public int count;
}
