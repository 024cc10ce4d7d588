package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's ProductDetails. The stand-in store sells nothing, so none is
 * ever made; the type is here for the code that reads the store's answers.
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

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }
}
