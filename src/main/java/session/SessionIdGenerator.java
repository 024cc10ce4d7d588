package session;

public class SessionIdGenerator {
    public String nextId() { return null; }
}
