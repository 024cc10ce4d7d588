package app.permission;

public class PermissionCallback {
    public void onDenied() { }
    public void onGranted() { }
}
