/*
 * Shows each stored newspaper as a row with its icon and name. A tap looks up the first site item
 * belonging to that newspaper in the full site-item list and opens MainActivity at that index.
 * MainActivity pages through the same getAllSiteItem list, so the index only lines up while both
 * calls return items in the same order.
 */
package com.ixtedex.rumani.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixtedex.rumani.news.Model.Site;
import com.ixtedex.rumani.news.Model.SiteItem;
import com.ixtedex.rumani.news.util.Utils;

import java.util.List;

/** The user's newspapers as a compact list; a tap opens MainActivity on that newspaper's first page. */
public class CompactSiteActivity extends BaseMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compact_site);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Loaded once in onCreate; the rows and the click lookup both use this list, so changes
        // made elsewhere show only after the activity is recreated.
        List<Site> sites = databaseHelper.getAllSite();
        ListView listView = findViewById(R.id.listCompactSite);
        listView.setAdapter(new ArrayAdapter<Site>(this, R.layout.compact_site_row, sites) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused and rebound, since there is only one row layout.
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.compact_site_row, parent, false);
                Site site = getItem(position);
                // The same icon serves when the site's icon path cannot be loaded.
                Glide.with(CompactSiteActivity.this).load(site.GetSiteIconPath()).error(R.drawable.ic_news)
                        .into((ImageView) row.findViewById(R.id.imgSiteIcon));
                ((TextView) row.findViewById(R.id.txtSiteName)).setText(site.GetSiteName());
                return row;
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> openSite(sites.get(position)));
    }

    private void openSite(Site site) {
        List<SiteItem> siteItems = databaseHelper.getAllSiteItem();
        // If no item belongs to the site, the index stays 0 and MainActivity opens on its first
        // page. For example, items with site IDs [3, 3, 5, 7] and a tap on site 5 give index 2.
        int index = 0;
        for (int i = 0; i < siteItems.size(); i++) {
            if (siteItems.get(i).getSiteID() == site.getID()) {
                index = i;
                break;
            }
        }
        Utils.CustomStartActivity(this, new Intent(this, MainActivity.class).putExtra("POSITION", index));
    }
}
