package app.billing5;

/**
 * Told by the billing managers when store products have been read again, so a dialog can show
 * their prices.
 */
public interface RefreshCallback {
    void onRefresh();
}
