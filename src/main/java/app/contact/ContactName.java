package app.contact;

/**
 * The structured name of a contact card; every part is "" when unknown.
 */
public class ContactName {
    public String prefix = "";
    public String givenName = "";
    public String middleName = "";
    public String familyName = "";
    public String suffix = "";
}
