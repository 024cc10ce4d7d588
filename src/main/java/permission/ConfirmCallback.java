package permission;

public class ConfirmCallback {
}
