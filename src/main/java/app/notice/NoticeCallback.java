package app.notice;

/**
 * Told when the user confirms a notice dialog.
 */
public interface NoticeCallback {

    void onConfirm();
}
