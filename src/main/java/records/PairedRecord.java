/*
 * BaseRecord header plus two int counts and two long values, with no behavior.
 */
package records;

public class PairedRecord extends BaseRecord {
    public int countA;
    public int countB;
    public long first;
    public long second;
}
