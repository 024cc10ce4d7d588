/*
 * Wraps one Play Billing BillingClient as a shared singleton that lifecycle owners connect and
 * release, and republishes billing results through MutableValue outputs and LiveData. create,
 * onResume and addListener all go through startConnection, which builds the client lazily and
 * starts connecting only when it is neither ready nor already connecting. onBillingSetupFinished
 * hands the result to waiting listeners and, on success, runs the product and purchase queries.
 * Their answers arrive in onProductDetailsResponse and onQueryPurchasesResponse, while
 * onPurchasesUpdated delivers new purchases; purchase lists go through processPurchases, which
 * caches them, publishes them and acknowledges subscriptions. purchaseState decides where some
 * results go, and ownerCount balances ON_CREATE against ON_DESTROY so the connection closes only
 * when the last owner leaves.
 */
package ws.cysano.im.model.android_pay_new;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.billing4.BillingExceptionManager;
import billingutil.MutableValue;
import billingutil.PurchaseFinder;
import util.Tracer;

/**
 * Implements six callback interfaces so that this object itself is passed to the client as the
 * listener for connection setup, purchase updates, product details, purchase queries and consumes;
 * every such callback therefore lands on this one instance.
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener, PurchasesResponseListener, ConsumeResponseListener {

    protected static final String TAG = "BillingLifecycle";
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed object.
     */
    public static volatile BillingClientLifecycle instance;
    /**
     * QUERY makes notifyProductQuery post and stops runPendingQueries from querying purchases;
     * EXCEP sends query purchases and consume results to BillingExceptionManager; destroy resets
     * the state to IDLE; NORMAL has no branch of its own here.
     */
    public enum PurchaseState {
        PURCHASE_STATE_IDLE,
        PURCHASE_STATE_NORMAL,
        PURCHASE_STATE_EXCEP,
        PURCHASE_STATE_QUERY
    }
    //product ids to query
    public List productIds;
    /**
     * Chooses "subs" or "inapp" for both product and purchase queries, and whether
     * processPurchases acknowledges purchases.
     */
    public boolean subscription = true;
    /**
     * Returns the singleton instance, creating it on first use.
     */
    public static BillingClientLifecycle getInstance(Application application) {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // keeps two racing threads from each constructing one. The application argument matters
        // only on the first call.
        if (instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null) {
                    instance = new BillingClientLifecycle(application);
                }
            }
        }
        return instance;
    }

    // Billing client, connection, cached data
    public BillingClient billingClient;
    /**
     * Set together with purchasesLiveData in processPurchases; getPurchases falls back to it when
     * the LiveData holds null.
     */
    public List cachedPurchases;
    /**
     * Maps product id to product.ProductDetails; onProductDetailsResponse replaces the whole map
     * rather than mutating it, and getProductDetails reads it without locking.
     */
    public volatile Map productDetailsMap;
    /**
     * When true, runPendingQueries skips the product query and onPurchaseQueryResult posts as soon
     * as the purchase query answers, without waiting for product details.
     */
    public boolean queryOnResume = false;

    // Outputs
    public void setSubscription(boolean subs){
        subscription = subs;
    }
    //purchase update result
    public MutableValue purchaseUpdates = new MutableValue();
    //purchase query result
    public MutableValue purchaseQueryResults = new MutableValue();
    //product query result
    public MutableValue productQueryResults = new MutableValue();
    //billing class errors
    public MutableValue billingErrors = new MutableValue();
    //consume result
    public MutableValue consumeResults = new MutableValue();

    public MutableLiveData purchasesLiveData = new MutableLiveData(); //purchase result
    public MutableLiveData productDetailsLiveData = new MutableLiveData(); //product query result
    /**
     * Set by the purchase query path, while updateResultReceived is set when product details
     * arrive outside QUERY state; both are cleared by resetQueryFlags in onResume and destroy.
     */
    public boolean queryResultReceived = false;
    public boolean updateResultReceived = false;
    public PurchaseState purchaseState = PurchaseState.PURCHASE_STATE_IDLE;
    public Application application;
    /**
     * Number of ON_CREATE events not yet matched by ON_DESTROY; the client is closed only when it
     * drops to zero.
     */
    public int ownerCount = 0;
    /**
     * True from the moment startConnection asks the client to connect until setup finishes or the
     * service disconnects, so a second connection attempt is not started meanwhile.
     */
    public boolean connecting = false;
    /**
     * Listeners waiting for a setup result; notifyListeners empties it, so each registration is
     * called back at most once.
     */
    public final List<BillingClientStateListener> listeners = new ArrayList<>();

    /**
     * Only stores the application; the client is built and connected later by startConnection.
     */
    public BillingClientLifecycle(Application application) {
        this.application = application;
    }

    public final void notifyProductQuery(boolean result){
        // Outside QUERY state a product query outcome is not posted to productQueryResults at all.
        if (purchaseState == PurchaseState.PURCHASE_STATE_QUERY) {
            productQueryResults.postValue(result);
        }
    }

    /**
     * Marks which half has arrived (true for purchases, false for product details) and posts the
     * purchases once both have, or once purchases have while queryOnResume is set. Example with
     * queryOnResume false: product details first set updateResultReceived, the purchase answer
     * then sets queryResultReceived, and the list is posted. Flags stay set until resetQueryFlags,
     * so later arrivals post again.
     */
    public final void onPurchaseQueryResult(boolean query){
        if (query) {
            queryResultReceived = true;
        } else {
            updateResultReceived = true;
        }
        Log.i(TAG, "purchase query result " + updateResultReceived + " " + queryResultReceived + " " + queryOnResume);
        if ((updateResultReceived && queryResultReceived) || (queryResultReceived && queryOnResume)) {
            Log.i(TAG, "call back to androidPay, " + this.purchasesLiveData.getValue());
            purchaseQueryResults.postValue(getPurchases());
        }
    }
    public final void resetQueryFlags() {
        queryResultReceived = false;
        updateResultReceived = false;
    }
    /**
     * Called after a successful setup and from onResume when the client is already ready. The
     * product query runs only when product ids exist and queryOnResume is false; a product-only
     * round in QUERY state does not also query purchases.
     */
    public final void runPendingQueries() {
        boolean hasProductIds = productIds != null && !productIds.isEmpty();
        if (shouldRequery(queryOnResume, hasProductIds)) {
            queryProducts();
        }
        if (PurchaseState.PURCHASE_STATE_QUERY != purchaseState) {
            queryPurchases();
        }
    }
    // 1 = ready, 2 = connecting, 0 = neither
    public static int connectionState(boolean ready, boolean connecting) {
        if (ready) {
            return 1;
        }
        if (connecting) {
            return 2;
        }
        return 0;
    }
    public static boolean shouldRequery(boolean queryOnResume, boolean hasProductIds) {
        // Example: queryOnResume false with ids ["a"] gives true; with queryOnResume true it gives
        // false whatever the ids.
        return !queryOnResume && hasProductIds;
    }
    public void setPurchaseState(PurchaseState state) {
        purchaseState = state;
    }

    /**
     * Set query on resume boolean.
     *
     * @param flag the flag
     */
    public void setQueryOnResume(boolean flag) {
        queryOnResume = flag;
    }

    public void setProductIds(List ids) {
        productIds = ids;
    }

    /**
     * A null listener is ignored. The connection is started first; if the client is already ready
     * the listener is called at once with response code 0 and not stored, otherwise it waits in
     * listeners until onBillingSetupFinished.
     */
    public void addListener(BillingClientStateListener listener) {
        if (listener == null) {
            return;
        }
        startConnection();

        if (billingClient != null && billingClient.isReady()) {
            listener.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(0).build());
        } else {
            listeners.add(listener);
        }
    }

    public void removeListener(BillingClientStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Looks up in productDetailsMap, or in the LiveData value when that map is null or empty,
     * trying the exact id, then the lowercased id, then a case-insensitive scan. Example: stored
     * key "Gold.Monthly", request "GOLD.MONTHLY" misses twice and matches in the scan. Returns
     * null when there is no map, no id or no match.
     */
    public product.ProductDetails getProductDetails(String productId) {
        // Reading the volatile field once keeps the whole lookup on one map even if a new response
        // replaces it meanwhile.
        Map product = productDetailsMap;
        if (product == null || product.isEmpty()) {
            product = (Map) productDetailsLiveData.getValue();
        }
        if (product == null || productId == null) {
            return null;
        }
        product.ProductDetails details = (product.ProductDetails) product.get(productId);
        if (details == null) {
            details = (product.ProductDetails) product.get(productId.toLowerCase());
        }
        if (details == null) {
            for (Map.Entry<String, product.ProductDetails> entry : (Set<Map.Entry<String, product.ProductDetails>>) product.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(productId)) {
                    return entry.getValue();
                }
            }
        }
        return details;
    }

    /**
     * May return null when neither the LiveData nor the cache holds a list.
     */
    public final List getPurchases() {
        List purchases = (List) purchasesLiveData.getValue();
        if (purchases == null && cachedPurchases != null) {
            purchases = cachedPurchases;
        }
        return purchases;
    }

    public PurchaseState getPurchaseState() {
        return purchaseState;
    }

    public final void notifyListeners(BillingResult result) {
        // Copying and clearing before the calls lets a listener add or remove listeners during its
        // callback without disturbing the loop.
        List<BillingClientStateListener> snapshot = new ArrayList<>(listeners);
        listeners.clear();
        for (BillingClientStateListener listener : snapshot) {
            listener.onBillingSetupFinished(result);
        }
    }

    /**
     * Product & purchase queries and processing
     */

    /**
     * Query Google Play Billing for existing purchases.
     * <p>
     * New purchases will be provided to PurchasesUpdatedListener.  You still need to call the API
     * to acknowledge or consume the purchases.
     */

    public void queryPurchases() {
        // When the client is missing or not ready only a log line results;
        // onQueryPurchasesResponse is not called, so purchaseQueryResults is not posted for this
        // round.
        if (billingClient != null && billingClient.isReady()) {
            Log.d(TAG, "queryPurchases: SUBS");
            QueryPurchasesParams purchaseParams =
                    QueryPurchasesParams.newBuilder().setProductType(subscription?"subs":"inapp").build();
            billingClient.queryPurchasesAsync(purchaseParams, this);
        } else {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
    }

    /**
     * Query Google Play Billing for details of the configured products.
     */
    public void queryProducts() {
        Log.d(TAG, "queryProductDetails");

        // A list of products to query.
        List productList = new ArrayList<>();

        // If there are no products to query, skip the query.
        if (productIds == null || productIds.isEmpty()) {
            // With no ids, Play is not contacted and the failure is posted only if the state is
            // QUERY.
            notifyProductQuery(false);
            return;
        }

        for (String productId : (List<String>) productIds) {
            productList.add(
                    QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId(productId)
                            .setProductType(subscription?"subs":"inapp")
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        Log.i(TAG, "queryProductDetailsAsync");
        // Readiness is not checked here; within this class queryProducts runs only from
        // runPendingQueries, after setup succeeded or readiness was confirmed.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    }

    /**
     * Query Google Play Billing for product details with an explicit list and type.
     */
    public void queryProductDetails(List productIds, String productType, ProductDetailsResponseListener productDetailsResponseListener) {
        // On bad arguments or a client that is not ready the method returns silently and the given
        // listener is never called. Results go to that listener, not to onProductDetailsResponse,
        // so productDetailsMap is left untouched.
        if (productIds == null || productIds.isEmpty()
                || productType == null || productType.length() == 0
                || productDetailsResponseListener == null) {
            Log.d(TAG, "queryProductDetails param error, return");
            return;
        }

        if (billingClient == null || !billingClient.isReady()) {
            Log.d(TAG, "queryProductDetails: BillingClient is not ready");
            return;
        }

        List productList = new ArrayList<>();
        for (String productId : (List<String>) productIds) {
            productList.add(
                    QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    // Always treats the purchase list as changed.
    public final boolean isPurchaseListUnchanged(List purchaseHistoryRecordList) {
        return false;
    }


    /**
     * This method is called when you make a purchase or when updates occur to result of making a
     * purchase.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // A null result is reported as a generic ERROR.
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            billingErrors.postValue(BillingClient.BillingResponseCode.ERROR);
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s",
                responseCode, debugMessage));
        // OK forwards the list, possibly null, to processPurchases as an update; USER_CANCELED and
        // ITEM_ALREADY_OWNED are posted as themselves, DEVELOPER_ERROR as ERROR, and any other
        // code posts nothing.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases(null, false);
                } else {
                    processPurchases(purchases, false);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // Handle an error caused by a user cancelling the purchase flow.
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                billingErrors.postValue(BillingClient.BillingResponseCode.USER_CANCELED);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Handle an error caused by a user trying to purchase an item the user already own.
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                billingErrors.postValue(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                billingErrors.postValue(BillingClient.BillingResponseCode.ERROR);
                break;
            default:
                break;
        }
    }

    /**
     * Publishes the purchases and, for subscriptions, acknowledges them.
     */
    public final void processPurchases(List purchasesList, boolean query) {

        if (null != purchasesList) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() +
                    " purchase(s),isQuery:" + query);
        } else {
            Log.d(TAG, "processPurchases: with no purchases, isQuery:" + query);
        }

        if (isPurchaseListUnchanged(purchasesList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        // LiveData.setValue must run on the main thread, so processPurchases depends on being
        // called there.
        purchasesLiveData.setValue(purchasesList);
        cachedPurchases = purchasesList;
        // query=true comes from onQueryPurchasesResponse and feeds the paired-result check; false
        // comes from onPurchasesUpdated and goes straight to purchaseUpdates.
        if (query) {
            onPurchaseQueryResult(true);
        } else {
            purchaseUpdates.postValue(purchasesList);
        }
        // In EXCEP state query results also go to BillingExceptionManager, after the usual
        // publishing.
        if (purchaseState == PurchaseState.PURCHASE_STATE_EXCEP && query) {
            BillingExceptionManager.getInstance().handlePurchases(purchasesList);
        }

        // In-app purchases, and null lists, are not acknowledged here.
        if (purchasesList != null) {
            if (subscription) {
                acknowledgePurchases(purchasesList);  //for subscription, need to call acknowledgePurchases
            }
        }
    }

    /**
     * Acknowledge a purchase.
     */
    public void acknowledgePurchase(String purchaseToken) {
        Log.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        // The acknowledgement outcome is only logged; no output value reflects it.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult ackBillingResult) {
                int responseCode = ackBillingResult.getResponseCode();
                String debugMessage = ackBillingResult.getDebugMessage();
                Log.d(TAG, "acknowledgePurchase: " + responseCode + " " + debugMessage);
            }
        });
    }

    /**
     * Launching the billing flow.
     *
     * Launching the UI to make a purchase requires a reference to the Activity.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The readiness check only logs; the flow is launched either way and its response code, 0
        // for OK, is returned to the caller.
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }

    /**
     * Acknowledges the purchases not yet acknowledged and logs the counts.
     */
    public final void acknowledgePurchases(List<Purchase> purchases) {
        int acknowledgedCount = 0;
        int unacknowledgedCount = 0;
        // Example: three purchases of which one is acknowledged give acknowledgedCount 1,
        // unacknowledgedCount 2 and two acknowledgePurchase calls.
        for (Purchase purchase : purchases) {
            if (purchase.isAcknowledged()) {
                acknowledgedCount++;
            } else {
                unacknowledgedCount++;
                acknowledgePurchase(purchase.getPurchaseToken());
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + acknowledgedCount +
                " unacknowledged=" + unacknowledgedCount);
    }

    /**
     * Consumes the known purchase matching the given sku.
     */
    public void consumePurchase(String sku) {
        // Returns without posting anything when the client is not ready. The sku is lowercased
        // before searching the purchasesLiveData list; with no match nothing is consumed or
        // posted.
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
            return;
        }
        //call back is onConsumeResponse in this class
        Tracer.info(TAG, "consume sku:" + sku);
        Purchase matchingPurchase =
                PurchaseFinder.findPurchase(
                        (List) purchasesLiveData.getValue(), sku.toLowerCase());

        if (matchingPurchase != null) {
            ConsumeParams consumeParams =
                    ConsumeParams
                            .newBuilder()
                            .setPurchaseToken(matchingPurchase.getPurchaseToken())
                            .build();
            billingClient.consumeAsync(consumeParams, this);
        }
    }

    /**
     * BillingClient lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        // Each ON_CREATE adds an owner, to be balanced by destroy.
        ownerCount++;
        Log.d(TAG, "ON_CREATE owners=" + ownerCount);
        startConnection();
    }

    /**
     * Calling onResume does all the setting up of the BillingClient connections.
     */
    public void onResume() {
        // Not a lifecycle callback, so owners call it themselves. Clearing the flags makes both
        // query halves report again; if the client is already ready the queries run now, otherwise
        // onBillingSetupFinished runs them once connected.
        resetQueryFlags();
        startConnection();
        if (billingClient != null &&
                connectionState(billingClient.isReady(), connecting) == 1) {
            Log.d(TAG, "BillingClient already ready -- querying now");
            runPendingQueries();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        // Clamped at zero so an extra destroy cannot go negative. Flags and state reset for every
        // owner leaving; only the last one ends the connection, drops queued listeners without
        // calling them and nulls the client so the next startConnection builds a fresh one.
        ownerCount = Math.max(0, ownerCount - 1);
        Log.d(TAG, "ON_DESTROY owners=" + ownerCount);
        resetQueryFlags();
        purchaseState = PurchaseState.PURCHASE_STATE_IDLE;
        if (ownerCount == 0) {
            connecting = false;
            listeners.clear();
            if (billingClient != null) {
                Log.d(TAG, "No remaining owners -- closing BillingClient");
                billingClient.endConnection();
                billingClient = null;
            }
        }
    }

    /**
     * Connect to Google Play unless already connected or connecting.
     */

    public final void startConnection() {

        // Built with this object as the purchases listener, pending purchases enabled for one-time
        // products, and automatic service reconnection.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(application)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();
        }
        boolean ready = billingClient.isReady();
        if (connectionState(ready, connecting) != 0) {
            return;
        }
        // Set before starting so repeated calls during setup return early via connectionState.
        connecting = true;
        Log.d(TAG, "BillingClient: Start connection...");
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // connecting is cleared first and waiting listeners receive the same result even on
        // failure; only code 0 runs the queries, other codes post -3 to billingErrors.
        connecting = false;
        notifyListeners(result);
        int responseCode = result.getResponseCode();
        String debugMessage = result.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        if (responseCode == 0) {
            runPendingQueries();
        } else {
            Tracer.info(TAG, "setup err:" + responseCode + " " + debugMessage);
            billingErrors.postValue(-3);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only clears connecting, so the next startConnection call may try again.
        connecting = false;
        Log.d(TAG, "onBillingServiceDisconnected");
    }


    @Override
    public void onConsumeResponse(BillingResult result, String token) {
        // In EXCEP state the consume result goes to BillingExceptionManager instead of
        // consumeResults.
        if (purchaseState == PurchaseState.PURCHASE_STATE_EXCEP) {
            BillingExceptionManager.getInstance().onConsumeResult(result.getResponseCode());
        } else {
            consumeResults.postValue(result.getResponseCode());
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult) {
        // A null result posts -3 and reports the product query as failed.
        if (result == null) {
            Log.wtf(TAG, "onProductDetailsResponse: null BillingResult");
            billingErrors.postValue(-3);
            notifyProductQuery(false);
            return;
        }

        int responseCode = result.getResponseCode();
        String debugMessage = result.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                // Example: productIds ["a","b"] with only "a" returned gives foundCount 1, so
                // allFound is false. Entries rejected by product.ProductDetails.from are skipped
                // and count as missing; duplicate ids overwrite, so foundCount counts distinct
                // ids.
                int expectedCount = productIds == null ? 0 : productIds.size();
                List foundProducts = productDetailsResult == null ?
                        Collections.EMPTY_LIST : productDetailsResult.getProductDetailsList();
                Map detailsByProductId = new HashMap<>();
                if (foundProducts != null) {
                    for (ProductDetails sDetails : (List<ProductDetails>) foundProducts) {
                        try {
                            product.ProductDetails productDetails = product.ProductDetails.from(sDetails);
                            detailsByProductId.put(productDetails.getProductId(), productDetails);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "Ignoring unusable product details", e);
                        }
                    }
                }
                if (productDetailsResult != null
                        && productDetailsResult.getUnfetchedProductList() != null
                        && !productDetailsResult.getUnfetchedProductList().isEmpty()) {
                    Log.w(TAG, "Unfetched product IDs: " + productDetailsResult.getUnfetchedProductList());
                }

                // A new map is assigned whole, so readers see either the old or the new map, never
                // one being filled.
                productDetailsMap = detailsByProductId;
                productDetailsLiveData.setValue(detailsByProductId);

                int foundCount = detailsByProductId.size();
                // With no configured ids expectedCount is 0, so allFound is false even for an
                // empty result.
                boolean allFound = expectedCount > 0 && foundCount == expectedCount;
                if (allFound) {
                    Log.i(TAG, "onProductDetailsResponse: Found " + foundCount + " products");
                } else {
                    Log.e(TAG, "onProductDetailsResponse: Expected " + expectedCount
                            + ", found " + foundCount + ". Check product IDs and offers in Google Play Console.");
                }

                // In QUERY state the outcome goes to productQueryResults; otherwise this response
                // counts as the product half for onPurchaseQueryResult.
                if (purchaseState == PurchaseState.PURCHASE_STATE_QUERY) {
                    notifyProductQuery(allFound);
                } else {
                    onPurchaseQueryResult(false);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                billingErrors.postValue(BillingClient.BillingResponseCode.USER_CANCELED);
                notifyProductQuery(false);
                // Handle an error caused by a user cancelling the purchase flow.
                break;
            // All these codes post -3 and report the product query as failed.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                billingErrors.postValue(-3);
                notifyProductQuery(false);
                // These response codes are not expected.
                break;
            // Other codes are only logged; no output value is posted.
            default:
                Log.wtf(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List purchases) {
        // The response code is not examined; the list goes to processPurchases as a query result.
        Log.d(TAG, "onQueryPurchasesResponse: SUBS:" + subscription);
        processPurchases(purchases,true);
    }
}
