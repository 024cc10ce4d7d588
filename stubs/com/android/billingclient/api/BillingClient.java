package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing, which no
 * open registry serves). There is no store here: the client never gets ready, every call answers
 * BILLING_UNAVAILABLE and nothing is ever paid. Only a test's own call to
 * {@link #setTestPurchasesForTests} or {@link #setTestProductsForTests} makes a store appear,
 * holding just the purchases and products it gave, or to {@link #setTestPaymentForTests}, whose
 * purchase the store's sheet then sells.
 * Answers come on the main thread, as the real library sends them.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The purchases a test put in the store; null while no test set any (no store at all). */
    private static List<Purchase> testPurchases;

    /** Every purchase a test put in the store, consumed ones too: what the store's server side knows as paid. */
    private static final List<Purchase> paidForTests = new ArrayList<>();

    /** For tests only: makes a store appear that holds these purchases (null removes it). */
    public static synchronized void setTestPurchasesForTests(List<Purchase> purchases) {
        testPurchases = purchases == null ? null : new ArrayList<>(purchases);
        if (purchases != null) {
            paidForTests.addAll(purchases);
        }
    }

    /** The purchase a test's own call paid for but the app has not bought yet: the store's purchase sheet sells it. */
    private static Purchase testPayment;

    /** For tests only: the user will pay for this purchase on the store's sheet (a store appears if none was). */
    public static synchronized void setTestPaymentForTests(Purchase purchase) {
        testPayment = purchase;
        if (purchase != null && testPurchases == null) {
            testPurchases = new ArrayList<>();
        }
    }

    private static synchronized Purchase payment(String productId) {
        return testPayment != null && testPayment.getProducts().contains(productId) ? testPayment : null;
    }

    /** The purchases a test's own call paid for, which the server replacement verifies a receipt against. */
    public static synchronized List<Purchase> paidPurchases() {
        return new ArrayList<>(paidForTests);
    }

    /** The products a test put in the store, which it sells at the prices they name. */
    private static final List<ProductDetails> testProducts = new ArrayList<>();

    /** For tests only: stocks the store with these products, making an empty store appear if there is none. */
    public static synchronized void setTestProductsForTests(List<ProductDetails> products) {
        testProducts.clear();
        testProducts.addAll(products);
        if (testPurchases == null) {
            testPurchases = new ArrayList<>();
        }
    }

    private static synchronized ProductDetails storeProduct(String productId) {
        for (ProductDetails product : testProducts) {
            if (product.getProductId().equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private static synchronized List<Purchase> storePurchases() {
        return testPurchases == null ? null : new ArrayList<>(testPurchases);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(Builder builder) {
        this.purchasesUpdatedListener = builder.listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready && storePurchases() != null;
    }

    public void startConnection(final BillingClientStateListener listener) {
        final boolean storeHere = storePurchases() != null;
        ready = storeHere;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(storeHere ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE,
                        storeHere ? "" : "Billing service unavailable on device."));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = isReady() ? storePurchases() : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchases == null) {
                    listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), new ArrayList<Purchase>());
                } else {
                    listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
                }
            }
        });
    }

    /**
     * The asked products that a test stocked the store with, and the calling plans that the number
     * centre sells (the server replacement's catalogue) at its prices; the others come back unfetched.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final boolean connected = isReady();
        final List<ProductDetails> found = new ArrayList<>();
        final List<String> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            ProductDetails details = connected ? storeProduct(product.getProductId()) : null;
            float price = connected ? ws.cysano.im.JucoreAdp.JucoreAdpApi.callingPlanPrice(product.getProductId()) : 0f;
            if (details != null) {
                found.add(details);
            } else if (price > 0f) {
                found.add(ProductDetails.offered(product.getProductId(), product.productType(),
                        String.format(java.util.Locale.US, "$%.2f", price), Math.round(price * 1000000.0)));
            } else {
                unfetched.add(product.getProductId());
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(
                        result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, connected ? "" : "Not connected"),
                        new QueryProductDetailsResult(found, unfetched));
            }
        });
    }

    /** The sheet sells only what a test's own payment paid for; with nothing to pay, the user closes it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return result(BillingResponseCode.BILLING_UNAVAILABLE, "No store on this device");
        }
        final Purchase paid = payment(params.productId());
        if (paid == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "No payment on this device"), null);
                }
            });
            return result(BillingResponseCode.OK, "");
        }
        synchronized (BillingClient.class) {
            testPayment = null;
            testPurchases.add(paid);
            paidForTests.add(paid);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(paid));
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final int code = acknowledgeInStore(params.getPurchaseToken());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(code, ""));
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final int code = consumeInStore(params.getPurchaseToken());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result(code, ""), params.getPurchaseToken());
            }
        });
    }

    private int acknowledgeInStore(String token) {
        if (!isReady()) {
            return BillingResponseCode.SERVICE_DISCONNECTED;
        }
        synchronized (BillingClient.class) {
            for (Purchase purchase : testPurchases) {
                if (purchase.getPurchaseToken().equals(token)) {
                    purchase.markAcknowledged();
                    return BillingResponseCode.OK;
                }
            }
        }
        return BillingResponseCode.ITEM_NOT_OWNED;
    }

    private int consumeInStore(String token) {
        if (!isReady()) {
            return BillingResponseCode.SERVICE_DISCONNECTED;
        }
        synchronized (BillingClient.class) {
            for (Purchase purchase : testPurchases) {
                if (purchase.getPurchaseToken().equals(token)) {
                    testPurchases.remove(purchase);
                    return BillingResponseCode.OK;
                }
            }
        }
        return BillingResponseCode.ITEM_NOT_OWNED;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this);
        }
    }
}
