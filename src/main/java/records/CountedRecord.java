/*
 * Data holder adding a start–end range, a stamp and two counts to the BaseRecord header.
 */
package records;

public class CountedRecord extends BaseRecord {
    public long start;
    public long end;
    public long stamp;
    public int countA;
    public int countB;
}
