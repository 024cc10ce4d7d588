package app.core.base.config;

public class AppSettings {
    public static Object /*CHAIN?alipayPending,alipayProcessing,brainTreePaying,brainTreeWaiting,getCurrentUser,getUserId,loginAccount,premiumPurchaseActive,serverConnected,serverOnline*/ getInstance() { return null; }
}
