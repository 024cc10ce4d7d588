package product;

import java.util.List;

/**
 * The app's view of one store product as the billing lifecycle caches it: the store's details, for
 * launching a purchase, with the id, the price of its one-time offer or else of the first phase of
 * its first subscription offer, and that offer's token.
 */
public class ProductDetails {
    private final com.android.billingclient.api.ProductDetails details;
    private final String productId;
    private final String formattedPrice;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String token;

    public ProductDetails(com.android.billingclient.api.ProductDetails details, String formattedPrice,
            long priceAmountMicros, String priceCurrencyCode, String token) {
        this.details = details;
        this.productId = details.getProductId();
        this.formattedPrice = formattedPrice;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.token = token;
    }

    /** Throws IllegalArgumentException for details without a product id or a price. */
    public static ProductDetails from(com.android.billingclient.api.ProductDetails details) {
        if (details == null || details.getProductId() == null) {
            throw new IllegalArgumentException("no product id");
        }
        com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails oneTime =
                details.getOneTimePurchaseOfferDetails();
        if (oneTime != null) {
            return new ProductDetails(details, oneTime.getFormattedPrice(), oneTime.getPriceAmountMicros(),
                    oneTime.getPriceCurrencyCode(), null);
        }
        List<com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails> offers =
                details.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()
                || offers.get(0).getPricingPhases().getPricingPhaseList().isEmpty()) {
            throw new IllegalArgumentException("no price for " + details.getProductId());
        }
        com.android.billingclient.api.ProductDetails.PricingPhase phase =
                offers.get(0).getPricingPhases().getPricingPhaseList().get(0);
        return new ProductDetails(details, phase.getFormattedPrice(), phase.getPriceAmountMicros(),
                phase.getPriceCurrencyCode(), offers.get(0).getOfferToken());
    }

    public com.android.billingclient.api.ProductDetails getDetails() {
        return details;
    }

    public String getProductId() {
        return productId;
    }

    /** The subscription offer's token, which a purchase of it names; null for a one-time product. */
    public String getToken() {
        return token;
    }

    public String getProductToken() {
        return token;
    }

    /** The price as the store formats it, e.g. "$4.99". */
    public String getPrice() {
        return formattedPrice;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getDisplayPrice() {
        return formattedPrice;
    }

    public String getPriceText() {
        return formattedPrice;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    /** The price with its currency and amount in micros, for the logs. */
    public String getPriceDetail() {
        return formattedPrice + " " + priceCurrencyCode + " " + priceAmountMicros;
    }
}
