/*
 * Mutable pair of an int tag and an arbitrary object value.
 */
package app.util.pair;

public class TaggedValue {
    public int tag;
    public Object value;
}
