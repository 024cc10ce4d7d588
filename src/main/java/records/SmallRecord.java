/*
 * BaseRecord header plus a start–end range, a number and an extra flag byte.
 */
package records;

public class SmallRecord extends BaseRecord {
    public long start;
    public long end;
    public int number;
    public byte flag4;
}
