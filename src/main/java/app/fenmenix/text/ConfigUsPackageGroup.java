/*
 * Holds a numeric group id and five package strings, each starting empty rather than null, beside
 * three shared static group code names.
 */
package app.fenmenix.text;

public class ConfigUsPackageGroup {

  public static String fenmeNix13Group = "CM_AND_IAP_NEW_FENMENIX_13";
  public static String fenmeNix16Group = "CM_AND_IAP_NEW_FENMENIX_16";
  public static String fenmeNix17Group = "CM_AND_IAP_NEW_FENMENIX_17";

  public int groupId;
  public String package1 = "";
  public String package2 = "";
  public String package3 = "";
  public String package4 = "";
  public String package5 = "";

  @Override
  public String toString() {
    // The text shows groupId and package1 to package4.
    return "ConfigUsPackageGroup{" +
        "groupId=" + groupId +
        ", package1='" + package1 + '\'' +
        ", package2='" + package2 + '\'' +
        ", package3='" + package3 + '\'' +
        ", package4='" + package4 + '\'' +
        '}';
  }
}
