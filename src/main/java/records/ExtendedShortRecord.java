/*
 * Like ExtendedRecord but index is a short, limited to -32768..32767.
 */
package records;

public class ExtendedShortRecord extends TimedRecord {
    public short kind;
    public byte level;
    public short index;
    public long size;
    public long offset;
    public long total;
    public long limit;
}
