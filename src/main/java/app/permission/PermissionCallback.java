package app.permission;

/**
 * Answer of the permission prompts of DialogUtils: onGranted when the user agreed (or nothing had to
 * be asked), onDenied when not. The screens name these steps differently (confirm, success,
 * cancel); each default hands on to the next name, so any of them may be the one implemented.
 */
public interface PermissionCallback {

    default void onGranted() {
        onConfirm();
    }

    default void onDenied() {
        onCancel();
    }

    default void onConfirm() {
        onSuccess();
    }

    default void onSuccess() {
    }

    default void onCancel() {
    }
}
