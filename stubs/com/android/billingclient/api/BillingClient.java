// Stand-in for Google Play Billing, which needs the Play Store app: a store that holds one product,
// remove_ads (one-time, $1.99), and takes no payment. The connection succeeds; the product-details
// query answers OK with the queried products that the store holds; a purchase flow starts, and then
// ends unpaid with ERROR through the PurchasesUpdatedListener; the purchases query answers OK with
// none; acknowledging answers OK. Every answer comes on the main looper. Nothing here ever reports
// a paid purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int USER_CANCELED = 1;
        public static final int OK = 0;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    /** The store's one product, and its price text. */
    private static final String REMOVE_ADS = "remove_ads";
    private static final String REMOVE_ADS_PRICE = "$1.99";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> {
            if (purchasesListener != null) {
                purchasesListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.ERROR, "This store takes no payment."), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), Collections.emptyList()));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> held = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (REMOVE_ADS.equals(product.productId)) {
                held.add(new ProductDetails(REMOVE_ADS, new ProductDetails.OneTimePurchaseOfferDetails(REMOVE_ADS_PRICE)));
            }
        }
        main.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), held));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        main.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
    }
}
