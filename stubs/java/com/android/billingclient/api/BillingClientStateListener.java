// Stand-in for Google Play Billing Library com.android.billingclient.api.BillingClientStateListener (1.x API):
// told when the connection to the billing service is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
