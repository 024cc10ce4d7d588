package app.push;

public class AppVersionUtil {
}
