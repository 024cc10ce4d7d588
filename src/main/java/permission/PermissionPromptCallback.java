package permission;

import app.permission.PermissionCallback;

/**
 * The answer of a permission prompt, as PermissionCallback gives it.
 */
public interface PermissionPromptCallback extends PermissionCallback {
}
