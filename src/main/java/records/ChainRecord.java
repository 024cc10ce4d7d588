/*
 * Data holder adding range, position and window fields to the BaseRecord header, with no behavior.
 */
package records;

public class ChainRecord extends BaseRecord {
    public byte mode;
    public long start;
    public long end;
    public long stamp;
    public byte priority;
    public long cursor;
    public long window;
    public long span;
}
