/*
 * Handles the one-time in-app product "remove_ads" through Play Billing and stores ownership as a
 * boolean in default shared preferences, which isAdsRemoved reads and Appchair checks before
 * loading or showing ads. start creates a single BillingClient and begins connecting; when setup
 * reports OK, it queries owned purchases and the product's details. Both the purchase query and
 * onPurchasesUpdated pass purchases to handlePurchases, which acknowledges them, writes the flag
 * and notifies the listener. Callers register a Listener for price, entitlement and user-facing
 * messages, call start or refreshPurchases, and use launchRemoveAdsPurchase from an Activity. Any
 * exception a listener throws is caught and ignored.
 */
package com.PrileTo.ChainReaction;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

public final class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "ChainReactionBilling";

    /**
     * Used to build the details query, to match purchases and to pick the details entry.
     */
    public static final String PRODUCT_REMOVE_ADS = "remove_ads";
    /**
     * Cached entitlement; read with a default of false, so nothing stored means ads are shown.
     */
    private static final String PREF_KEY_REMOVE_ADS = "iap_remove_ads";

    /**
     * The price passed to onRemoveAdsPriceLoaded can be null when no matching product or one-time
     * offer was found.
     */
    public interface Listener {
        void onEntitlementChanged();
        void onRemoveAdsPriceLoaded(String formattedPrice);
        void onUserMessage(String message);
    }

    private static BillingManager instance;
    /**
     * Created once in ensureClient and left null if building it threw; every billing call checks
     * it first.
     */
    private BillingClient client;
    private Context appContext;
    /**
     * Stops a second startConnection while one is in progress; cleared by the setup callback, a
     * disconnect, or an exception.
     */
    private boolean connecting = false;
    /**
     * True only after setup reported OK; a disconnect clears it, and the next start or
     * refreshPurchases then connects again.
     */
    private boolean ready = false;
    /**
     * Set by queryRemoveAdsDetails; stays null until that query returns, and is reset to null when
     * no matching product comes back.
     */
    private ProductDetails removeAdsDetails = null;
    private Listener listener = null;

    private BillingManager() {
        appContext = null;
    }

    public static synchronized BillingManager get() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * Reads only the stored flag, without contacting the billing service; a null context gives
     * false.
     */
    public static boolean isAdsRemoved(Context context) {
        if (context == null) return false;
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean(PREF_KEY_REMOVE_ADS, false);
    }

    /**
     * Called only from handlePurchases, and only when the stored value differs from the computed
     * one.
     */
    private static void setAdsRemoved(Context context, boolean removed) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .edit()
                .putBoolean(PREF_KEY_REMOVE_ADS, removed)
                .apply();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A second call skips both client creation and connection, because ensureClient and
     * connectIfNeeded return early.
     */
    public void start(Context context) {
        appContext = context.getApplicationContext();
        ensureClient(context);
        connectIfNeeded(context);
    }

    /**
     * The purchase query runs here only if already connected; on a first connection it runs
     * instead from onBillingSetupFinished.
     */
    public void refreshPurchases(Context context) {
        appContext = context.getApplicationContext();
        ensureClient(context);
        connectIfNeeded(context);
        queryExistingPurchases(context);
    }

    /**
     * Returns null when details are not loaded, there is no one-time offer, or reading it throws.
     */
    public String getCachedRemoveAdsPrice() {
        ProductDetails details = removeAdsDetails;
        if (details == null) return null;
        try {
            ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
            if (offer == null) return null;
            return offer.getFormattedPrice();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * ready is set only later, by the asynchronous setup callback, so a call made before setup
     * completes reports billing as unavailable. If details are missing it starts a query and asks
     * the user to retry; the result of the purchase itself arrives in onPurchasesUpdated.
     */
    public void launchRemoveAdsPurchase(Activity activity) {
        start(activity);
        if (!ready || client == null) {
            notifyUserMessage("Billing is not available on this device.");
            return;
        }
        if (isAdsRemoved(activity)) {
            notifyUserMessage("Ads are already removed on this account.");
            return;
        }

        ProductDetails details = removeAdsDetails;
        if (details == null) {
            queryRemoveAdsDetails(activity);
            notifyUserMessage("Loading purchase info… please try again in a moment.");
            return;
        }

        try {
            BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .build();

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(params))
                    .build();

            BillingResult result = client.launchBillingFlow(activity, flowParams);
            // A non-OK result here concerns only launching the flow; the outcome of the purchase
            // comes through onPurchasesUpdated.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                notifyUserMessage("Purchase failed: " + result.getDebugMessage());
            }
        } catch (Throwable t) {
            notifyUserMessage("Purchase failed to start.");
            Log.w(TAG, "launchBillingFlow failed", t);
        }
    }

    /**
     * Registers this object as the PurchasesUpdatedListener; pending purchases reach
     * handlePurchases as well, but only the PURCHASED state grants the flag.
     */
    private void ensureClient(Context context) {
        if (client != null) return;
        appContext = context.getApplicationContext();
        try {
            client = BillingClient.newBuilder(context.getApplicationContext())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        } catch (Throwable t) {
            client = null;
            Log.w(TAG, "Failed to create BillingClient", t);
        }
    }

    /**
     * The setup callback uses the context from the call that started the connection.
     */
    private void connectIfNeeded(Context context) {
        if (client == null || ready || connecting) return;
        connecting = true;
        try {
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@androidx.annotation.NonNull BillingResult billingResult) {
                    connecting = false;
                    // A failed setup is only logged; it is retried on the next start or
                    // refreshPurchases.
                    ready = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    if (!ready) {
                        Log.w(TAG, "Billing setup failed: " + billingResult.getDebugMessage());
                        return;
                    }
                    queryExistingPurchases(context);
                    queryRemoveAdsDetails(context);
                }

                @Override
                public void onBillingServiceDisconnected() {
                    connecting = false;
                    ready = false;
                }
            });
        } catch (Throwable t) {
            connecting = false;
            ready = false;
            Log.w(TAG, "startConnection failed", t);
        }
    }

    /**
     * Does nothing when not connected. An OK answer replaces the flag entirely, so an
     * owned-purchase list without "remove_ads" sets it back to false.
     */
    private void queryExistingPurchases(Context context) {
        if (!ready || client == null) return;
        try {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            client.queryPurchasesAsync(params, (billingResult, purchases) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "queryPurchasesAsync failed: " + billingResult.getDebugMessage());
                    return;
                }
                handlePurchases(purchases);
            });
        } catch (Throwable t) {
            Log.w(TAG, "queryPurchasesAsync threw", t);
        }
    }

    private void queryRemoveAdsDetails(Context context) {
        if (!ready || client == null) return;
        try {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PRODUCT_REMOVE_ADS)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(product))
                    .build();
            client.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "queryProductDetailsAsync failed: " + billingResult.getDebugMessage());
                    return;
                }
                // Takes the first entry whose ID matches; the price callback fires even when none
                // match, with null.
                ProductDetails found = null;
                if (productDetailsList != null) {
                    for (ProductDetails details : productDetailsList) {
                        if (details != null && PRODUCT_REMOVE_ADS.equals(details.getProductId())) {
                            found = details;
                            break;
                        }
                    }
                }
                removeAdsDetails = found;
                notifyPriceLoaded(getCachedRemoveAdsPrice());
            });
        } catch (Throwable t) {
            Log.w(TAG, "queryProductDetailsAsync threw", t);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @androidx.annotation.Nullable List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // An OK result with a null or empty list does not reach handlePurchases, so unlike the
        // purchase query it never clears the flag.
        if (code == BillingClient.BillingResponseCode.OK) {
            if (purchases != null && !purchases.isEmpty()) {
                handlePurchases(purchases);
            }
            return;
        }
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            return;
        }
        // Restores ownership by querying owned purchases, using the application context saved by
        // start.
        if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            notifyUserMessage("Already purchased. Restoring…");
            if (appContext != null) {
                queryExistingPurchases(appContext);
            }
            return;
        }
        notifyUserMessage("Purchase failed: " + billingResult.getDebugMessage());
    }

    /**
     * Example: a single "remove_ads" purchase in the PENDING state leaves ownsRemoveAds false, so
     * a stored true is overwritten with false. The listener is notified every time, even when
     * nothing changed.
     */
    private void handlePurchases(@androidx.annotation.Nullable List<Purchase> purchases) {
        boolean ownsRemoveAds = false;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase == null) continue;
                if (!purchaseHasRemoveAds(purchase)) continue;
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    ownsRemoveAds = true;
                    // Acknowledgement happens only for purchased items that are not yet
                    // acknowledged; its result is only logged.
                    if (!purchase.isAcknowledged()) {
                        acknowledgeRemoveAds(purchase);
                    }
                }
            }
        }
        // With no saved context the flag is not written, but the listener is still notified.
        if (appContext != null && isAdsRemoved(appContext) != ownsRemoveAds) {
            setAdsRemoved(appContext, ownsRemoveAds);
        }
        notifyEntitlementChanged();
    }

    /**
     * True if any product ID in the purchase matches; null products or an exception give false.
     */
    private boolean purchaseHasRemoveAds(Purchase purchase) {
        try {
            List<String> products = purchase.getProducts();
            if (products == null) return false;
            for (String productId : products) {
                if (PRODUCT_REMOVE_ADS.equals(productId)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Skipped when not connected; an unacknowledged purchase is then acknowledged on a later
     * purchase query.
     */
    private void acknowledgeRemoveAds(Purchase purchase) {
        if (!ready || client == null) return;
        try {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            client.acknowledgePurchase(params, billingResult -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(TAG, "acknowledgePurchase failed: " + billingResult.getDebugMessage());
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "acknowledgePurchase threw", t);
        }
    }

    /**
     * Copies the listener into a local, so a setListener call between the check and the call
     * cannot cause a null dereference.
     */
    private void notifyEntitlementChanged() {
        Listener l = listener;
        if (l == null) return;
        try {
            l.onEntitlementChanged();
        } catch (Throwable ignored) {
        }
    }

    private void notifyPriceLoaded(@androidx.annotation.Nullable String price) {
        Listener l = listener;
        if (l == null) return;
        try {
            l.onRemoveAdsPriceLoaded(price);
        } catch (Throwable ignored) {
        }
    }

    private void notifyUserMessage(String message) {
        Listener l = listener;
        if (l == null) return;
        try {
            l.onUserMessage(message);
        } catch (Throwable ignored) {
        }
    }
}
