/*
 * Downloads the newspaper list for one country, shows it as a checkbox list, and saves the ticked
 * sites and their feeds to the local database before opening the next screen. onCreate picks the
 * country and starts fetchDataFromServer, which retries through retryDataFromServer.
 * processFetchedData builds Site and SiteItem objects on the executor, then attaches the adapter
 * and the all/none checkbox listeners on the UI thread. Pressing Next calls onClickNext, which
 * starts importNewspapers (insert with a progress bar, then navigateToNextActivity) and
 * fetchHotTopicsAndTrends at the same time. Background tasks and the adapter share siteList, and
 * the loading and import steps reuse mDialog.
 */
package com.ixtedex.rumani.news;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.ixtedex.rumani.news.Model.Site;
import com.ixtedex.rumani.news.Model.SiteItem;
import com.ixtedex.rumani.news.Model.SitesSource;
import com.ixtedex.rumani.news.Model.Utitlites;
import com.ixtedex.rumani.news.database.DatabaseHelper;
import com.ixtedex.rumani.news.network.APIService;
import com.ixtedex.rumani.news.network.NetworkClient;
import com.ixtedex.rumani.news.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectNewspapersActivity extends AppCompatActivity {
    CheckBox cboxAll, cboxUnAll;
    DatabaseHelper databaseHelper;
    ArrayList<Site> siteList = new ArrayList<>();
    CustomAdapter adapter;
    ListView listView;
    ProgressDialog mDialog;
    /**
     * Set by onClickNext to 1 when the database holds no site at tap time and to 0 otherwise, then
     * written to each imported site.
     */
    private int isSiteDefault = 1;
    Settings settings;
    ArrayList<Site> sitesSelected = new ArrayList<>();
    /**
     * Taken from the server response and saved to settings only on first-time setup in
     * onClickNext; stays 1 until a response has been processed.
     */
    int databaseVersionFromServer = 1;
    private boolean isAddNewspapers = false;
    APIService apiService;
    String countryCodeSelected, countryNameSelected;
    private ExecutorService executorService;
    private static final int MAX_RETRY_COUNT = 3;
    private static final long RETRY_DELAY_MS = 2000;
    /**
     * Number of retries already used for the site-list request; reset to 0 after a successful
     * response.
     */
    private int currentRetryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is drawn behind the system bars, and the listener below pads the root view by
        // the bar insets so it stays visible.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        executorService = createExecutor();
        setContentView(R.layout.activity_select_newspapers);
        // Padding is applied only on API 29 and up, where the platform Insets object is read;
        // older devices keep the layout's own padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detai_site_main), (v, windowInsets) -> {
            Insets insets = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            }
            return windowInsets;
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listView =  findViewById(R.id.listViewNewspapers);
        cboxAll =findViewById(R.id.cbBoxAll);
        cboxUnAll =findViewById(R.id.cbBoxUn);
        databaseHelper = DatabaseHelper.getInstance(this);
        settings = new Settings(this);

        // Initialize API service
        apiService = NetworkClient.getRetrofit(this).create(APIService.class);

        Intent intent = getIntent();
        // Only the presence of the extra matters, whatever its value.
        if(intent.hasExtra("ADD_NEWSPAPERS"))
            isAddNewspapers = true;
        countryCodeSelected = intent.getStringExtra("COUNTRY_CODE");
        countryNameSelected = intent.getStringExtra("COUNTRY_NAME_KEY");

        // Without an explicit country, the device locale's country code is used, for example "FR"
        // for a French locale.
        if (countryCodeSelected == null) {
            countryCodeSelected = getResources().getConfiguration().locale.getCountry();
        }

        // The list stays empty until this request succeeds and processFetchedData has built the
        // adapter.
        fetchDataFromServer();
    }

    /**
     * Lazily creates a cached thread pool and builds a new one if the old one was shut down, so
     * callers always receive an executor that accepts tasks.
     */
    private ExecutorService createExecutor() {
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newCachedThreadPool();
        }
        return executorService;
    }

    /**
     * Listeners for the select-all and clear-all boxes: the flags on every Site are changed on the
     * executor, then the list is redrawn on the UI thread. Each box unticks the other so only one
     * looks active. The listeners are attached only after the list is loaded.
     */
    private void setupCheckBoxListeners() {
        if (cboxAll != null) {
            cboxAll.setOnClickListener(v -> {
                createExecutor().execute(() -> {
                    for (Site site : siteList) {
                        site.setIscheckedflag(true);
                    }

                    runOnUiThread(() -> {
                        if (cboxUnAll != null) {
                            cboxUnAll.setChecked(false);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    });
                });
            });
        }

        if (cboxUnAll != null) {
            cboxUnAll.setOnClickListener(v -> {
                createExecutor().execute(() -> {
                    for (Site site : siteList) {
                        site.setIscheckedflag(false);
                    }

                    runOnUiThread(() -> {
                        if (cboxAll != null) {
                            cboxAll.setChecked(false);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    });
                });
            });
        }
    }

    public void onClickNext(View view) {
        // Selection comes from the flags on each Site, which the row checkboxes and the all/none
        // boxes write.
        sitesSelected = getSitesSelected();

        // Settings are stored only on first-time setup: something is selected, no site is stored
        // yet and the screen was not opened to add newspapers.
        if (!sitesSelected.isEmpty() && databaseHelper.getAllSite().isEmpty() && !getIntent().hasExtra("ADD_NEWSPAPERS")) {
            settings.setUpdateCheckDate(Utitlites.ConvertDateToLong(new Date()));
            settings.setDatabaseVersion(databaseVersionFromServer);
            settings.setCountryCodeSelected(countryCodeSelected);
            settings.setCountryNameSelected(countryNameSelected);
        }

        // Computed before the import runs, so the sites of a first import are marked default and
        // later additions are not.
        if (databaseHelper.getAllSite().isEmpty()) {
            isSiteDefault = 1;
        } else {
            isSiteDefault = 0;
        }

        // The warning appears only when there is nothing to use; with stored sites and no
        // selection, the import runs over an empty list and goes straight on.
        if (sitesSelected.isEmpty() && databaseHelper.getAllSite().isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.no_newspaper))
                    .setMessage(getResources().getString(R.string.no_newspaper_selected))
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            if (getIntent().hasExtra("ADD_NEWSPAPERS")) {
                // Removing the extra makes a later tap on this screen behave as a normal selection
                // rather than an addition.
                getIntent().removeExtra("ADD_NEWSPAPERS");
            }
            // Next is disabled so a second tap cannot start a second import.
            findViewById(R.id.btnNext).setEnabled(false);
            importNewspapers(sitesSelected);
            // Runs alongside the import and only writes two settings, so navigation does not wait
            // for it.
            fetchHotTopicsAndTrends();
        }
    }

    /**
     * Inserts each selected site, then each of its feed items, on the executor while a horizontal
     * progress dialog counts sites. After the last site, the dialog is closed and the next screen
     * opened.
     */
    private void importNewspapers(ArrayList<Site> sitesSelected) {
        createExecutor().execute(() -> {
            int totalSites = sitesSelected.size();
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    mDialog = new ProgressDialog(this);
                    mDialog.setMessage(getString(R.string.data_processing));
                    mDialog.setCancelable(false);
                    mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mDialog.setMax(totalSites);
                    mDialog.show();
                }
            });

            AtomicInteger processedSites = new AtomicInteger(0);

            for (Site site : sitesSelected) {
                // An icon path shorter than 10 characters is replaced by a favicon-service address
                // built from the site URL.
                if (site.GetSiteIconPath().isEmpty() || site.GetSiteIconPath().length() < 10) {
                    site.SetSiteIconPath("http://www.google.com/s2/favicons?domain_url=" + site.GetSiteURL());
                }

                site.SetIsDefault(isSiteDefault);
                // The returned site carries the database ID, which each item gets before its own
                // insert, so item rows point to their parent.
                Site newSite = databaseHelper.InsertSite(site);

                for (SiteItem siteItem : newSite.getSiteItemList()) {
                    siteItem.setSiteID(newSite.getID());
                    databaseHelper.InsertSiteItem(siteItem);
                }

                // Progress counts whole sites; with 5 selected, the bar reads 3 of 5 after the
                // third site and its items are stored.
                int currentProgress = processedSites.incrementAndGet();
                runOnUiThread(() -> mDialog.setProgress(currentProgress));
            }

            // Queued after every progress update, so the dialog closes only once all inserts are
            // done.
            runOnUiThread(() -> {
                mDialog.dismiss();
                navigateToNextActivity();
            });
        });
    }

    /**
     * If FCM topics are already stored, opens the compact or the full main screen according to the
     * layout setting and clears the task. Otherwise it opens topic selection with a marker extra
     * so that screen knows where it came from.
     */
    private void navigateToNextActivity() {
        Intent intent;
        if (!databaseHelper.getAllFCMTopic().isEmpty()) {
            Class<?> nextActivity = (settings.getFullLayout() == 0) ? CompactSiteActivity.class : MainActivity.class;
            intent = new Intent(SelectNewspapersActivity.this, nextActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(SelectNewspapersActivity.this, NotificationTopicActivity.class);
            intent.putExtra("SelectNewsPaper", "SelectNewsPaper");
        }

        Utils.CustomStartActivity(SelectNewspapersActivity.this, intent);
        // Finishing means Back cannot return to this selection screen.
        finish();
    }

    private void fetchDataFromServer() {
        // Any earlier dialog is dismissed first, so each retry shows exactly one loading dialog.
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                mDialog = new ProgressDialog(SelectNewspapersActivity.this);
                mDialog.setMessage(getString(R.string.loading_newspaper));
                mDialog.show();
            }
        });

        Call<SitesSource> call = apiService.getSiteListByCountry(countryCodeSelected);
        call.enqueue(new Callback<SitesSource>() {
            @Override
            public void onResponse(Call<SitesSource> call, Response<SitesSource> response) {
                // A non-2xx status is handled like a network failure and goes to the retry path.
                if (response.isSuccessful()) {
                    currentRetryCount = 0;
                    processFetchedData(response.body());
                } else {
                    retryDataFromServer();
                }
            }

            @Override
            public void onFailure(Call<SitesSource> call, Throwable t) {
                retryDataFromServer();
            }
        });
    }

    /**
     * Turns the server response into Site objects, each with at least one SiteItem, and appends
     * them to siteList on the executor. Only afterwards is the adapter created on the UI thread. A
     * null response returns early and leaves the list unchanged.
     */
    private void processFetchedData(SitesSource jsonRoot) {
        createExecutor().execute(() -> {
            if (jsonRoot == null) {
                return;
            }

            // Kept so onClickNext can save it as the database version on first setup.
            databaseVersionFromServer = jsonRoot.getVersion();
            int currentPosition = databaseHelper.GetMaxSitePosition() + 1;

            for (SitesSource.SiteSource siteSource : jsonRoot.getSites()) {
                Site site = new Site();
                site.SetSiteName(siteSource.getName());
                site.SetSiteURL(siteSource.getUrl());
                site.SetIsDefault(siteSource.is_default());
                site.setModify(siteSource.getModify());
                site.SetSiteIconPath("http://www.google.com/s2/favicons?domain_url=" + siteSource.getUrl());
                // Positions start at 0, or carry on after the largest stored position, one per
                // server site, skipped sites included. For example, with a stored maximum of 5,
                // the first site gets 6, the next 7, and so on.
                site.SetPosition(currentPosition++);
                site.setCountryCode(countryCodeSelected);

                // Sites with modify code 2 are built but not added to siteList, so they are never
                // shown or imported.
                if (site.getModify() != 2) {
                    siteList.add(site);
                }

                // A site with isLeaf 0 gets one item per feed, positioned 0, 1, 2 in feed order.
                // Any other value makes the site itself its only item at position 0, using the
                // site's name, URL and encoding.
                if (siteSource.isLeaf() == 0) {
                    ArrayList<SiteItem> lstSiteItem = new ArrayList<>();
                    for (SitesSource.SiteItemSource siteItemSource : siteSource.getfeeds()) {
                        SiteItem siteItem = new SiteItem();
                        siteItem.setSiteID(site.getID());
                        siteItem.setSiteItemName(siteItemSource.getName());
                        siteItem.setIsFavorite(siteItemSource.isDirect());
                        siteItem.setSiteItemURL(siteItemSource.getUrl());
                        // The backup URL and name start out equal to the live values.
                        siteItem.setSiteItemURLBackup(siteItemSource.getUrl());
                        siteItem.setSiteItemNameBackup(siteItemSource.getName());
                        siteItem.setIsSync(0);
                        siteItem.setPosition(lstSiteItem.size());
                        siteItem.setIsDefault(1);
                        siteItem.setIsHide(0);
                        siteItem.setEncoding(siteItemSource.getEncoding());
                        lstSiteItem.add(siteItem);
                    }
                    site.setSiteItemList(lstSiteItem);
                } else {
                    ArrayList<SiteItem> lstSiteItem = new ArrayList<>();
                    SiteItem siteItem = new SiteItem();
                    siteItem.setSiteID(site.getID());
                    siteItem.setSiteItemName(siteSource.getName());
                    siteItem.setSiteItemURL(siteSource.getUrl());
                    siteItem.setSiteItemURLBackup(siteSource.getUrl());
                    siteItem.setIsFavorite(siteSource.isDirect());
                    siteItem.setSiteItemNameBackup(siteSource.getName());
                    siteItem.setIsSync(0);
                    siteItem.setPosition(0);
                    siteItem.setIsDefault(1);
                    siteItem.setIsHide(0);
                    siteItem.setEncoding(siteSource.getEncoding());

                    lstSiteItem.add(siteItem);
                    site.setSiteItemList(lstSiteItem);
                }
            }

            runOnUiThread(() -> {
                // The adapter wraps siteList itself, so flag changes made by the all/none tasks
                // show up after notifyDataSetChanged.
                adapter = new CustomAdapter(SelectNewspapersActivity.this, R.layout.select_newspapers_rows, siteList);
                listView.setAdapter(adapter);
                // Listeners are attached only now, so the all/none boxes do nothing before the
                // list exists.
                setupCheckBoxListeners();

                // Posting the dismissal again puts it after the adapter setup that is already
                // running.
                runOnUiThread(() -> {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                });
            });
        });
    }

    private void retryDataFromServer() {
        // There are at most MAX_RETRY_COUNT extra requests, each started RETRY_DELAY_MS (2 s)
        // after a failure. Every retry shows a fresh loading dialog through fetchDataFromServer,
        // which dismisses the one before it.
        if (currentRetryCount < MAX_RETRY_COUNT) {
            currentRetryCount++;
            new Handler().postDelayed(this::fetchDataFromServer, RETRY_DELAY_MS);
        } else {
            // Shown once all three retries have failed; no further request is made.
            runOnUiThread(() ->
                    Toast.makeText(SelectNewspapersActivity.this, getString(R.string.error_mess), Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Reads a string from the server holding two values separated by "*" and saves them as the
     * hot-trend URL and the hot-topic parameter. Failures are only logged.
     */
    private void fetchHotTopicsAndTrends() {
        Call<String> call = apiService.getHotTopicAndHotTrendParam(countryCodeSelected);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    try {
                        // For a body "A*xB", the hot-trend URL becomes "A" and the parameter "B",
                        // because the first character after the star is dropped. A body without a
                        // star throws on the index and ends in the catch.
                        String[] str = response.body().split(Pattern.quote("*"));
                        settings.setHotTrendURLNew(str[0]);
                        settings.setHotTopicParamURL(str[1].substring(1));
                    } catch (Exception e) {
                        Log.e("SelectNewspapers", "Error parsing hot topics", e);
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("SelectNewspapers", "Failed to fetch hot topics", t);
            }
        });
    }

    /**
     * Returns the ticked sites in siteList order; the result is empty when nothing is ticked or
     * nothing has loaded.
     */
    private ArrayList<Site> getSitesSelected() {
        ArrayList<Site> listTemp = new ArrayList<>();
        for (Site site : siteList) {
            if (site.ischeckedflag()) {
                listTemp.add(site);
            }
        }
        return listTemp;
    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued and running tasks finish; it does not interrupt an import in
        // progress.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Binds each Site to a row showing its name, icon and checkbox. A new row is inflated on every
     * call, so a row never keeps a listener for a different site.
     */
    private class CustomAdapter extends ArrayAdapter<Site> {
        private LayoutInflater inflater;

        public CustomAdapter(Context context, int textViewResourceId, List<Site> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = inflater.inflate(R.layout.select_newspapers_rows, parent, false);
            Site site = getItem(position);

            TextView txtTitle = row.findViewById(R.id.txtNewspapers);
            MaterialCheckBox cbBox = row.findViewById(R.id.cbBox);
            ImageView leftImage = row.findViewById(R.id.imageNewspaper);

            txtTitle.setText(site.GetSiteName());

            // Glide loads the icon path and shows the default news icon if loading fails.
            Glide.with(getContext())
                    .load(site.GetSiteIconPath())
                    .error(R.drawable.ic_news)
                    .into(leftImage);

            cbBox.setChecked(site.ischeckedflag());

            // The listener is set after setChecked, so restoring the saved state does not fire it.
            // Later taps write straight into the Site held in siteList.
            cbBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                site.setIscheckedflag(isChecked);
            });

            return row;
        }
    }
}
