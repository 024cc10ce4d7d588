package ws.cysano.im.model.contacts;

public class ContactsData {
    public static V_ContactsData data;
    public static V_ContactsData subType;
    public static V_ContactsData supertype;
    public static class V_ContactsData {}
}
