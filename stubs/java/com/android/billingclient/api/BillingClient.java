// Stand-in for Google Play Billing Library com.android.billingclient.api.BillingClient (1.x API): the
// connection to the Play Store's billing service. There is no store here: it always answers unpaid (no
// purchases owned, a launched purchase comes back USER_CANCELED). Only tests may make it paid, through
// the package-private setPaidSku(sku) (not part of the real API; main code never calls it): then
// queryPurchases lists that product and a launched purchase of it comes back OK with the purchase.
// Listener calls are posted on the main Looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static String paidSku;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // Test-only: makes the store own (and sell) this product; null makes it unpaid again.
    static void setPaidSku(String sku) {
        paidSku = sku;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if (paidSku != null) {
            purchases.add(new Purchase(paidSku));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSku();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sku != null && sku.equals(paidSku)) {
                    listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(new Purchase(sku)));
                } else {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }
}
