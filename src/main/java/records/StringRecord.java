/*
 * BaseRecord header plus names, counts, kinds and a time range.
 */
package records;

public class StringRecord extends BaseRecord {
    /**
     * Boxed Short fields default to null, unlike the primitives here; unboxing one while unset
     * throws NullPointerException.
     */
    public Short shortA;
    public Short shortB;
    public int countA;
    public int countB;
    public int countC;
    public int countD;
    public long id;
    public long startTime;
    public long endTime;
    public String nameA;
    public String nameB;
    public String nameC;
    public String nameD;
    public int kindA;
    public int kindB;
    public int countE;
    public byte flag2;
    public int extra;
}
