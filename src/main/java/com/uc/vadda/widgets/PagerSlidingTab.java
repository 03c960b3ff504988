/*
 * Builds one TextView tab per adapter page inside a horizontal LinearLayout and keeps the
 * selection in step with a ViewPager. setViewPager registers a page listener that calls select and
 * passes every event on to the optional pageListener, then builds the tabs. select recolours the
 * tabs, scrolls the chosen one to the centre and requests a redraw. onDraw paints the dividers and
 * the selection marker from the tab bounds. notifyDataSetChanged reads the pager, so setViewPager
 * must run first.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs bound to a ViewPager. The pager's adapter implements PagerTabProvider and gives each
 * tab's title, icon and style. The selected tab is marked by a line under it (TEXT) or a dot
 * (POINT_TEXT); tapping a tab selects its page and tells the OnTabClickListener.
 */
public class PagerSlidingTab extends HorizontalScrollView {

    public enum TabStyle {
        TEXT, POINT_TEXT
    }

    public interface PagerTabProvider {
        TabStyle getTabStyle();

        String getPageTitle(int position);

        int getPageIconResId(int position);
    }

    public interface OnTabClickListener {
        void onTabClick(View v, int position);
    }

    /**
     * ARGB colour shared by the selected tab's text and the marker drawn under it; other tabs use
     * COLOR_NORMAL.
     */
    private static final int COLOR_SELECTED = 0xFFFF4A5A;
    private static final int COLOR_NORMAL = 0xFF999999;

    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private TabStyle style = TabStyle.TEXT;
    private ViewPager.OnPageChangeListener pageListener;
    private OnTabClickListener tabClickListener;
    /**
     * Index of the highlighted tab, read by onDraw. If it points past the last tab, no marker is
     * drawn.
     */
    private int selected;
    private int tabPadding;
    private int dividerColor;
    private int dividerWidth;
    private int dividerPadding;

    public PagerSlidingTab(Context context) {
        this(context, null);
    }

    public PagerSlidingTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // fillViewport lets the tabs container stretch to the full width when the tabs together
        // are narrower than the view.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // HorizontalScrollView skips onDraw by default; this line makes the divider and marker
        // drawing run.
        setWillNotDraw(false);
        // Set before any tab is built, because each tab takes it as its left and right padding.
        tabPadding = dp(12);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager, int current) {
        this.pager = pager;
        // Adapters that do not implement PagerTabProvider keep the TEXT style.
        if (pager.getAdapter() instanceof PagerTabProvider) {
            style = ((PagerTabProvider) pager.getAdapter()).getTabStyle();
        }
        // Each call registers one more listener on the pager; none is removed here.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (pageListener != null) {
                    pageListener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
                if (pageListener != null) {
                    pageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageListener != null) {
                    pageListener.onPageScrollStateChanged(state);
                }
            }
        });
        notifyDataSetChanged();
        // Jumps without animation only when the pager is on a different page. The select(current)
        // call below marks the tab even if the pager fires no selection event.
        if (current != pager.getCurrentItem()) {
            pager.setCurrentItem(current, false);
        }
        select(current);
    }

    public void notifyDataSetChanged() {
        // All tabs are rebuilt from scratch, so titles, icons and click listeners follow the
        // adapter's current count.
        tabsContainer.removeAllViews();
        int count = pager.getAdapter().getCount();
        PagerTabProvider provider = pager.getAdapter() instanceof PagerTabProvider
                ? (PagerTabProvider) pager.getAdapter() : null;
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            // Titles from the provider take precedence over the adapter's own getPageTitle.
            CharSequence title = provider != null ? provider.getPageTitle(i) : pager.getAdapter().getPageTitle(i);
            tab.setText(title);
            // Non-provider adapters get -1, meaning no icon. Only a positive resource id is drawn,
            // at the tab's left.
            int icon = provider != null ? provider.getPageIconResId(i) : -1;
            if (icon > 0) {
                tab.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before the page changes, so it still sees the old current
                    // item on the pager.
                    if (tabClickListener != null) {
                        tabClickListener.onTabClick(v, position);
                    }
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Newly built tabs start unselected, so the pager's current page is selected again here.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            ((TextView) tab).setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
        }
        scrollToTab(position, true);
        invalidate();
    }

    public void scrollToTab(int position, boolean smooth) {
        // Null for a position outside the container, for example before tabs are built; then
        // nothing scrolls.
        View tab = tabsContainer.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Scroll offset that centres the tab. Example: tab left 400, tab width 100, view width 300
        // gives 400 - (300 - 100) / 2 = 300.
        int x = tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
        if (smooth) {
            smoothScrollTo(x, 0);
        } else {
            scrollTo(x, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(selected);
        if (tab == null) {
            return;
        }
        int height = getHeight();
        if (dividerWidth > 0) {
            paint.setColor(dividerColor);
            // Each divider sits at the right edge of every tab except the last, inset by
            // dividerPadding at top and bottom.
            for (int i = 0; i < tabsContainer.getChildCount() - 1; i++) {
                View child = tabsContainer.getChildAt(i);
                canvas.drawRect(child.getRight(), dividerPadding, child.getRight() + dividerWidth,
                        height - dividerPadding, paint);
            }
        }
        paint.setColor(COLOR_SELECTED);
        if (style == TabStyle.POINT_TEXT) {
            // POINT_TEXT draws a dot of 2 dp radius centred under the tab, 6 dp above the bottom
            // edge.
            canvas.drawCircle((tab.getLeft() + tab.getRight()) / 2f, height - dp(6), dp(2), paint);
        } else {
            // TEXT draws a 2 dp bar along the bottom, inset by tabPadding on both sides so it
            // spans only the text area.
            canvas.drawRect(tab.getLeft() + tabPadding, height - dp(2), tab.getRight() - tabPadding, height, paint);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.tabClickListener = listener;
    }

    public void setDividerColor(int color) {
        this.dividerColor = color;
        invalidate();
    }

    public void setDividerWidth(int width) {
        this.dividerWidth = width;
        invalidate();
    }

    public void setDividerPadding(int padding) {
        this.dividerPadding = padding;
        invalidate();
    }

    public void setTabPaddingLeftRight(int padding) {
        this.tabPadding = padding;
        // Existing tabs are updated here. The stored value is used for tabs built later and for
        // the underline inset in onDraw.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setPadding(padding, 0, padding, 0);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncation.
        // Example: 2 dp at density 2.625 gives 5.25 + 0.5 = 5.75, which becomes 5.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
