package ads;

public class AdConfig {
    public static boolean isAdEnabled() { return false; }
}
