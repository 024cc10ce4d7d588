/*
 * Shared header of public fields that the extending record classes inherit; it holds no logic.
 */
package records;

public abstract class BaseRecord {
    public short code;
    public int count;
    public byte flag;
    public long time;
}
