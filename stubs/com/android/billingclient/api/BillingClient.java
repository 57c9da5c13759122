// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves: a billing
// client that connects at once, lists the products it was given (StandInStore), answers every purchase
// unpaid (USER_CANCELED) and never grants one by itself. Listeners are answered on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The older name of ProductType, used with SkuDetails. */
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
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
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    /**
     * The context is ignored here; Play Billing's own builder uses it to reach the Play Store's
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int state = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private BillingResult ready() {
        return state == ConnectionState.CONNECTED ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
    }

    public int getConnectionState() {
        return state;
    }

    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    /**
     * Connects at once without binding any service, so setup fails only after endConnection; the
     * real client binds to the Play Store and can report errors such as BILLING_UNAVAILABLE.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        if (state == ConnectionState.CLOSED) {
            main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR, "Client is already closed")));
            return;
        }
        state = ConnectionState.CONNECTED;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    public BillingResult isFeatureSupported(String feature) {
        return state != ConnectionState.CONNECTED ? ready()
                : result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.DEVELOPER_ERROR, "");
    }

    /**
     * Products come only from StandInStore, matched by id and type; the real client looks them up
     * through Google Play.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        BillingResult r = ready();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.getProductList()) {
            ProductDetails d = StandInStore.product(p.getProductId());
            if (d != null && d.getProductType().equals(p.getProductType())) found.add(d);
        }
        main.post(() -> l.onProductDetailsResponse(r, r.getResponseCode() == BillingResponseCode.OK ? found : new ArrayList<>()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        BillingResult r = ready();
        List<Purchase> owned = new ArrayList<>();
        if (r.getResponseCode() == BillingResponseCode.OK) {
            for (Purchase p : StandInStore.owned()) {
                ProductDetails d = p.getProducts().isEmpty() ? null : StandInStore.product(p.getProducts().get(0));
                String type = d == null ? ProductType.INAPP : d.getProductType();
                if (type.equals(params.getProductType())) owned.add(p);
            }
        }
        main.post(() -> l.onQueryPurchasesResponse(r, owned));
    }

    /** The older query: the listed products of this type, as SkuDetails. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : params.getSkusList()) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(params.getSkuType()).build());
        }
        queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), (r, found) -> {
            List<SkuDetails> details = new ArrayList<>();
            for (ProductDetails d : found) details.add(SkuDetails.of(d));
            l.onSkuDetailsResponse(r, details);
        });
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(skuType).build(), l);
    }

    /** Opens no purchase screen: the purchase is answered unpaid (USER_CANCELED) through the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult r = ready();
        if (r.getResponseCode() != BillingResponseCode.OK) return r;
        // Unlike real billing, no purchase is ever granted, and the builder's listener gets a null
        // purchase list.
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        return r;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        BillingResult r = ready();
        Purchase p = StandInStore.ownedByToken(params.getPurchaseToken());
        BillingResult answer = r.getResponseCode() != BillingResponseCode.OK ? r
                : p == null ? result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned") : r;
        if (p != null && answer == r) p.acknowledged = true;
        main.post(() -> l.onAcknowledgePurchaseResponse(answer));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        BillingResult r = ready();
        Purchase p = StandInStore.ownedByToken(params.getPurchaseToken());
        BillingResult answer = r.getResponseCode() != BillingResponseCode.OK ? r
                : p == null ? result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned") : r;
        if (p != null && answer == r) StandInStore.owned().remove(p);
        main.post(() -> l.onConsumeResponse(answer, params.getPurchaseToken()));
    }

    /**
     * The config's country comes from StandInStore, not from the Play account as in the real
     * library.
     */
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener l) {
        BillingResult r = ready();
        main.post(() -> l.onBillingConfigResponse(r, r.getResponseCode() == BillingResponseCode.OK ? new BillingConfig(StandInStore.countryCode()) : null));
    }
}
