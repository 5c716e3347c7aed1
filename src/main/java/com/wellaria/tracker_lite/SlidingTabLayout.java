/*
 * Builds a row of TextView tabs, one per adapter page, inside a horizontal scroll view, and keeps
 * their highlight in step with a ViewPager. setViewPager builds the tabs and wires two paths into
 * selectTab: a tab click calls setCurrentItem, and the pager's page-change callback recolours the
 * tabs and scrolls the chosen one into view. setDistributeEvenly must come before setViewPager,
 * because the layout params are chosen only while the tabs are built.
 */
package com.wellaria.tracker_lite;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab per page title of the pager's adapter. Tapping a tab selects
 * its page, and the selected tab follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int SELECTED_TAB_BG = 0xFF1565C0;

    private final LinearLayout mTabStrip;
    private ViewPager mViewPager;
    private boolean mDistributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroll view's width, which weighted tabs need in
        // order to share that width.
        setFillViewport(true);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Gives every tab an equal share of the width; takes effect at the next setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager viewPager) {
        // Rebuilding starts from an empty strip, so calling this again does not duplicate tabs.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        // A null pager leaves the strip empty, and no listener is added.
        if (viewPager == null) return;

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        PagerAdapter adapter = viewPager.getAdapter();
        // 8 dp in pixels: at density 2 this is 16 px on the sides and 32 px above and below.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setPadding(padding, 2 * padding, padding, 2 * padding);
            final int position = i;
            // The click only moves the pager; the highlight changes through onPageSelected.
            tab.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            // Width 0 with weight 1 gives each tab an equal share: four tabs in a 1080 px strip
            // get 270 px each.
            mTabStrip.addView(tab, mDistributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // No page-change callback fires for the page already showing, so it is highlighted here.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView tab = (TextView) mTabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setBackgroundColor(i == position ? SELECTED_TAB_BG : Color.TRANSPARENT);
            tab.setTextColor(i == position ? Color.WHITE : 0xFFB0BEC5);
        }
        // getChildAt returns null for a position with no tab, for example when the adapter is
        // empty, and then no scroll is made.
        View selected = mTabStrip.getChildAt(position);
        if (selected != null) smoothScrollTo(selected.getLeft(), 0);
    }
}
