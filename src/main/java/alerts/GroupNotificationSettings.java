package alerts;

public class GroupNotificationSettings {
}
