package safebox.ui;

/**
 * The vault screen as its cloud receiver sees it.
 */
public interface SafeboxView {
    /** Shows the loading indicator while the server is asked. */
    void showProgressDialog();

    /** Takes the loading indicator away once the server has answered. */
    void dismissProgressDialog();
}
