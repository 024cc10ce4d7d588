/*
 * Standalone pair of longs with a byte tag; it does not extend BaseRecord.
 */
package records;

public class PairRecord {
    public long first;
    public long second;
    public byte tag;
}
