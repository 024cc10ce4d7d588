package permission;

public class PermissionPromptCallback {
}
