package app.util;

public class FormatUtil {
}
