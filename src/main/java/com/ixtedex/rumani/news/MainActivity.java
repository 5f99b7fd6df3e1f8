/*
 * Pages through every stored site item, one DetailSitePageFragment per item, built from the item's
 * ID and index and titled with its name. The tab strip and the drawer list show the same names and
 * are kept in step: a drawer tap moves the pager, and page changes forwarded by the strip update
 * the drawer's checked row. The start page comes from the "POSITION" extra, such as the index
 * CompactSiteActivity sends, and defaults to 0.
 */
package com.ixtedex.rumani.news;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixtedex.rumani.news.Model.PagerSlidingTabStrip;
import com.ixtedex.rumani.news.Model.SiteItem;

import java.util.ArrayList;
import java.util.List;

/** Pages the user's site items (one DetailSitePageFragment each) with a tab strip and a drawer listing them. */
public class MainActivity extends BaseMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_hottopic_page);
        setSupportActionBar(findViewById(R.id.toolbar));

        List<SiteItem> siteItems = databaseHelper.getAllSiteItem();
        List<String> names = new ArrayList<>();
        for (SiteItem siteItem : siteItems) names.add(siteItem.getSiteItemName());
        // ViewPager clamps this to the valid page range when it is applied below.
        int position = getIntent().getIntExtra("POSITION", 0);

        SafeViewPager pager = findViewById(R.id.pager);
        // The state adapter keeps only nearby page fragments alive and saves the state of the
        // others, and with this behaviour only the visible page's fragment is resumed.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return siteItems.size();
            }

            @Override
            public Fragment getItem(int i) {
                return DetailSitePageFragment.newInstance(siteItems.get(i).getID(), i);
            }

            @Override
            public CharSequence getPageTitle(int i) {
                return names.get(i);
            }
        });
        // Set without animation and before the strip is bound, because setViewPager reads
        // getCurrentItem to place its underline.
        pager.setCurrentItem(position, false);

        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        // The strip builds its tabs from the adapter's titles, so the adapter must already be set.
        tabs.setViewPager(pager);
        int color = getResources().getColor(R.color.grid_header);
        tabs.setIndicatorColor(color);
        tabs.setDividerColor(color);
        tabs.setIndicatorHeight((int) getResources().getDimension(R.dimen.tabstrip_indicator_height));

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ListView drawerList = findViewById(R.id.list_slidermenu);
        drawerList.setAdapter(new ArrayAdapter<>(this, R.layout.drawer_list_item, R.id.title, names));
        // Marks the start page in the drawer before any page event arrives.
        drawerList.setItemChecked(position, true);
        drawerList.setOnItemClickListener((parent, view, i, id) -> {
            // Moving the pager here triggers the forwarded page-selected event, which updates the
            // checked row.
            pager.setCurrentItem(i);
            drawerLayout.closeDrawer(GravityCompat.START);
        });
        // The strip registers its own listener on the pager and forwards every event here, so
        // swipes, tab taps and drawer taps all reach this callback.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                drawerList.setItemChecked(i, true);
            }
        });
        // The menu icon toggles the start-side drawer.
        findViewById(R.id.ic_menu).setOnClickListener(v -> {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
            else drawerLayout.openDrawer(GravityCompat.START);
        });
    }
}
