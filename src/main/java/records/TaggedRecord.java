/*
 * Standalone holder of a stamp, a name, a label and three numbers; it is not a BaseRecord.
 */
package records;

public class TaggedRecord {
    public long stamp;
    public String name;
    public int number;
    public String label;
    public int count;
    public short code;
}
