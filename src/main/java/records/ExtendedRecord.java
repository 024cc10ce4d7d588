/*
 * Timed record with size, offset, total and limit fields, the same as ExtendedShortRecord except
 * that index is an int.
 */
package records;

public class ExtendedRecord extends TimedRecord {
    public short kind;
    public byte level;
    public int index;
    public long size;
    public long offset;
    public long total;
    public long limit;
}
