/*
 * Named setting whose value is the string "0" until it is assigned.
 */
package app.setting;

public class Setting {
    public String name;
    public String value = "0";
}
