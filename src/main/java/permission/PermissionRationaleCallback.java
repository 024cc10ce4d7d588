package permission;

public class PermissionRationaleCallback {
}
