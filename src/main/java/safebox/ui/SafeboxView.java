package safebox.ui;

/**
 * The vault screen as its cloud receiver sees it.
 */
public interface SafeboxView {
    /** Takes the loading indicator away once the server has answered. */
    void dismissProgressDialog();
}
