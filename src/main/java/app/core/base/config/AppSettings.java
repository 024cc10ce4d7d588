package app.core.base.config;

import app.core2.AppSession;
import app.profile.UserProfile;

/**
 * The state the payment screens share: payments under way, the server's state and the account
 * that pays. The account is the one AppSession holds.
 */
public class AppSettings {

    /** The paying account: who the order is made for. */
    public static class Account {
        public long userId;
        public String userName;
    }

    /** The merchant the card payments go to, as the product list tells it. */
    public static class BrainTreeConfig {
        public String merchantAccount = "";
        public String merchantId = "";
    }

    private static AppSettings instance;

    public boolean alipayPending;
    public boolean alipayProcessing;
    public boolean brainTreePaying;
    public boolean brainTreeWaiting;
    public boolean premiumPurchaseActive;
    public boolean serverConnected;
    public boolean serverOnline;
    /** A purchase may be sent: the server is reachable. */
    public boolean isPurchaseEnabled;
    public final BrainTreeConfig brainTreeConfig = new BrainTreeConfig();
    public final Account loginAccount = new Account();

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        instance.refresh();
        return instance;
    }

    private void refresh() {
        AppSession session = AppSession.getInstance();
        UserProfile profile = session.getMyProfile();
        loginAccount.userId = profile == null ? 0 : profile.userId;
        loginAccount.userName = profile == null ? null : String.valueOf(profile.userId);
        serverConnected = session.isConnected;
        serverOnline = session.isConnected && !session.isDisconnected();
        isPurchaseEnabled = serverConnected;
    }

    public int getUserId() {
        return AppSession.getInstance().getCurrentUserId();
    }

    public UserProfile getCurrentUser(boolean createIfMissing) {
        return AppSession.getInstance().getMyProfileForLogin(createIfMissing);
    }
}
