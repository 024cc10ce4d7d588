package app.permission;

/**
 * The answer of a permission prompt, as PermissionCallback gives it.
 */
public interface PermissionTipListener extends PermissionCallback {
}
