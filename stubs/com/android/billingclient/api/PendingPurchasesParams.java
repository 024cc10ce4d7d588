package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's PendingPurchasesParams (which kinds of pending purchases the
 * app accepts).
 */
public final class PendingPurchasesParams {

    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
