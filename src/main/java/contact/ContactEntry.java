package contact;

public class ContactEntry {
}
