/*
 * Standalone start–end pair of longs with no validation.
 */
package records;

public class TimestampRecord {
    public long start;
    public long end;
}
