package session;

public class PasswordGenerator {
    public String generate() { return null; }
}
