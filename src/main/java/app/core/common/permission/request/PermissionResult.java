package app.core.common.permission.request;

public class PermissionResult {
}
