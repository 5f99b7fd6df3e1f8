/*
 * Sells the single in-app product "adblocker" through the Play billing client. onCreate connects,
 * queryProduct fetches the product details and shows their title and price, and only then is the
 * buy button enabled. Purchase results arrive in onPurchasesUpdated, which sets the ads-blocked
 * setting, acknowledges the purchase if needed and closes the screen. Any setup, query or
 * disconnect failure goes through showUnavailable, which clears the details and disables the
 * button.
 */
package com.ixtedex.rumani.news;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.ixtedex.rumani.news.util.LocaleHelper;

import java.util.Collections;
import java.util.List;

/**
 * The client is built with this activity as its purchases listener, so purchase results come back
 * to onPurchasesUpdated.
 */
public class InAppBillingActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    /**
     * Set only by a successful product query and cleared by showUnavailable; the buy button is
     * enabled exactly while it holds details.
     */
    private SkuDetails skuDetails;
    private TextView textView;
    private Button btnBuy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_billing);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        textView = findViewById(R.id.txtBilling);
        btnBuy = findViewById(R.id.btnBuy);
        // The button stays disabled until details arrive, so a click cannot start a flow with no
        // product.
        btnBuy.setEnabled(false);
        // billingClient is assigned a few lines below; that works because a click can only happen
        // after onCreate has finished.
        btnBuy.setOnClickListener(v -> billingClient.launchBillingFlow(this,
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()));

        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        // Connection is asynchronous; UI updates in both outcomes go through runOnUiThread in
        // queryProduct and showUnavailable.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProduct();
                } else {
                    showUnavailable();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                showUnavailable();
            }
        });
    }

    private void queryProduct() {
        // Asks for one SKU of the one-time (INAPP) type, so at most that product comes back.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList("adblocker"))
                .setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
            // A failed response, a null list and an empty list are all treated as the product
            // being unavailable.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null || list.isEmpty()) {
                showUnavailable();
                return;
            }
            runOnUiThread(() -> {
                // Only one SKU was requested, so the first entry is that product.
                skuDetails = list.get(0);
                textView.setText(skuDetails.getTitle() + "\n" + skuDetails.getPrice());
                btnBuy.setEnabled(true);
            });
        });
    }

    private void showUnavailable() {
        runOnUiThread(() -> {
            skuDetails = null;
            textView.setText(R.string.billing_unavailable);
            btnBuy.setEnabled(false);
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Cancelled or failed purchases change nothing, and the button stays enabled for another
        // try.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
            return;
        }
        for (Purchase purchase : list) {
            // Only completed purchases grant the setting; pending ones are skipped until a later
            // update reports them as purchased.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // The setting is stored before acknowledgement, and the acknowledgement result is
                // ignored.
                new Settings(this).setIsAdsBlocked(true);
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> { });
                }
                // finish() runs for every purchased entry in the list, not just the first.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (billingClient != null) {
            // Ends the connection opened in onCreate; the null check covers a destroy before the
            // client was built.
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
