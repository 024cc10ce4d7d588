package permission;

public class PermissionDialogCallback {
}
