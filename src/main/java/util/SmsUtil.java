package util;

public class SmsUtil {
}
