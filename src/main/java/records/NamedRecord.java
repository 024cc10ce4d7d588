/*
 * Data holder adding a name, a label and two numeric fields to the BaseRecord header.
 */
package records;

public class NamedRecord extends BaseRecord {
    public byte flag3;
    public int number;
    public String label;
    public String name;
    public int count2;
}
