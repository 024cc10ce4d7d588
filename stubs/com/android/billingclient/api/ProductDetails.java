package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's ProductDetails: what the stand-in store (BillingClient) offers.
 */
public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final String title;

    private ProductDetails(String productId, String productType, String title) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
    }

    /** What the stand-in store offers for a product it sells: one subscription or one-time offer at the price. */
    static ProductDetails offered(String productId, String productType, String formattedPrice, long priceAmountMicros) {
        ProductDetails details = new ProductDetails(productId, productType, productId);
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            SubscriptionOfferDetails offer = new SubscriptionOfferDetails();
            offer.offerToken = "offer-" + productId;
            PricingPhase phase = new PricingPhase();
            phase.formattedPrice = formattedPrice;
            phase.priceAmountMicros = priceAmountMicros;
            phase.priceCurrencyCode = "USD";
            offer.pricingPhases.pricingPhaseList.add(phase);
            details.subscriptionOffers = java.util.Collections.singletonList(offer);
        } else {
            details.oneTimeOffer = new OneTimePurchaseOfferDetails();
            details.oneTimeOffer.formattedPrice = formattedPrice;
            details.oneTimeOffer.priceAmountMicros = priceAmountMicros;
            details.oneTimeOffer.priceCurrencyCode = "USD";
        }
        return details;
    }

    private OneTimePurchaseOfferDetails oneTimeOffer;
    private java.util.List<SubscriptionOfferDetails> subscriptionOffers;

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    /** None unless the stand-in store sells the product. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    /** None unless the stand-in store sells the product. */
    public java.util.List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    public static final class OneTimePurchaseOfferDetails {
        private String formattedPrice;
        private long priceAmountMicros;
        private String priceCurrencyCode;

        private OneTimePurchaseOfferDetails() {
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class SubscriptionOfferDetails {
        private String offerToken;
        private final PricingPhases pricingPhases = new PricingPhases();

        private SubscriptionOfferDetails() {
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final java.util.List<PricingPhase> pricingPhaseList = new java.util.ArrayList<>();

        private PricingPhases() {
        }

        public java.util.List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private String formattedPrice;
        private long priceAmountMicros;
        private String priceCurrencyCode;

        private PricingPhase() {
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
