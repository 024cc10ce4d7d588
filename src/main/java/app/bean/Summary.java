/*
 * Plain holder of six public fields, each set once by the only constructor.
 */
package app.bean;

public class Summary {
    public int id;
    public String name;
    public String address;
    public String description;
    public String tag;
    public int index;

    /**
     * The parameter order differs from the field order: index comes third, after name.
     */
    public Summary(int id, String name, int index, String address, String description, String tag) {
        this.id = id;
        this.name = name;
        this.index = index;
        this.address = address;
        this.description = description;
        this.tag = tag;
    }
}
