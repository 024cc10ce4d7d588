/*
 * Abstract BaseRecord adding mode, start and end; nothing checks that start precedes end.
 */
package records;

public abstract class TimedRecord extends BaseRecord {
    public byte mode;
    public long end;
    public long start;
}
