package util;

public class DialogUtil {
}
