/*
 * Reuses the hot-topic detail screen for trends. The factory stores the trend name under the
 * "HOT_TOPIC_KEY" argument, and the one override switches the item source from hot topics to the
 * stored hot trends.
 */
package com.ixtedex.rumani.news;

import android.os.Bundle;

import com.ixtedex.rumani.news.Model.SiteItem;
import com.ixtedex.rumani.news.database.DatabaseHelper;

import java.util.List;

/** DetailHotTopicFragment over the hot trend items instead of the hot topics. */
public class DetailHotTrendFragment extends DetailHotTopicFragment {

    public static DetailHotTrendFragment newInstance(String name) {
        DetailHotTrendFragment fragment = new DetailHotTrendFragment();
        Bundle args = new Bundle();
        args.putString("HOT_TOPIC_KEY", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected List<SiteItem> getTopicItems(DatabaseHelper db) {
        return db.getAllSiteItemByHotTrend();
    }
}
