package app.store;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * The app's view of one store product: its id, title and first price (a one-time price, else
 * the first phase of the first subscription offer).
 */
public class StoreProduct {
    private final String productId;
    private final String title;
    private final String formattedPrice;
    private final long priceMicros;

    public StoreProduct(String productId, String title, String formattedPrice, long priceMicros) {
        this.productId = productId;
        this.title = title;
        this.formattedPrice = formattedPrice;
        this.priceMicros = priceMicros;
    }

    /** Throws IllegalArgumentException for details without a product id or a price. */
    public static StoreProduct fromProductDetails(ProductDetails details) {
        if (details == null || details.getProductId() == null) {
            throw new IllegalArgumentException("no product id");
        }
        ProductDetails.OneTimePurchaseOfferDetails oneTime = details.getOneTimePurchaseOfferDetails();
        if (oneTime != null) {
            return new StoreProduct(details.getProductId(), details.getTitle(), oneTime.getFormattedPrice(), oneTime.getPriceAmountMicros());
        }
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty() || offers.get(0).getPricingPhases().getPricingPhaseList().isEmpty()) {
            throw new IllegalArgumentException("no price for " + details.getProductId());
        }
        ProductDetails.PricingPhase phase = offers.get(0).getPricingPhases().getPricingPhaseList().get(0);
        return new StoreProduct(details.getProductId(), details.getTitle(), phase.getFormattedPrice(), phase.getPriceAmountMicros());
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StoreProduct && productId.equals(((StoreProduct) o).productId);
    }

    @Override
    public int hashCode() {
        return productId.hashCode();
    }
}
