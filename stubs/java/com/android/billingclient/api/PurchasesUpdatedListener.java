// Stand-in for Google Play Billing Library com.android.billingclient.api.PurchasesUpdatedListener (1.x API):
// told the outcome of a launched purchase.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
