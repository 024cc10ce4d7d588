package app.net;

public class UrlInfo {
    public String getHost() { return null; }
    public static UrlInfo parse(String arg) { return null; }
}
