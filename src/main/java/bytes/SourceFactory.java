package bytes;

public class SourceFactory {
    public static BufferedSource buffer(Source arg) { return null; }
}
