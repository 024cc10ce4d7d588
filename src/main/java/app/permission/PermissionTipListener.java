package app.permission;

public class PermissionTipListener {
}
