package guide;

public class DatabaseChecker {
    public static void check() { }
}
