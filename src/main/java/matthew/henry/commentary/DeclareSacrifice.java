/*
 * Sells the one-time in-app product named by R.string.product_id through the Play Billing client.
 * onCreate wires the buy button and starts the connection. When setup answers OK, the existing
 * purchases are queried, and the button is enabled only if none of them matches the product. A
 * matching purchase, whether found at setup or reported to onPurchasesUpdated, is stored in
 * preferences as isPurchased with its JSON, and the screen finishes.
 */
package matthew.henry.commentary;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class DeclareSacrifice extends BaseActivity implements PurchasesUpdatedListener, BillingClientStateListener {
    private BillingClient billingClient;
    private Button buyButton;
    private String productId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.own_declare_sacrifice);
        productId = getString(R.string.product_id);

        buyButton = findViewById(R.id.own_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(productId)
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                billingClient.launchBillingFlow(DeclareSacrifice.this, params);
            }
        });

        // The client is assigned after the click listener is set up. The listener reads
        // billingClient only when the button is tapped, and by then the field holds the client.
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            // savePurchase returns true once it has stored the product and finished the screen, so
            // the buy button is enabled only when nothing owned matches.
            if (!savePurchase(result.getPurchasesList())) {
                buyButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A lost connection disables buying until setup succeeds again.
        buyButton.setEnabled(false);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            savePurchase(purchases);
        }
    }

    /**
     * Scans for the first purchase whose SKU equals productId. A null list or no match returns
     * false and writes nothing.
     */
    private boolean savePurchase(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Only the configured product counts, and any other in-app purchases in the list
                // are skipped.
                if (productId.equals(purchase.getSku())) {
                    AppHelper.INSTANCE.getPreferences(this).edit()
                            .putBoolean("isPurchased", true)
                            .putString("purchaseInfo", purchase.getOriginalJson())
                            .apply();
                    // Also runs when the call comes from onBillingSetupFinished, so for someone
                    // who already owns the product the screen closes as soon as the query returns.
                    finish();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Closes the billing connection opened in onCreate.
        billingClient.endConnection();
        super.onDestroy();
    }
}
