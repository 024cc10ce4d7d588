package util;

public class TerminalInfo {
    public static int version;
}
