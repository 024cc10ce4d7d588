package notification;

public class NotificationUtil {
}
