/*
 * Acts as the launch screen and decides which screen comes next. On create it applies the dark
 * mode, pads the root for the system bars, then moves to a background thread to count the stored
 * sites. With no sites it goes straight to country selection. Otherwise it shows the splash text,
 * counts the launch and connects to billing. Every billing outcome (disconnect, failed setup, or
 * purchase-history reply) posts navigateToNextActivity back through the handler, and that method
 * picks the compact or full layout screen from Settings.
 */
package com.ixtedex.rumani.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.ixtedex.rumani.news.Model.FeedData;
import com.ixtedex.rumani.news.database.DatabaseHelper;
import com.ixtedex.rumani.news.network.APIService;
import com.ixtedex.rumani.news.util.LocaleHelper;
import com.ixtedex.rumani.news.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered as the billing client's purchase listener in checkInAppPurchase; updates are only
 * logged in onPurchasesUpdated.
 */
public class StartupActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    TextView textView;
    Activity activity;
    BillingClient billingClient;
    /**
     * Static, so it is shared by every instance and replaced on each onCreate; the billing
     * callbacks read it after onCreate has returned.
     */
    static Settings settings;
    APIService apiService;
    /**
     * Written on the executor thread in onCreate and read later by navigateToNextActivity on the
     * main thread.
     */
    int siteCount = 0;
    List<FeedData> feedDataList = new ArrayList<>();
    /**
     * Runs the database work in onCreate; onDestroy shuts it down.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; billing
     * callbacks use it to navigate from there.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the chosen mode is in place before any view is inflated.
        Utils.setAutoDarkMode(this);
        super.onCreate(savedInstanceState);
        activity = this;
        settings = new Settings(this);
        setContentView(R.layout.activity_startup);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Edge-to-edge layout: the root gets padding equal to the system bar insets, but only on Q
        // and later; older versions get no padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.startup_main), (v, windowInsets) -> {
            Insets systemBarsInsets = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Shares the same version check as the assignment above, so systemBarsInsets is never
            // read while still null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom);
            return windowInsets;
        });

        textView = findViewById(R.id.txtInstructionText);
        // Adds 5 to the stored size, so a stored 14 gives 19.
        textView.setTextSize(settings.getTextSize() + 5);
       
        executorService.execute(() -> {
            DatabaseHelper db = DatabaseHelper.getInstance(this);

            // The site count picks the route: 0 means first run.
            siteCount = db.CountAllSite();
            if (siteCount == 0) {
                Intent intent = new Intent(this, SelectCountryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // First run skips billing entirely and finishes, so back cannot return to the
                // splash.
                Utils.CustomStartActivity(activity, intent);
                finish();
            } else {
                String text = db.getTextForSplashScreen();
                
                // Increment launch count and set to settings
                int launchCount = settings.getLaunchAppCount();
                launchCount++;
                settings.setLaunchAppCount(launchCount);
                
                // Update UI on the main thread
                runOnUiThread(() -> {
                        // An empty string leaves the view at its layout visibility.
                        if (!text.equals("")) {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(text);
                        }
                    }
                );

                // Navigation from here on happens only through the billing callbacks, so startup
                // waits for one of them to fire.
                checkInAppPurchase();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so the chosen language applies to this activity's resources.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

   
    /**
     * Builds a client with pending purchases enabled and starts the connection; each listener
     * branch ends in navigation so startup never stalls.
     */
    private void checkInAppPurchase() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.e("TAG_INAPP", "Billing service disconnected");
                // A dropped connection still moves on, leaving the ads flag as it was.
                handler.post(() -> navigateToNextActivity());
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup goes on to query history; any other code navigates at once.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.v("TAG_INAPP", "Setup Billing Done");
                    queryAvaliableProducts();
                } else {
                    handler.post(() -> navigateToNextActivity());
                }
            }
        });
    }

    private void queryAvaliableProducts() {
        List<String> skuList = new ArrayList<>();
        skuList.add("adblocker");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // Queries in-app purchase history; a single record for any product sets ads as blocked. An
        // error or an empty list leaves the stored flag unchanged rather than clearing it, and
        // both cases still navigate.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        list != null && !list.isEmpty()) {
                    settings.setIsAdsBlocked(true);
                }
                handler.post(() -> navigateToNextActivity());
            }
        });
    }

    private void navigateToNextActivity() {
        // A stored full-layout value of 0 opens CompactSiteActivity; any other value, such as 1,
        // opens MainActivity.
        Class<?> startClass = settings.getFullLayout() == 0 ? CompactSiteActivity.class : MainActivity.class;
        Intent intent;
        // Reached only after onCreate found sites, but keeps the first-run route if the count is
        // 0.
        if (siteCount == 0) {
            intent = new Intent(this, SelectCountryActivity.class);
        } else {
            intent = new Intent(this, startClass);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Utils.CustomStartActivity(activity, intent);
        // Finishes the splash so it is not left on the back stack.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Ends the connection only if it ever became ready.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        if (executorService != null && !executorService.isShutdown()) {
            // shutdown lets a running task finish and takes no new ones; it does not interrupt.
            executorService.shutdown();
        }
        super.onDestroy();

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.i("TAG_INAPP", billingResult.toString());
    }
}
