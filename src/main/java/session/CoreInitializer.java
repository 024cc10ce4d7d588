package session;

public class CoreInitializer {
}
