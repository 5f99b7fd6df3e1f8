/*
 * Binds a list of FeedData to list rows. Ad rows show only the native ad headline, and article
 * rows show the title at the settings text size, the date, the description stripped of HTML and a
 * Glide-loaded image. Tapping an article opens the quick-read dialog or the browser, depending on
 * the setting at tap time. Since the list is held by reference, callers change it and then call
 * notifyDataSetChanged for the rows to follow.
 */
package com.ixtedex.rumani.news.Model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeAd;
import com.ixtedex.rumani.news.R;
import com.ixtedex.rumani.news.Settings;
import com.ixtedex.rumani.news.database.DatabaseHelper;

import java.util.ArrayList;

/** Article rows (viewType 0) and native ad rows (viewType 1) of a feed list; the list is shared with the caller. */
public class FeedAdapter extends BaseAdapter {

    private final Activity activity;
    private final int rowLayout;
    private final ArrayList<FeedData> rows;
    private final int imageSize;
    private final Settings settings;

    public FeedAdapter(Activity activity, int rowLayout, ArrayList<FeedData> rows, DatabaseHelper databaseHelper, int imageSize) {
        this.activity = activity;
        this.rowLayout = rowLayout;
        this.rows = rows;
        this.imageSize = imageSize;
        // One Settings instance serves all rows, but its values are read on each bind and each
        // tap, so setting changes apply to rows bound later.
        settings = new Settings(activity);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so IDs do not stay with an item when the list changes.
        return position;
    }

    /**
     * With two view types the ListView only hands back a recycled row of the same type, so the
     * convertView reused below has the layout this row needs.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedData row = rows.get(position);
        boolean isAd = row.getViewType() == 1;
        View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(isAd ? R.layout.feed_ad_row : rowLayout, parent, false);
        if (isAd) {
            NativeAd nativeAd = row.getNativeAd();
            ((TextView) view.findViewById(R.id.txtAdHeadline)).setText(nativeAd == null ? "" : nativeAd.getHeadline());
            return view;
        }
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtTitle.setText(row.getTitle());
        txtTitle.setTextSize(settings.getTextSize());
        ((TextView) view.findViewById(R.id.txtDate)).setText(row.getPubDateString());
        ((TextView) view.findViewById(R.id.txtDescription)).setText(plainText(row.getDescription()));
        // override requests an image of imageSize by imageSize pixels; the news icon shows while
        // loading and when the link is null or fails.
        Glide.with(activity).load(row.getLinkImage()).override(imageSize)
                .placeholder(R.drawable.ic_news).error(R.drawable.ic_news)
                .into((ImageView) view.findViewById(R.id.imgFeed));
        // The listener is replaced on every bind, so a recycled row always opens the item it
        // currently shows.
        view.setOnClickListener(v -> openArticle(row));
        return view;
    }

    /** Quick read shows the title and description with a button to the link; otherwise the link opens in the browser. */
    private void openArticle(FeedData row) {
        // Read at tap time, so toggling the setting affects rows already on screen.
        if (!settings.getIsQuickRead()) {
            openLink(row.getLink());
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(row.getTitle())
                .setMessage(plainText(row.getDescription()))
                .setPositiveButton(R.string.open_link, (dialog, which) -> openLink(row.getLink()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void openLink(String link) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception ignored) {
            // no browser or no link
        }
    }

    private static String plainText(String html) {
        // Legacy mode renders paragraphs with extra line breaks, which trim then drops:
        // "<p>Hi</p>" gives "Hi". A null description gives an empty string.
        return html == null ? "" : HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
