/*
 * Shows one feed source's saved articles in a pull-to-refresh list, downloads fresh RSS, Atom or
 * sitemap XML for it on a background pool, stores the new posts and puts them at the top, and
 * places native ads between the rows. onCreate reads the site-item id from the arguments.
 * onCreateView loads the site row and its saved posts from DatabaseHelper off the main thread,
 * then builds FeedAdapter on the UI thread and starts a download when the stored load time calls
 * for one, while native ads are requested in parallel. downloadFeeds tries a chain of fetchers
 * until the text looks like a feed, then picks a parser by its root markup, and each parser skips
 * links already stored. feedDataArrayList is the one list shared by the adapter, the download path
 * and the ad callbacks, holding feed rows (viewType 0) and ad rows (viewType 1), while ads that
 * arrive before any feed row wait in loadedNativeAds until onDestroy destroys every ad in both
 * places.
 */
package com.ixtedex.rumani.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.ixtedex.rumani.news.Model.FeedAdapter;
import com.ixtedex.rumani.news.Model.FeedAtomParser;
import com.ixtedex.rumani.news.Model.FeedData;
import com.ixtedex.rumani.news.Model.FeedRSSParser;
import com.ixtedex.rumani.news.Model.RawHTMLObject;
import com.ixtedex.rumani.news.Model.SiteItem;
import com.ixtedex.rumani.news.Model.SitemapParser;
import com.ixtedex.rumani.news.Model.Utitlites;
import com.ixtedex.rumani.news.database.DatabaseHelper;
import com.ixtedex.rumani.news.encypt.NativeEndpoints;
import com.ixtedex.rumani.news.network.APIService;
import com.ixtedex.rumani.news.network.MyOkHttpClient;
import com.ixtedex.rumani.news.network.NetworkClient;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

import retrofit2.Call;
import retrofit2.Retrofit;

public class DetailSitePageFragment extends Fragment {
    private static final String TAG = "DetailSiteAds";
    private static final String ARG_POSITION = "position";
    private static final String ARG_SITEITEMID = "siteItemIDSelected";
    private int position;
    /**
     * Database key of the selected site item, used to load the site row and its saved posts and,
     * in every parser, to skip links already stored for this item.
     */
    private int siteItemIDSelected;
    private DatabaseHelper databaseHelper;
    private ListView infiniteScrollListView;
    private FeedAdapter listAdapter;
    /**
     * Read from resources in onCreateView and passed to FeedAdapter when it is built.
     */
    private int mImageThumbSize;
    private SiteItem siteItemSelected;
    private TextView txtError;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One cached pool runs the database read, the downloads and the ad-loader setup. It is always
     * fetched through createExecutor, so a pool that onDestroy has shut down is replaced instead
     * of rejecting new work.
     */
    private ExecutorService executorService;
    /**
     * First holds the stored last-load time copied in onCreateView. Each download then overwrites
     * it with the current time, and the parsers stamp that value on every post they create.
     */
    private long loadTime = 0;
    APIService apiService;

    /**
     * Compared in onActivityResult to pick out the one result this fragment reacts to.
     */
    private static final int REQUEST_WEBVIEW_CODE = 112233;
    private Activity activity;
    private final Gson gson = new Gson();

    /**
     * The two ids travel in the arguments bundle because onCreate reads both from getArguments()
     * without a null check, so the fragment has to be built here rather than through a bare
     * constructor.
     */
    public static DetailSitePageFragment newInstance(int siteItemID, int position) {
        DetailSitePageFragment fragment = new DetailSitePageFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_SITEITEMID, siteItemID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Supplies the ads-blocked switch checked before loading or inserting ads, and the
     * check-update flag that downloadFeeds sets when a download yields no known feed format or
     * throws.
     */
    private Settings settings;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached here and used later from pool threads to post work back with
        // runOnUiThread.
        activity = getActivity();
        executorService = createExecutor();
        databaseHelper = DatabaseHelper.getInstance(activity);
        position = getArguments().getInt(ARG_POSITION);
        siteItemIDSelected = getArguments().getInt(ARG_SITEITEMID);
        settings = new Settings(activity);
        // Retrofit service for the server-side endpoints that downloadFeeds and
        // getFeedXmlFromHTMLParser call synchronously on pool threads.
        Retrofit retrofit = NetworkClient.getRetrofit(activity);
        apiService = retrofit.create(APIService.class);
    }

    /**
     * Creates a cached thread pool only when none exists or the current one is shut down. For
     * example, a call after onDestroy's shutdown gets a fresh pool instead of a
     * RejectedExecutionException.
     */
    private ExecutorService createExecutor() {
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newCachedThreadPool();
        }
        return executorService;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_detail_site, container, false);

        txtError = view.findViewById(R.id.txtError);
        FloatingActionButton fab = view.findViewById(R.id.fab);
        // The button jumps the list back to its first row.
        fab.setOnClickListener(view1 -> infiniteScrollListView.setSelection(0));
        swipeRefreshLayout = view.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue),
                getResources().getColor(R.color.orange),
                getResources().getColor(R.color.green));
        infiniteScrollListView = view.findViewById(R.id.listFeed);
        progressBar = view.findViewById(R.id.progessBar);
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        // The site row and its posts come from the database on a pool thread. The adapter, the
        // pre-loaded ads and the first download are then handled on the UI thread, since they
        // touch views.
        createExecutor().execute(() -> {
            siteItemSelected = databaseHelper.getSiteItemsByID(siteItemIDSelected);
            // The field is replaced by the list read from the database before the adapter exists,
            // so the adapter is built around this very list, which later code changes in place.
            feedDataArrayList = databaseHelper.getFeedDatabySiteItemID(siteItemIDSelected);
            activity.runOnUiThread(() -> {
                listAdapter = new FeedAdapter(activity, R.layout.feed_list_rows, feedDataArrayList, databaseHelper, mImageThumbSize);
                infiniteScrollListView.setAdapter(listAdapter);
                
                // Ads that finished loading before this database read had no feed rows to sit
                // between. They go in here once the saved rows are present.
                if (!feedDataArrayList.isEmpty() && !loadedNativeAds.isEmpty()) {
                    Log.d(TAG, "onCreateView: inserting " + loadedNativeAds.size() + " pre-loaded ads");
                    insertAllLoadedAds();
                }
                
                if (siteItemSelected != null) {
                    loadTime = siteItemSelected.getLoadedTime();
                    // A stored time of 0 means this site was never downloaded, so it always
                    // fetches. Otherwise Utitlites.CompareTwoDateTime, given now and the stored
                    // time, decides whether a fresh download is due.
                    if (loadTime == 0 || Utitlites.CompareTwoDateTime(new Date(), String.valueOf(loadTime))) {
                        progressBar.setVisibility(View.VISIBLE);
                        fetchDataFromUrl(siteItemSelected.getSiteItemURL());
                    }
                }
            });
        });
        // siteItemSelected is set only after the background database read finishes, and stays
        // null when the row is missing; a pull before then only ends the refresh.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (siteItemSelected != null) {
                fetchDataFromUrl(siteItemSelected.getSiteItemURL());
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Start loading native ads early
        if(!settings.getIsAdsBlocked()){
            Log.d(TAG, "Initializing native ads loading early");
            loadNativeAds();
        }
        return view;
    }

    private ArrayList<FeedData> feedDataArrayList = new ArrayList<>();
    /**
     * Downloads on a pool thread and merges the result on the UI thread. The progress bar is
     * hidden and any refresh spinner stopped whether the download returned rows, nothing or null.
     */
    private void fetchDataFromUrl(String url){
        try {
            createExecutor().execute(() -> {
                List<FeedData> results = downloadFeeds(url);
                activity.runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    if (results != null && !results.isEmpty()) {
                        // downloadFeeds has already reversed the parsed list once for its database
                        // inserts, so this second reverse restores document order. For example,
                        // items A, B, C become [C, B, A] there and [A, B, C] here, and that block
                        // goes above all older rows.
                        Collections.reverse(results);
                        feedDataArrayList.addAll(0, results);
                        listAdapter.notifyDataSetChanged();
                        
                        // Insert ALL pre-loaded native ads if available
                        if(!settings.getIsAdsBlocked() && !loadedNativeAds.isEmpty()){
                            Log.d(TAG, "Inserting ads after new feeds loaded - total feeds: " + feedDataArrayList.size());
                            insertAllLoadedAds();
                        }
                    }
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            });
        } catch (Exception ignored) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Ads are destroyed here rather than in onStop, so ad rows stay valid while the fragment is
     * only stopped.
     */
    @Override
    public void onDestroy() {
        // Destroy all native ads here instead of onStop
        // This ensures ads are cleaned up when fragment is actually destroyed
        try {
            Log.d(TAG, "onDestroy: destroying " + loadedNativeAds.size() + " loaded native ads");
            
            // Destroy unused native ads in cache
            for (NativeAd nativeAd : loadedNativeAds) {
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
            }
            loadedNativeAds.clear();
            
            // Also destroy ads that were inserted into feedDataArrayList
            if (feedDataArrayList != null) {
                int destroyedCount = 0;
                for (FeedData feedData : feedDataArrayList) {
                    // Rows of viewType 1 are the ones built by insertAdIntoList, and each carries
                    // one NativeAd that is destroyed here.
                    if (feedData.getViewType() == 1 && feedData.getNativeAd() != null) {
                        feedData.getNativeAd().destroy();
                        destroyedCount++;
                    }
                }
                Log.d(TAG, "onDestroy: destroyed " + destroyedCount + " ads from feed list");
            }
        } catch (Exception e) {
            // Silently handle exception
        }
        
        // shutdown lets running tasks finish but takes no new ones. createExecutor would build a
        // new pool if anything asked for one afterwards.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Ads are spaced by counting feed rows only: the first ad follows the sixth feed row, and each
     * later ad follows nine more feed rows.
     */
    private static final int AD_INTERVAL = 9;
    private static final int FIRST_AD_POSITION = 6; // Position for first ad (0-indexed: 0,1,2,3,4,5,[AD],...)
    private static final int MAX_NATIVE_ADS = 9;
    /**
     * Holds ads that were delivered before any feed row existed. Once an ad is placed in
     * feedDataArrayList it is removed from here, so no ad is kept in both places.
     */
    private final ArrayList<NativeAd> loadedNativeAds = new ArrayList<>();

    /**
     * Bails out when the activity is gone or finishing. Every exception in the setup is swallowed,
     * so a failed ad load never affects the feed list.
     */
    private void loadNativeAds(){
        try {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            
            String adUnitId = NativeEndpoints.getAdMobNativeAdsUnitId();
            Log.d(TAG, "loadNativeAds: start adUnitId=" + adUnitId);
            
            // The loader is configured on a pool thread, but loadAds is called back on the UI
            // thread after the fragment-alive check has been repeated.
            createExecutor().execute(() -> {
                try {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    
                    AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                            .forNativeAd(nativeAd -> {
                                // Check if fragment is still active
                                if (isDetached() || getActivity() == null || activity.isDestroyed()) {
                                    Log.d(TAG, "onNativeAdLoaded: fragment inactive, destroying ad");
                                    nativeAd.destroy();
                                    return;
                                }
                                // An ad is put in the list when feeds exist and leaves the cache
                                // then. Ads that arrive before any feed wait for
                                // insertAllLoadedAds.
                                loadedNativeAds.add(nativeAd);
                                Log.d(TAG, "onNativeAdLoaded: success, totalLoaded=" + loadedNativeAds.size());
                                
                                // Insert into list if we already have feeds
                                if(!feedDataArrayList.isEmpty()) {
                                    insertAdIntoList(nativeAd);
                                    loadedNativeAds.remove(nativeAd);
                                } else {
                                    Log.d(TAG, "onNativeAdLoaded: ad loaded but no feeds available, keeping in cache");
                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    Log.e(TAG, "onAdFailedToLoad: code=" + adError.getCode() + ", message=" + adError.getMessage());
                                }
                            })
                            .withNativeAdOptions(new NativeAdOptions.Builder()
                                    .build())
                            .build();

                    activity.runOnUiThread(() -> {
                        try {
                            if (!isDetached() && getActivity() != null && !activity.isDestroyed()) {
                                // Request up to MAX_NATIVE_ADS ads at once for preloading
                                adLoader.loadAds(new AdRequest.Builder().build(), MAX_NATIVE_ADS);
                                Log.d(TAG, "Requested up to " + MAX_NATIVE_ADS + " native ads");
                            }
                        } catch (Exception e) {
                            // Silently handle exception
                        }
                    });
                } catch (Exception e) {
                    // Silently handle exception
                }
            });
        } catch (Exception e) {
            // Silently handle exception
        }
    }

    /**
     * Wraps the ad in a viewType 1 row at the slot chosen by getNextAdInsertionIndex and refreshes
     * the adapter when it exists. With no feed rows it does nothing and leaves the ad where the
     * caller keeps it.
     */
    private void insertAdIntoList(NativeAd nativeAd) {
        try {
            // Check if feeds are available
            if (feedDataArrayList.isEmpty()) {
                Log.d(TAG, "insertAdIntoList: skipping - no feeds available");
                return;
            }
            
            int insertionIndex = getNextAdInsertionIndex();
            FeedData adFeedData = new FeedData(1); // viewType = 1 for ads
            adFeedData.setNativeAd(nativeAd);
            
            // getNextAdInsertionIndex returns a value from 0 to the list size, and add(index,
            // element) accepts that whole range, with the size itself meaning the end.
            if (insertionIndex >= 0 && insertionIndex <= feedDataArrayList.size()) {
                feedDataArrayList.add(insertionIndex, adFeedData);
            } else {
                feedDataArrayList.add(adFeedData);
            }
            
            Log.d(TAG, "insertAdIntoList: inserted at index=" + insertionIndex + 
                    ", listSize=" + feedDataArrayList.size());
            
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Silently handle exception
        }
    }

    /**
     * Places every cached ad, then empties the cache. It returns early when either the feed rows
     * or the cache are empty, and the cache stays untouched in that case.
     */
    private void insertAllLoadedAds() {
        try {
            // Check if feeds are available first
            if (feedDataArrayList.isEmpty() || loadedNativeAds.isEmpty()) {
                Log.d(TAG, "insertAllLoadedAds: no feeds or no ads available");
                return;
            }
            
            Log.d(TAG, "insertAllLoadedAds: inserting " + loadedNativeAds.size() + " ads");
            
            // Insert all pre-loaded ads into feedDataArrayList
            ArrayList<NativeAd> ads = new ArrayList<>(loadedNativeAds); // Copy to avoid concurrent modification
            // Each insert recounts the ads already in the list, so successive ads take successive
            // slots rather than the same one.
            for (NativeAd nativeAd : ads) {
                insertAdIntoList(nativeAd);
            }
            
            // Clear loadedNativeAds after insertion (they're now in feedDataArrayList)
            loadedNativeAds.clear();
        } catch (Exception e) {
            Log.e(TAG, "insertAllLoadedAds: error", e);
        }
    }

    /**
     * Counts the ad rows already present, derives the target feed count, then walks the list
     * counting only viewType 0 rows and returns the index just after the target row. Example with
     * 20 feeds: no ads gives target 6, so the index is 6, right after indices 0 to 5. With that ad
     * at index 6, target 15 is reached at index 15, so the next ad goes at 16.
     */
    private int getNextAdInsertionIndex() {
        // Count current ads in the list
        int adsInList = 0;
        for (FeedData feedData : feedDataArrayList) {
            if (feedData.getViewType() == 1) {
                adsInList++;
            }
        }
        
        // First ad should be at position 6, then every 9 posts after that
        // Position 6, 15 (6+9), 24 (6+9*2), 33 (6+9*3), etc.
        int targetFeedPosition = FIRST_AD_POSITION + (adsInList * AD_INTERVAL);
        
        // Find insertion point by counting only feeds (viewType == 0)
        int feedCount = 0;
        for (int i = 0; i < feedDataArrayList.size(); i++) {
            if (feedDataArrayList.get(i).getViewType() == 0) { // Regular feed
                feedCount++;
                if (feedCount == targetFeedPosition) {
                    // Insert after this feed
                    return i + 1;
                }
            }
        }
        
        // If we haven't reached the target position yet, append at end
        return feedDataArrayList.size();
    }

    /**
     * Stamps the current time on the site item, fetches text through a chain of methods until it
     * matches a feed root, and saves the site item. It then parses by format, resolves links,
     * stores the posts that qualify and returns the new posts in reverse document order. Errors
     * show txtError and set the check-update flag rather than propagating.
     */
    private List<FeedData> downloadFeeds(String address) {
        loadTime = Utitlites.ConvertDateToLong(new Date());
        siteItemSelected.setLoadedTime(loadTime);
        String str = null;
        List<FeedData> feeds = new ArrayList<>();
        HttpURLConnection urlConnection = null;
        String encoding = "utf-8";
        // A stored encoding other than utf-8 is used only while the getIsFavorite flag is not 1.
        // When the flag is 1, the direct downloads and the HTML-parser path read utf-8.
        if (!TextUtils.isEmpty(siteItemSelected.getEncoding()) && siteItemSelected.getIsFavorite() != 1 && siteItemSelected.getEncoding() != null && !siteItemSelected.getEncoding().equalsIgnoreCase("utf-8")) {
            encoding = siteItemSelected.getEncoding();
        }
        try {
            // A nonzero flag sends the site straight to getFeedXmlFromHTMLParser, skipping the
            // direct fetchers below.
            if (siteItemSelected.getIsFavorite() != 0) {
                str = getFeedXmlFromHTMLParser(address, encoding, apiService);
            } else {
                try {
                    URL url = new URL(address);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // The first try is a plain HTTP request with browser-like Accept and
                    // User-Agent headers, following redirects.
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.setRequestProperty("Accept", "application/json, text/html, application/xhtml+xml, */*");

                    // Add a User-Agent header to mimic a browser request
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.6723.84 Safari/537.36");
                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();
                    // A 403 from an address on the app's own hosting switches to the HTML-parser
                    // path. Any other non-200 code leaves str null for the fallbacks.
                    if (responseCode == 403 && address.contains(NativeEndpoints.getBaseHosting())) {
                        str = getFeedXmlFromHTMLParser(address, encoding, apiService);
                    } else {
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // Read the input stream
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            str = Utitlites.convertStreamToString(in, encoding);
                        }
                    }
                    // The fallbacks run only while the text so far fails checkingResultXML. A
                    // second plain OkHttp GET is tried next, without any cookie jar.
                    if (!checkingResultXML(str)) {
                        // 1 Hit Link without cookies
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(address)
                                .build();

                        try (Response response = client.newCall(request).execute()) {
                            if (response.isSuccessful()) {
                                // Read the OkHttp response body as a string
                                BufferedSource source = response.body().source();
                                str = source.readString(Charset.forName(encoding));
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Fall back to the next download method
                } finally {
                    // Because this sits in finally, MyOkHttpClient.DownloadFeed is still tried
                    // after an exception in either earlier fetch, as long as no feed-like text was
                    // obtained.
                    if (!checkingResultXML(str)) {
                        // 1 Hit Link with cookies
                        MyOkHttpClient myOkHttpClient = new MyOkHttpClient();
                        str = myOkHttpClient.DownloadFeed(address, encoding);
                    }
                }

                // The last fallback sends the encoded address and an encoding to the server-side
                // getParserFromUrl endpoint.
                if (!checkingResultXML(str)) {
                    try {
                        String encoding2 = "utf-8";
                        // This endpoint receives any non-empty stored encoding, including utf-8,
                        // and whatever the flag is, unlike the encoding chosen above.
                        if (siteItemSelected.getEncoding() != null && !Objects.equals(siteItemSelected.getEncoding(), "")) {
                            encoding2 = siteItemSelected.getEncoding();
                        }
                        String encodeUrl = Utitlites.EncryptionString2(address);
                        Call<String> call = apiService.getParserFromUrl(encodeUrl, encoding2);

                        // Execute the network request synchronously (already on a background thread)
                        try {
                            retrofit2.Response<String> response = call.execute();

                            if (response.isSuccessful()) {
                                // Handle the successful response and extract data
                                String feedXml = response.body();
                                str = feedXml;
                                Log.i("Response info", "Feed XML: " + feedXml);
                            } else {
                                Log.e("Response error", "Code: " + response.code() + ", Message: " + response.message());
                            }
                        } catch (Exception e) {
                            Log.e("API Error", e.getMessage(), e);
                        }
                    } catch (Exception e) {
                        Log.e("MY_APP_TAG_ERROR", e.getMessage());
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        // Only the server-side parser worked: mark the site for it
                        if (checkingResultXML(str)) {
                            // The flag is set only when the text came back from this server-side
                            // call. Through UpdateSiteItem below, it makes later downloads take
                            // the getFeedXmlFromHTMLParser branch.
                            siteItemSelected.setIsFavorite(1);
                        }
                    }
                }
            }
            // An encoding declared in the downloaded XML, if it is not utf-8, is kept on the site
            // item for later downloads.
            String enc = Utitlites.getEncodingOfXMLFile(str);
            if (!TextUtils.isEmpty(enc) && !enc.equalsIgnoreCase("utf-8")) {
                siteItemSelected.setEncoding(enc);
            }
            // The site item, with its new load time and any changed encoding or flag, is saved
            // before parsing, so these survive a parse failure.
            databaseHelper.UpdateSiteItem(siteItemSelected);
            // The format is chosen by plain substring tests in this order: RSS or RDF root, then
            // Atom feed root, then sitemap urlset. Text matching none of them returns an empty
            // list and sets the check-update flag.
            if (str.contains("<rss") || str.contains("<rdf:RDF")) {
                feeds = parseRSSFeed(str);
            } else if (str.contains("<feed>") || str.contains("<feed ")) {
                feeds = parseAtomFeed(str);
            } else if (str.contains("urlset")) {
                feeds = parseSitemap(str);
            } else {
                settings.setCheckUpdate(true);
            }
            // The parsers add only links not already stored, so the list is empty both when
            // nothing parsed and when every item was already known. Either case triggers the
            // scraper call, except for addresses on the app's own hosting.
            if (feeds.isEmpty()&& !address.contains(NativeEndpoints.getBaseHosting())) {
                String encodedUrl = Utitlites.EncryptionString2(Utitlites.getBaseDomain(address));
                Call<String> call = apiService.getScrapperFeed(encodedUrl);

                // Execute the network request synchronously (already on a background thread)
                retrofit2.Response<String> response = call.execute();

                if (response.isSuccessful()) {
                    // Handle the successful response and extract data
                    String feedXml = response.body();
                    // The scraper response is always parsed as RSS, whatever format the original
                    // source used.
                    feeds = parseRSSFeed(feedXml);
                    Log.i("Response info", "Feed XML: " + feedXml);
                } else {
                    Log.e("Response error", "Code: " + response.code() + ", Message: " + response.message());
                }
            }
        } catch (Exception e2) {
            Log.e("MY_APP_TAG_ERROR", e2.getMessage());
            activity.runOnUiThread(() -> {
                txtError.setVisibility(View.VISIBLE);
                settings.setCheckUpdate(true);
            });
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        try {
            // The list is reversed in place, so database inserts run from the last item in the
            // document to the first, and the caller receives this reversed order.
            Collections.reverse(feeds);
            for (FeedData f : feeds) {
                // Post links are resolved against the site item URL. An image link is resolved
                // only when it is longer than 10 characters.
                f.setLink(Utitlites.GetFullURL(f.getLink(), siteItemSelected.getSiteItemURL()));
                if (f.getLinkImage() != null && f.getLinkImage().length() > 10) {
                    f.setLinkImage(Utitlites.GetFullURL(f.getLinkImage(), siteItemSelected.getSiteItemURL()));
                }
                // Only posts with a link longer than 10 characters and a title longer than 5 are
                // stored. Posts that fail this test are still returned, so they show in the list
                // this time but are not saved.
                if (f.getLink() != null && f.getLink().length() > 10 && f.getTitle() != null && f.getTitle().length() > 5) {
                    databaseHelper.InsertFeedData(f);
                }
            }
        } catch (Exception e) {
            Log.e("MY_APP_TAG_ERROR", e.getMessage());
            activity.runOnUiThread(() -> {
                txtError.setVisibility(View.VISIBLE);
                settings.setCheckUpdate(true);
            });
        }
        return feeds;
    }
    /**
     * Takes an address on the app's own hosting and downloads the page it encodes. It posts the
     * raw HTML with the encoded address to the parseFeedFromRawHTML endpoint and returns the
     * response body, or null on a failed response or any exception.
     */
    public String getFeedXmlFromHTMLParser(String url,String encoding,APIService apiService) {
        String feedXml = null;
        try {
            MyOkHttpClient myOkHttpClient = new MyOkHttpClient();
            // Removing the hosting prefix leaves the encoded target for DecryptionString2. An
            // address without that prefix is passed through whole.
            String decodeUrl = url.replace(NativeEndpoints.getBaseHosting() + "api/Feeds/", "");
            String decodedUrl = Utitlites.DecryptionString2(decodeUrl);

            String str = myOkHttpClient.DownloadFeed(decodedUrl, encoding);
            String encodeUrl = Utitlites.EncryptionString2(url);
            // Define the endpoint for the POST request
            RawHTMLObject rawHTMLObject = new RawHTMLObject(encodeUrl, str);
            Call<String> call = apiService.parseFeedFromRawHTML(rawHTMLObject);

            // Execute the network request synchronously (already on a background thread)
            retrofit2.Response<String> response = call.execute();

            if (response.isSuccessful()) {
                // Handle the successful response and extract data
                feedXml = response.body();
                Log.i("Response info", "Feed XML: " + feedXml);
            } else {
                Log.e("Response error", "Code: " + response.code() + ", Message: " + response.message());
            }
        } catch (Exception e) {
            Log.e("API Error", e.getMessage(), e);
        }
        return feedXml;
    }
    /**
     * Walks the text item by item with indexOf. Each new link gets its title, date, load time,
     * site ids, image and description, while links already stored for this site item are skipped.
     */
    private List<FeedData> parseRSSFeed(String xmlFeed) {
        List<FeedData> feeds = new ArrayList<>();
        String item;
        int startPosItemTag = xmlFeed.indexOf("<item");
        int countPost = 0;

        while (startPosItemTag != -1) {
            // countPost also counts skipped duplicates, so at most the first 50 items are
            // examined, not 50 new posts.
            if (countPost >= 50) {
                // Stop processing if for limited 50 post already
                break;
            }
            int endPosItemTag = xmlFeed.indexOf("</item>", startPosItemTag);
            // The body starts 6 characters after the "<item" match, skipping the tag name and the
            // character after it.
            item = Utitlites.SubString(xmlFeed, startPosItemTag + 6, endPosItemTag);

            // Create new post
            FeedData post = new FeedData();

            // Link
            post.setLink(Utitlites.GetFullURL(FeedRSSParser.ParseLink(item), siteItemSelected.getSiteItemURL()));

            // CheckFeedExists returning 0 means the resolved link is new for this site item. Any
            // other value skips the item but still counts it toward the limit.
            if (databaseHelper.CheckFeedExists(post.getLink(), siteItemIDSelected) == 0) {
                // Title
                post.setTitle(FeedRSSParser.ParserTitle(item));

                // Get PubDate
                post.setPubDateString(FeedRSSParser.ParsePubDate(item));

                // Set load time
                post.setLoadTime(loadTime);

                // Set SiteID && SiteItemID
                post.setSiteID(siteItemSelected.getSiteID());
                post.setSiteItemID(siteItemSelected.getID());

                // Get enclosure if have
                String enclosureResult = FeedRSSParser.ParseEnclosure(item);
                if (enclosureResult != null) {
                    // Use enclosure to get image
                    post.setLinkImage(enclosureResult);
                } else {
                    //Get thumbnail if enclosure not have
                    String thumbnailResult = FeedRSSParser.ParseThumbnail(item);
                    if (thumbnailResult != null) {
                        post.setLinkImage(thumbnailResult);
                    } else {
                        // Get image in item body
                        List<String> imageLinks = Utitlites.getAllImageLinks(item);
                        String imageUrl = imageLinks.isEmpty() ? null : imageLinks.get(0);
                        if (imageUrl != null && !imageUrl.contains(".gif")) {
                            post.setLinkImage(imageUrl);
                        }
                    }
                }

                // Description
                String description = FeedRSSParser.ParseDescription(item);
                if (description != null) {
                    // Get image in description
                    if (post.getLinkImage() == null) {
                        // Image not exists, get image in description
                        post.setLinkImage(Utitlites.GetImageUrl(description));
                    }
                    // Set description to post
                    post.setDescription(description);
                }
                Utitlites.FixTitleAndDescription(post);
                // Add post to list
                feeds.add(post);

            }
             countPost += 1;
            // Next item
            startPosItemTag = xmlFeed.indexOf("<item", endPosItemTag);
        }

        // Return list
        return feeds;
    }
    /**
     * Same scan as parseRSSFeed over entry elements, with the same 50-entry limit counted over new
     * and already stored links alike.
     */
    private List<FeedData> parseAtomFeed(String xmlFeed) {
        List<FeedData> feeds = new ArrayList<>();
        int startEntryTag = xmlFeed.indexOf("<entry");
        int countPost = 0;
        while (startEntryTag != -1) {
            if (countPost >= 50) {
                // Stop processing if for limited 50 post already
                break;
            }
            int endEntryTag = xmlFeed.indexOf("</entry>", startEntryTag);
            // The body starts 7 characters after the "<entry" match, skipping the tag name and the
            // following character.
            String entry = Utitlites.SubString(xmlFeed, startEntryTag + 7, endEntryTag);

            // Create new post
            FeedData post = new FeedData();

            // Link
            FeedAtomParser.ParseLink(entry, post);
            post.setLink(Utitlites.GetFullURL(post.getLink(), siteItemSelected.getSiteItemURL()));

            if (databaseHelper.CheckFeedExists(post.getLink(), siteItemIDSelected) == 0) {
                // Title
                post.setTitle(FeedAtomParser.ParseTitle(entry));

                // Publish Date
                post.setPubDateString(FeedAtomParser.ParsePubDate(entry));

                // Set load time
                post.setLoadTime(loadTime);

                // Set SiteID && SiteItemID
                post.setSiteID(siteItemSelected.getSiteID());
                post.setSiteItemID(siteItemSelected.getID());

                // Description
                String description = FeedAtomParser.ParseDescription(entry);
                if (description != null) {
                    // Get image in description
                    if (post.getLinkImage() == null) {
                        // Image not exists, get image in description
                        String linkImage = Utitlites.GetImageUrl(description);
                        if (linkImage == null || linkImage.isEmpty()) {
                            // Get image in enclosure if have
                            String enclosureResult = FeedRSSParser.ParseEnclosure(entry);
                            if (enclosureResult != null && !enclosureResult.isEmpty()) {
                                // Use enclosure to get image
                                post.setLinkImage(enclosureResult);
                            }
                        } else {
                            post.setLinkImage(linkImage);
                        }
                    }
                    // Set description to post
                    post.setDescription(description);
                }
                Utitlites.FixTitleAndDescription(post);
                // Add post to list
                feeds.add(post);
            }
            countPost += 1;
            // Next entry
            startEntryTag = xmlFeed.indexOf("<entry", endEntryTag);
        }

        // Return list
        return feeds;
    }

    /**
     * Same scan over url elements with the same 50-element limit. Sitemap posts get a title, date,
     * link, site ids and an enclosure image, but no description and no FixTitleAndDescription
     * pass.
     */
    private List<FeedData> parseSitemap(String xmlFeed) {
        List<FeedData> feeds = new ArrayList<>();
        int startItemTag = xmlFeed.indexOf("<url>");
        int countPost = 0;
        while (startItemTag != -1) {
            if (countPost >= 50) {
                // Stop processing if for limited 50 post already
                break;
            }
            int endItemTag = xmlFeed.indexOf("</url>", startItemTag);
            // The offset equals the length of "<url>", so the body starts right after the opening
            // tag.
            String entry = Utitlites.SubString(xmlFeed, startItemTag + 5, endItemTag);

            // Create new post
            FeedData post = new FeedData();

            // Link
            String link = SitemapParser.ParseLink(entry);

            if (databaseHelper.CheckFeedExists(link, siteItemIDSelected) == 0) {

                // Title
                post.setTitle(SitemapParser.ParseTitle(entry));

                // Publish Date
                post.setPubDateString(SitemapParser.ParsePubDate(entry));

                // Set load time
                post.setLoadTime(loadTime);

                // Link
                post.setLink(link);

                // Get image in enclosure if have
                String enclosureResult = FeedRSSParser.ParseEnclosure(entry);
                if (enclosureResult != null && !enclosureResult.isEmpty()) {
                    // Use enclosure to get image
                    post.setLinkImage(enclosureResult);
                }

                // Set SiteID && SiteItemID
                post.setSiteID(siteItemSelected.getSiteID());
                post.setSiteItemID(siteItemSelected.getID());

                // Add post to list
                feeds.add(post);
            }
            countPost += 1;
            // Next entry
            startItemTag = xmlFeed.indexOf("<url>", endItemTag);
        }

        // Return list
        return feeds;
    }
    /**
     * Feed detection used between fetch attempts. It returns true when a case-insensitive opening
     * tag rss, rdf or feed is followed by whitespace or ">". For example, "<RSS version=" matches,
     * while "<feedburner" does not.
     */
    private boolean checkingResultXML(String strXML) {
        try {
            if (strXML != null && strXML != "") {
                String pattern = "<(rss|rdf|feed)(\\s|>)";
                Pattern checkRegex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                java.util.regex.Matcher regexMatcher = checkRegex.matcher(strXML);
                if (regexMatcher.find()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("MY_APP_TAG_ERROR", e.getMessage());
        }
        return false;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reacts only to the result for REQUEST_WEBVIEW_CODE, and only when it ends with RESULT_OK.
        if (requestCode == REQUEST_WEBVIEW_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The extra is only printed. Nothing in this fragment stores or parses the
                // returned HTML.
                String htmlContent = data.getStringExtra("html_content");
                System.out.println("Received HTML Content: " + htmlContent);
            }
        }
    }
    /**
     * Cookie store keyed by host name, kept in memory for as long as the jar object lives.
     */
    public static class MyCookieJar implements CookieJar {
        private final Map<String, List<Cookie>> cookieStore = new HashMap<>();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Each response replaces the whole cookie list stored for its host, rather than
            // merging with earlier cookies.
            cookieStore.put(url.host(), cookies);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = cookieStore.get(url.host());
            // A host with no stored cookies gets an empty list, never null.
            return cookies != null ? cookies : new ArrayList<>();
        }
    }
}
