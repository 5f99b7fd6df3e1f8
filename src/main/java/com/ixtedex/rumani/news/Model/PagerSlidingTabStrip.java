/*
 * Horizontal strip of a ViewPager's page titles. setViewPager builds one white TextView per title
 * inside a LinearLayout and registers PageListener on the pager. The listener stores the current
 * page and scroll fraction, scrolls the strip to follow, and requests a redraw. onDraw then draws
 * the underline part-way between the current and next tab, plus vertical dividers. Every page
 * event is passed on to the delegate, and each style setter triggers a redraw.
 */
package com.ixtedex.rumani.news.Model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/** A scrolling strip of the pager's page titles; the current one is underlined, tabs are split by dividers. */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Sole child of the scroll view; each tab's left and right edges drive both the underline and
     * the scroll position.
     */
    private final LinearLayout tabsContainer;
    private final Paint rectPaint = new Paint();
    private final Paint dividerPaint = new Paint();
    /**
     * Pixels per dp, used to scale the 3dp default underline, 16dp tab padding, 12dp divider inset
     * and 52dp scroll margin.
     */
    private final float density;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    /**
     * Index of the page at the left edge of the current scroll, paired with currentPositionOffset,
     * a 0 to 1 fraction toward the next page.
     */
    private int currentPosition;
    private float currentPositionOffset;
    private int indicatorColor = 0xFF666666;
    private int dividerColor = 0x1A000000;
    private int indicatorHeight;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the tab row to at least the strip's width when the tabs are narrower.
        setFillViewport(true);
        // A scroll view skips onDraw by default, and the underline and dividers are drawn there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        density = getResources().getDisplayMetrics().density;
        indicatorHeight = (int) (3 * density);
        // At least one pixel wide, so dividers stay visible at low density.
        dividerPaint.setStrokeWidth(Math.max(1f, density));
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Builds one tab per page title and starts listening to the pager (starting on its current page). */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new PageListener());
        // Taken from the pager so a page selected before binding is the one underlined.
        currentPosition = pager.getCurrentItem();
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager with no adapter gets no tabs, and onDraw then returns early.
        int count = adapter == null ? 0 : adapter.getCount();
        int pad = (int) (16 * density);
        for (int i = 0; i < count; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextColor(Color.WHITE);
            tab.setPadding(pad, 0, pad, 0);
            // Each tab captures its own index, so a tap selects that page.
            tab.setOnClickListener(v -> pager.setCurrentItem(index));
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Posted so it runs after layout, when the tabs' getLeft values are known.
        post(() -> scrollToChild(currentPosition, 0));
    }

    /** Every page event the strip receives is handed on to this listener. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one delegate is kept; a later call replaces the earlier one.
        delegatePageListener = listener;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    private void scrollToChild(int position, int offset) {
        View tab = tabsContainer.getChildAt(position);
        if (tab == null) return;
        int x = tab.getLeft() + offset;
        // Leaves 52dp of the previous tab visible except for the first tab at rest. At density 2,
        // a tab whose left edge is 300 scrolls to 196, and scrollTo keeps the result within the
        // scrollable range.
        if (position > 0 || offset > 0) x -= (int) (52 * density);
        scrollTo(x, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) return;
        int height = getHeight();
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Slides both edges toward the next tab by the scroll fraction. For example, at 0.5 with a
        // current tab spanning 0 to 100 and a next tab spanning 100 to 260, the underline spans 50
        // to 180.
        if (currentPositionOffset > 0f && next != null) {
            left += currentPositionOffset * (next.getLeft() - left);
            right += currentPositionOffset * (next.getRight() - right);
        }
        rectPaint.setColor(indicatorColor);
        // A band indicatorHeight pixels tall along the bottom edge.
        canvas.drawRect(left, height - indicatorHeight, right, height, rectPaint);
        dividerPaint.setColor(dividerColor);
        int pad = (int) (12 * density);
        // A divider follows every tab but the last, inset 12dp from the top and bottom.
        for (int i = 0; i < tabsContainer.getChildCount() - 1; i++) {
            int x = tabsContainer.getChildAt(i).getRight();
            canvas.drawLine(x, pad, x, height - pad, dividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            // The pixel offset is the fraction times the tab's width, so the strip scrolls
            // smoothly during a swipe.
            if (tab != null) scrollToChild(position, (int) (positionOffset * tab.getWidth()));
            invalidate();
            if (delegatePageListener != null) delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Updates only once the pager has settled on this page; mid-scroll, onPageScrolled
            // keeps the position so the underline does not jump ahead.
            if (pager.getCurrentItem() == position && currentPositionOffset == 0f) {
                currentPosition = position;
                invalidate();
            }
            if (delegatePageListener != null) delegatePageListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling stops, the strip snaps to the settled page with no offset.
            if (state == ViewPager.SCROLL_STATE_IDLE) scrollToChild(pager.getCurrentItem(), 0);
            if (delegatePageListener != null) delegatePageListener.onPageScrollStateChanged(state);
        }
    }
}
