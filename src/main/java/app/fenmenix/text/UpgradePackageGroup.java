/*
 * Holds two package group strings and two package ids, with a toString that quotes all four
 * values.
 */
package app.fenmenix.text;

public class UpgradePackageGroup {
    public String packageG1;
    public String packageG2;
    public String packageId1;
    public String packageId2;

    @Override
    public String toString() {
        return "UpgradePackageGroup{" +
                "packageG1='" + packageG1 + '\'' +
                ", packageG2='" + packageG2 + '\'' +
                ", packageId1='" + packageId1 + '\'' +
                ", packageId2='" + packageId2 + '\'' +
                '}';
    }
}
