/*
 * BaseRecord subclass that declares its own size, offset, range and cursor fields rather than
 * extending TimedRecord or ExtendedRecord.
 */
package records;

public class WideExtendedRecord extends BaseRecord {
    public byte mode;
    public short code2;
    public int index;
    public long size;
    public long offset;
    public long total;
    public long limit;
    public long stamp;
    public byte priority;
    public long start;
    public long end;
    public byte flag2;
    public long cursor;
    public long window;
}
