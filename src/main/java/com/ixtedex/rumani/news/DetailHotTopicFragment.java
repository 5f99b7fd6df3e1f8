package com.ixtedex.rumani.news;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.ixtedex.rumani.news.Model.FeedAdapter;
import com.ixtedex.rumani.news.Model.FeedData;
import com.ixtedex.rumani.news.Model.FeedRSSParser;
import com.ixtedex.rumani.news.Model.SiteItem;
import com.ixtedex.rumani.news.Model.Utitlites;
import com.ixtedex.rumani.news.database.DatabaseHelper;
import com.ixtedex.rumani.news.encypt.NativeEndpoints;
import com.ixtedex.rumani.news.network.APIService;
import com.ixtedex.rumani.news.network.NetworkClientString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DetailHotTopicFragment extends Fragment {

    private SiteItem siteItemSelected;

    private SwipeRefreshLayout swipeRefreshLayout;

    private long loadTime = 0;

    private String topicName;

    private ExecutorService executorService;

    private ListView infiniteScrollListView;
    private TextView txtError;

    private ArrayList<FeedData> feedDataArrayList = new ArrayList<>();

    private DatabaseHelper databaseHelper;
    private FeedAdapter listAdapter;
    private Activity activity;
    private ProgressBar progressBar;
    private Settings settings;
    int position = 0;

    private final ArrayList<NativeAd> loadedNativeAds = new ArrayList<>();

    private static final String TAG = "DetailHotTopicAds";
    private static final int FIRST_AD_POSITION = 6;  // Vị trí AD đầu tiên
    private static final int AD_INTERVAL = 9;        // Khoảng cách giữa AD: 1 AD sau mỗi 9 bài viết
    private static final int MAX_NATIVE_ADS = 9;     // Chỉ tải 9 AD đầu tiên

    private APIService apiService;

    private List<SiteItem> hotTopics;
    /**
     * Factory method to create a new instance of this fragment
     *
     * @return A new instance of fragment DetailHotTopicFragment.
     */
    public static DetailHotTopicFragment newInstance(String nameTopic) {
        DetailHotTopicFragment fragment = new DetailHotTopicFragment();
        Bundle args = new Bundle();
        args.putString("HOT_TOPIC_KEY", nameTopic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        settings = new Settings(activity);
        databaseHelper = DatabaseHelper.getInstance(activity);
        if (getArguments() != null) {
            topicName = getArguments().getString("HOT_TOPIC_KEY");
        }

        String domain = "https://news.google.com";
        Retrofit retrofit = NetworkClientString.getRetrofit(domain);
        apiService = retrofit.create(APIService.class);
    }

    private ExecutorService createExecutor() {
        // A fresh pool is made after shutdown, because a pool that has been shut down rejects new
        // tasks.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newCachedThreadPool();
        }

        return executorService;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail_hot_topic, container, false);

        // Tìm các view trong layout
        txtError = root.findViewById(R.id.txtError);
        swipeRefreshLayout = root.findViewById(R.id.activity_main_swipe_refresh_layout);
        infiniteScrollListView = root.findViewById(R.id.listFeed);
        progressBar = root.findViewById(R.id.progessBarDetailHotTopic);

        // Cấu hình SwipeRefreshLayout
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.blue),
                getResources().getColor(R.color.orange),
                getResources().getColor(R.color.green)
        );

        hotTopics = getTopicItems(databaseHelper);
        findSelectedSiteItem();
        initializeFeedData();
        // The listener reads siteItemSelected, so findSelectedSiteItem must run before any refresh
        // can fire.
        swipeRefreshLayout.setOnRefreshListener(() -> getDataFromServer(siteItemSelected.getSiteItemName()));

        // Initialize native ads early if not blocked
        if (!settings.getIsAdsBlocked()) {
            Log.d(TAG, "Initializing native ads loading early");
            loadNativeAds();
        }

        return root;
    }

    /** The site items this screen picks its topic from; DetailHotTrendFragment picks from the hot trends. */
    protected List<SiteItem> getTopicItems(DatabaseHelper db) {
        return db.getAllSiteItemByTopic();
    }

    private void findSelectedSiteItem() {
        for (int i = 0; i < hotTopics.size(); i++) {
            String itemName = hotTopics.get(i).getSiteItemName();

            // Match is by substring of the passed topic name. If nothing matches, position stays 0
            // and the first topic is used. An empty hotTopics list makes the get below throw.
            if (topicName.contains(itemName)) {
                position = i;
                break;
            }
        }

        siteItemSelected = hotTopics.get(position);
    }

    /**
     * Initialize feed data and setup ListView
     */
    private void initializeFeedData() {
        // A recreated view replaces the list, so the ads placed in the old one are destroyed here.
        destroyPlacedAds();
        feedDataArrayList = databaseHelper.getFeedDatabySiteItemID(siteItemSelected.getID());
        loadTime = siteItemSelected.getLoadedTime();

        // A fetch starts when nothing is cached, when the item was never loaded (time 0), or when
        // the stored time is judged stale. Cached rows are shown right away either way.
        if (feedDataArrayList.isEmpty() || loadTime == 0 || Utitlites.CompareTwoDateTime(new Date(), String.valueOf(loadTime))) {
            getDataFromServer(siteItemSelected.getSiteItemName());
        }

        // Create adapter using shared image size from dimens.xml
        int sizeInDp = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        listAdapter = new FeedAdapter(activity, R.layout.feed_list_rows, feedDataArrayList, databaseHelper, sizeInDp);
        infiniteScrollListView.setAdapter(listAdapter);

        // If we already have ads loaded and we have feeds, insert them now
        if (!feedDataArrayList.isEmpty() && !loadedNativeAds.isEmpty()) {
            Log.d(TAG, "initializeFeedData: inserting " + loadedNativeAds.size() + " pre-loaded ads");
            insertAllLoadedAds();
        }
    }

    /**
     * Get data from server
     * @param keyword Search keyword
     */
    private void getDataFromServer(String keyword) {
        String param = settings.getHotTopicParamURL();
        Date date = new Date();
        long timeLoad = Utitlites.ConvertDateToLong(date);
        // The load time is saved before the request is sent, so a failed request still counts as a
        // load for the staleness check in initializeFeedData.
        siteItemSelected.setLoadedTime(timeLoad);
        databaseHelper.UpdateSiteItem(siteItemSelected);

        // The keyword is joined into the query without URL encoding, so spaces or reserved
        // characters reach the request as they are.
        String urlPath = "https://news.google.com/rss/search?q=" + keyword + "&" + param;

        progressBar.setVisibility(View.VISIBLE);

        Call<String> call = apiService.getStringResponse(urlPath);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful() && response.body() != null) {
                    parseAndDisplayFeed(response.body());
                } else {
                    showError();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showError();
            }
        });
    }

    /**
     * Parse RSS feed and display results
     * @param xml RSS feed XML content
     */
    private void parseAndDisplayFeed(String xml) {
        List<FeedData> newFeedItems = new ArrayList<>();

        // Check if XML contains RSS/RDF content
        boolean lacksRssContent = !((xml.contains("<rss")) || (xml.contains("<rdf:RDF")));

        if (!lacksRssContent) {
            int firstPos = xml.indexOf("<item");
            long timeNow = Utitlites.ConvertDateToLong(new Date());
            int loopCount = 0;

            // The loop is capped at 100 items, so a very long feed is cut off and a missing
            // closing tag cannot spin forever.
            while ((firstPos != -1) && (loopCount < 100)) {

                int lastPos = xml.indexOf("</item>", firstPos);
                // The offset 6 skips "<item" plus one more character, so the slice starts inside
                // the item body.
                String xmlPart = Utitlites.SubString(xml, (firstPos + 6), lastPos);

                FeedData item = new FeedData();
                item.setLoadTime(timeNow);
                item.setSiteID(DatabaseHelper.HOT_TOPIC_SITE_ID);
                item.setSiteItemID(siteItemSelected.getID());
                item.setLink(FeedRSSParser.ParseLink(xmlPart));

                // Only links not yet stored for this site item are added, so a refresh that
                // returns the same stories adds nothing and leaves the ads in place.
                if (databaseHelper.CheckFeedExists(item.getLink(), siteItemSelected.getID()) == 0) {
                    item.setTitle(FeedRSSParser.ParserTitle(xmlPart));
                    item.setPubDateString(FeedRSSParser.ParsePubDate(xmlPart));
                    item.setDescription(FeedRSSParser.ParseDescription(xmlPart));
                    List<String> linkImages = Utitlites.getAllImageLinks(xmlPart);
                    item.setLinkImage(linkImages);

                    Utitlites.FixTitleAndDescription(item);

                    newFeedItems.add(item);
                    databaseHelper.InsertFeedData(item);
                }

                firstPos = xml.indexOf("<item", lastPos);
                ++loopCount;
            }
        }

        if (!newFeedItems.isEmpty()) {
            // Items arrive in feed order; reversing them and then inserting at index 0 puts the
            // whole new batch ahead of older rows.
            Collections.reverse(newFeedItems);
            feedDataArrayList.addAll(0, newFeedItems);
            listAdapter.notifyDataSetChanged();

            // After adding new feed items, insert any ads that were loaded in the background
            if (!settings.getIsAdsBlocked() && !loadedNativeAds.isEmpty()) {
                Log.d(TAG, "parseAndDisplayFeed: inserting " + loadedNativeAds.size() + " ads after new feeds loaded");
                insertAllLoadedAds();
            }
        }

        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        txtError.setVisibility(View.GONE);
    }

    /**
     * Display error message when loading fails
     */
    private void showError() {
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        txtError.setVisibility(View.VISIBLE);
    }

    /**
     * Tải AD native; chèn ngay vào danh sách nếu đã có bài viết, nếu không thì giữ lại
     */
    private void loadNativeAds() {
        try {
            if (activity == null || activity.isFinishing()) {
                return;
            }

            String adUnitId = NativeEndpoints.getAdMobNativeAdsUnitId();
            Log.d(TAG, "loadNativeAds: start adUnitId=" + adUnitId);
            createExecutor().execute(() -> {
                try {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                            .forNativeAd(ad -> {
                                // The ad callback can arrive after the fragment has gone away.
                                // Such ads are destroyed here, because nothing else would release
                                // them.
                                if (isDetached() || getActivity() == null || activity.isDestroyed()) {
                                    Log.d(TAG, "onNativeAdLoaded: fragment inactive, destroying ad");
                                    ad.destroy();
                                    return;
                                }

                                // Giữ lại ad đã tải cho đến khi được chèn
                                loadedNativeAds.add(ad);
                                Log.d(TAG, "onNativeAdLoaded: success, totalLoaded=" + loadedNativeAds.size());

                                // Nếu danh sách bài viết đã sẵn sàng, chèn ad ngay
                                if (!feedDataArrayList.isEmpty()) {
                                    insertAdIntoList(ad);
                                    // The ad is removed right after it is inserted, so
                                    // loadedNativeAds holds only ads that are still waiting for
                                    // feed rows. onDestroy relies on this so no ad is destroyed
                                    // twice.
                                    loadedNativeAds.remove(ad);
                                } else {
                                    Log.d(TAG, "onNativeAdLoaded: ad loaded but no feeds available, keeping in cache");
                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    Log.e(TAG, "onAdFailedToLoad: code=" + loadAdError.getCode() +
                                            ", message=" + loadAdError.getMessage());
                                }
                            })
                            .withNativeAdOptions(new NativeAdOptions.Builder().build())
                            .build();

                    // The loader is built on the pool thread, but the request is made on the UI
                    // thread. The same liveness check is repeated here because the fragment may
                    // have ended in between.
                    activity.runOnUiThread(() -> {
                        try {
                            if (isDetached() || getActivity() == null || activity.isDestroyed()) {
                                return;
                            }
                            // Yêu cầu tải AD số lượng cố định
                            adLoader.loadAds(new AdRequest.Builder().build(), MAX_NATIVE_ADS);
                            Log.d(TAG, "Requested up to " + MAX_NATIVE_ADS + " native ads");
                        } catch (Exception e) {
                            // Ignore UI thread exceptions
                        }
                    });
                } catch (Exception e) {
                    // Ignore background thread exceptions
                }
            });
        } catch (Exception e) {
            // Ignore primary thread exceptions
        }
    }

    /**
     * Chèn một ad vào danh sách bài viết tại vị trí phù hợp
     */
    private void insertAdIntoList(NativeAd ad) {
        try {
            // Nếu danh sách bài viết trống, không chèn
            if (feedDataArrayList.isEmpty()) {
                Log.d(TAG, "insertAdIntoList: skipping - no feeds available");
                return;
            }

            // Tính vị trí chèn tiếp theo
            int insertionIndex = getNextAdInsertionIndex();

            FeedData adFeedData = new FeedData(1);
            adFeedData.setNativeAd(ad);

            // Kiểm tra nếu vị trí hợp lệ
            if (insertionIndex >= 0 && insertionIndex <= feedDataArrayList.size()) {
                feedDataArrayList.add(insertionIndex, adFeedData);
            } else {
                // Vị trí không hợp lệ, thêm vào cuối
                feedDataArrayList.add(adFeedData);
            }

            Log.d(TAG, "insertAdIntoList: inserted at index=" + insertionIndex +
                        ", listSize=" + feedDataArrayList.size());

            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Không ghi log lỗi
        }
    }

    /**
     * Chèn tất cả các AD đã tải vào danh sách
     */
    private void insertAllLoadedAds() {
        try {
            // Chỉ chèn AD khi đã có bài viết
            if (feedDataArrayList.isEmpty() || loadedNativeAds.isEmpty()) {
                Log.d(TAG, "insertAllLoadedAds: no feeds or no ads available");
                return;
            }

            Log.d(TAG, "insertAllLoadedAds: inserting " + loadedNativeAds.size() + " ads");

            // Tạo bản sao để tránh khi bị thay đổi trong quá trình lặp
            ArrayList<NativeAd> adsCopy = new ArrayList<>(loadedNativeAds);

            // Chèn từng AD vào danh sách
            for (NativeAd ad : adsCopy) {
                insertAdIntoList(ad);
            }

            // Xóa danh sách AD đã dùng để tránh đếm lại
            loadedNativeAds.clear();
        } catch (Exception e) {
            Log.e(TAG, "insertAllLoadedAds: error", e);
        }
    }

    /**
     * Tính vị trí chèn AD tiếp theo dựa trên rule: AD đầu tiên ở vị trí 6, sau đó cứ 9 bài viết thì có 1 AD
     */
    private int getNextAdInsertionIndex() {
        // Đếm số lượng AD hiện có
        int currentAdCount = 0;
        for (FeedData item : feedDataArrayList) {
            if (item.getViewType() == 1) {
                currentAdCount++;
            }
        }

        // Tính vị trí chèn theo quy tắc: vị trí = FIRST_AD_POSITION + (số lượng AD hiện có * AD_INTERVAL)
        int targetPosition = FIRST_AD_POSITION + (currentAdCount * AD_INTERVAL);

        // Đếm các bài viết không phải là AD cho đến khi đạt vị trí mục tiêu
        int articleCount = 0;
        int insertPosition = 0;

        for (int i = 0; i < feedDataArrayList.size(); i++) {
            FeedData item = feedDataArrayList.get(i);
            // Only view type 0 rows count as articles, so rows of other types do not shift where
            // the next ad goes.
            if (item.getViewType() == 0) {
                articleCount++;
                // Khi đếm được đủ bài viết, đánh dấu vị trí để chèn
                if (articleCount == targetPosition) {
                    insertPosition = i + 1; // Chèn sau bài viết này
                    break;
                }
            }
        }

        // Nếu chưa đạt đủ số bài viết, chèn vào cuối danh sách
        if (articleCount < targetPosition) {
            insertPosition = feedDataArrayList.size();
        }

        return insertPosition;
    }

    /**
     * Ads already placed in the list are owned here and destroyed when the list is dropped, just
     * like ads still waiting in the cache. Returns how many were destroyed.
     */
    private int destroyPlacedAds() {
        int destroyedCount = 0;
        for (FeedData item : feedDataArrayList) {
            if (item.getViewType() == 1 && item.getNativeAd() != null) {
                item.getNativeAd().destroy();
                destroyedCount++;
            }
        }
        return destroyedCount;
    }

    @Override
    public void onDestroy() {
        try {
            Log.d(TAG, "onDestroy: destroying " + loadedNativeAds.size() + " loaded native ads");

            // Giải phóng tất cả AD đã tải sẵn
            for (NativeAd ad : loadedNativeAds) {
                if (ad != null) {
                    ad.destroy();
                }
            }
            loadedNativeAds.clear();

            // Giải phóng tất cả AD trong danh sách
            if (feedDataArrayList != null) {
                Log.d(TAG, "onDestroy: destroyed " + destroyPlacedAds() + " ads from feed list");
            }
        } catch (Exception e) {
            // Ignore exceptions during cleanup
        }

        // Dừng executor an toàn
        if (executorService != null && !executorService.isShutdown()) {
            // shutdown lets a queued loader task finish, and that task checks isFinishing before
            // it touches the activity.
            executorService.shutdown();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
