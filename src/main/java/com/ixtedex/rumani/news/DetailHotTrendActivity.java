/*
 * Shows a swipeable pager of hot-trend feeds, one page per hot-trend site item read from the
 * database, with a side drawer listing the same trends. It opens on the trend whose name is
 * contained in the name passed by the launching intent. The pager, its tab strip and the drawer
 * list all follow the order of hotTrends, so one index means the same trend in each: a drawer
 * click moves the pager, and a page selection checks the matching drawer row. Each page is a
 * DetailHotTrendFragment created from its trend's name.
 */
package com.ixtedex.rumani.news;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixtedex.rumani.news.Model.NavDrawerItem;
import com.ixtedex.rumani.news.Model.PagerSlidingTabStrip;
import com.ixtedex.rumani.news.Model.SiteItem;
import com.ixtedex.rumani.news.database.DatabaseHelper;
import com.ixtedex.rumani.news.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

public class DetailHotTrendActivity extends AppCompatActivity {

    /**
     * Tab strip bound to the pager, which takes its page titles from
     * ViewPageHotTrend.getPageTitle.
     */
    private PagerSlidingTabStrip tabs;
    private ViewPageHotTrend viewPageHotTrendViewPage;
    private SafeViewPager pager;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private NavDrawerListHotTrendAdapter adapter;
    private ArrayList<NavDrawerItem> navDrawerItems;

    Activity activity;
    DatabaseHelper databaseHelper;
    Settings settings;
    ImageView imgMenu;
    String trendName;

    /**
     * Loaded once in onCreate, and the same list object backs the pager adapter, so pages and
     * drawer rows keep the same order.
     */
    List<SiteItem> hotTrends = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window no longer fits the system bars, so content draws behind them; the insets
        // listener below puts the space back as padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        settings = new Settings(this);
        databaseHelper = DatabaseHelper.getInstance(this);
        trendName = getIntent().getStringExtra("HOT_TREND_KEY");
        hotTrends = databaseHelper.getAllSiteItemByHotTrend();


        setContentView(R.layout.activity_detail_hottopic_page);

        // Pads the root view by the system bar insets, but only on Android Q and later; below Q no
        // padding is applied, and systemBars stays null without being read.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detai_hottopic_main), (v, windowInsets) -> {
            Insets systemBars = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            }
            return windowInsets;
        });

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Trends");

        // Stays 0 when no trend name matches. The first match in list order wins, so with items
        // "Rain" and "Rain storm" and trendName "Rain storm", index 0 is chosen because "Rain
        // storm" contains "Rain".
        int position = 0;
        for (int i = 0; i < hotTrends.size(); i++) {
            String itemName = hotTrends.get(i).getSiteItemName();

            // Reads trendName, so this loop needs the HOT_TREND_KEY extra to be present in the
            // intent.
            if (trendName.contains(itemName)) {
                position = i;
                break;
            }
        }

        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
        viewPageHotTrendViewPage = new ViewPageHotTrend(getSupportFragmentManager(), hotTrends);
        imgMenu = findViewById(R.id.ic_menu);

        // mDrawerLayout is only assigned further down in onCreate; this works because a click can
        // only arrive after onCreate has returned.
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                } else {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });

        pager.setAdapter(viewPageHotTrendViewPage);
        pager.setCurrentItem(position, true);
        // Converts 4 dp to pixels for the current screen; for example, at a density of 2.0 this
        // gives a margin of 8 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        tabs.setViewPager(pager);
        // Both the indicator and the dividers use the grid_header colour from resources.
        final int white = getResources().getColor(R.color.grid_header);
        tabs.setIndicatorColor(white);
        tabs.setDividerColor(white);
        tabs.setIndicatorHeight((int) getResources().getDimension(R.dimen.tabstrip_indicator_height));
        // Set after setCurrentItem, so the first jump to the chosen trend is not reported here;
        // the initial drawer check is done at the end of onCreate instead.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any page movement closes an open drawer, so the drawer never stays over a page
                // that is changing.
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Works because drawer rows and pages are both built from hotTrends in the same
                // order.
                mDrawerList.setItemChecked(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        navDrawerItems = new ArrayList<NavDrawerItem>();

        // Adds one drawer row per trend, with the trend name as the title and the remaining
        // arguments fixed.
        for (SiteItem site: hotTrends) {
            navDrawerItems.add(new NavDrawerItem(site.getSiteItemName(), 0, true, ""));
        }

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.list_slidermenu);
        adapter = new NavDrawerListHotTrendAdapter(getApplicationContext(), navDrawerItems);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Moves the pager to the tapped trend; the page listener then checks the same row.
                pager.setCurrentItem(position);
            }
        });

        mDrawerList.setDivider(new ColorDrawable(Color.WHITE));

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                // Resets the menu icon to its resting angle once the drawer is fully closed; it
                // turns 90 degrees while the drawer is open.
                imgMenu.setRotation(0);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {

                imgMenu.setRotation(90);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Marks the starting trend in the drawer, because the page listener was not yet set when
        // the pager moved to it.
        mDrawerList.setItemChecked(position, true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Builds one fragment per trend and creates them through getItem only when the pager asks for
     * a page.
     */
    private class ViewPageHotTrend extends FragmentPagerAdapter {

        private List<SiteItem> _listData;

        public ViewPageHotTrend(FragmentManager fragmentManager, List<SiteItem> listData) {
            super(fragmentManager);
            _listData = listData;
        }



        @Override
        public CharSequence getPageTitle(int position) {
            SiteItem site = _listData.get(position);
            String title = site.getSiteItemName();
            String trend = site.getSiteItemURLBackup();

            // Names that already hold a bracket are shown as they are. Any other name gets its URL
            // backup prefixed in brackets, so "Election" with backup "News" shows as
            // "[News]Election".
            if (title.contains("["))
                return title;
            else
                return "[" + trend + "]" + title;
        }

        @Override
        public int getCount() {
            return _listData.size();
        }

        @Override
        public Fragment getItem(int position) {
            SiteItem site = _listData.get(position);
            String name = site.getSiteItemName();
            // Only the trend's name is passed to the page fragment.
            return  DetailHotTrendFragment.newInstance(name);
        }

    }



    /**
     * Shows the drawer rows built in onCreate, with positions as item ids so row index and page
     * index stay the same.
     */
    public class NavDrawerListHotTrendAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<NavDrawerItem> navDrawerItems;

        public NavDrawerListHotTrendAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
            this.context = context;
            this.navDrawerItems = navDrawerItems;
        }

        @Override
        public int getCount() {
            return navDrawerItems.size();
        }

        @Override
        public Object getItem(int position) {
            return navDrawerItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, and a new row is inflated only when the list has none to
            // give back.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.drawer_list_item, null);
            }

            TextView txtTitle = convertView.findViewById(R.id.title);
            TextView txtCount = convertView.findViewById(R.id.counter);
            // Every drawer row hides its counter and shows only the title.
            txtCount.setVisibility(View.GONE);
            txtTitle.setText(navDrawerItems.get(position).getTitle());
            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper.onAttach before the activity is set up, so
        // resources and strings come from that wrapped context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
