package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's ProductDetails: a product the store sells, read from its JSON
 * (id, type, title and its one-time offer or its subscription offers with their price phases). The
 * stand-in store sells the server's calling plans (see {@link #offered}) and what a test builds from
 * JSON and hands to BillingClient.setTestProductsForTests.
 */
public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final String title;
    private final OneTimePurchaseOfferDetails oneTimeOffer;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    public ProductDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        productId = o.getString("productId");
        productType = o.optString("type", BillingClient.ProductType.INAPP);
        title = o.optString("title");
        JSONObject oneTime = o.optJSONObject("oneTimePurchaseOfferDetails");
        oneTimeOffer = oneTime == null ? null : new OneTimePurchaseOfferDetails(new PricingPhase(oneTime));
        JSONArray offers = o.optJSONArray("subscriptionOfferDetails");
        subscriptionOffers = offers == null ? null : new ArrayList<SubscriptionOfferDetails>();
        for (int i = 0; offers != null && i < offers.length(); i++) {
            subscriptionOffers.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
        }
    }

    /** What the stand-in store offers for a product it sells: one subscription or one-time offer at the price. */
    static ProductDetails offered(String productId, String productType, String formattedPrice, long priceAmountMicros) {
        try {
            JSONObject price = new JSONObject().put("formattedPrice", formattedPrice)
                    .put("priceAmountMicros", priceAmountMicros).put("priceCurrencyCode", "USD");
            JSONObject o = new JSONObject().put("productId", productId).put("type", productType).put("title", productId);
            if (BillingClient.ProductType.SUBS.equals(productType)) {
                o.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject().put("offerIdToken", "offer-" + productId)
                        .put("pricingPhases", new JSONArray().put(price))));
            } else {
                o.put("oneTimePurchaseOfferDetails", price);
            }
            return new ProductDetails(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    /** The one-time offer; null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    /** The subscription's offers; null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PricingPhase price;

        private OneTimePurchaseOfferDetails(PricingPhase price) {
            this.price = price;
        }

        public String getFormattedPrice() {
            return price.getFormattedPrice();
        }

        public long getPriceAmountMicros() {
            return price.getPriceAmountMicros();
        }

        public String getPriceCurrencyCode() {
            return price.getPriceCurrencyCode();
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases = new PricingPhases();

        private SubscriptionOfferDetails(JSONObject offer) throws JSONException {
            offerToken = offer.getString("offerIdToken");
            JSONArray phases = offer.getJSONArray("pricingPhases");
            for (int i = 0; i < phases.length(); i++) {
                pricingPhases.pricingPhaseList.add(new PricingPhase(phases.getJSONObject(i)));
            }
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        private PricingPhases() {
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        private PricingPhase(JSONObject price) throws JSONException {
            formattedPrice = price.getString("formattedPrice");
            priceAmountMicros = price.getLong("priceAmountMicros");
            priceCurrencyCode = price.getString("priceCurrencyCode");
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
