/*
 * Draws a horizontally scrolling strip of text tabs tied to a ViewPager, with a red indicator bar
 * under the current tab and thin dividers between tabs. setViewPager must be called before
 * populate, which builds one equal-width tab per pager page from the screen width and selects the
 * first page. Page-change callbacks from the pager update selectedIndex and positionOffset. onDraw
 * uses these to slide the indicator between tabs, and scrollToTab uses them to keep it visible.
 * Tab taps notify the optional OnTabClickListener and then switch pages.
 */
package com.uc.vadda.ui.ugc.propaganda.entrance.ranktab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;

public class SlideTabView extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private LinearLayout tabContainer;
    private LayoutInflater inflater;
    /**
     * Last horizontal scroll applied by scrollToTab; it only moves when the indicator leaves the
     * padded visible area.
     */
    private int scrollOffset = 0;
    private int selectedIndex = 0;
    /**
     * Fraction of the swipe from selectedIndex toward the next page, as reported by
     * onPageScrolled.
     */
    private float positionOffset = 0;
    private int tabCount;

    private int leftPadding;
    private int rightPadding;

    private Paint indicatorPaint;
    private int indicatorWidth;
    private int indicatorHeight;
    private Rect indicatorRect;
    private Paint dividerPaint;
    private int dividerWidth;
    private int dividerHeight;
    private Rect dividerRect = new Rect();
    /**
     * Width of each tab in pixels, set by populate; it stays 0 until populate runs with at least
     * one page, and until then tabs keep their layout width.
     */
    private int tabWidth;
    private OnTabClickListener tabClickListener;

    /**
     * -1 means tabs keep the text size from their layout; a pixel size set through setTextSize
     * applies to tabs built by later populate calls.
     */
    int textSize = -1;

    public SlideTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SlideTabView(Context context) {
        this(context, null);
    }

    public SlideTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        inflater = LayoutInflater.from(getContext());
        setFillViewport(true);
        // Without this, a HorizontalScrollView skips onDraw, and the indicator and dividers would
        // never be drawn.
        setWillNotDraw(false);
        tabContainer = new LinearLayout(getContext());
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        tabContainer.setLayoutParams(layoutParams);
        addView(tabContainer);

        // These are the margins scrollToTab keeps between the indicator and the strip's visible
        // edges.
        leftPadding = DensityUtil.dp2px(getContext(), 20);
        rightPadding = DensityUtil.dp2px(getContext(), 8);

        indicatorPaint = new Paint();
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setColor(0xFFFF6060);
        indicatorHeight = DensityUtil.dp2px(getContext(), 2);
        indicatorWidth = DensityUtil.dp2px(getContext(), 24);
        indicatorRect = new Rect();

        dividerWidth = DensityUtil.dp2px(getContext(), 1);
        dividerHeight = DensityUtil.dp2px(getContext(), 24);
        dividerPaint = new Paint();
        dividerPaint.setStyle(Paint.Style.FILL);
        dividerPaint.setColor(0xFFF3F2F2);
    }

    public void setOnTabClickListener(OnTabClickListener listener){
        this.tabClickListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Precondition: the pager must already have an adapter, else IllegalStateException;
        // populate reads page count and titles from it.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance");
        }

        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
    }

    public void populate() {
        // Each call rebuilds all tabs, so it can follow a change in the pager's pages.
        tabContainer.removeAllViews();

        tabCount = viewPager.getAdapter().getCount();
        if (tabCount > 0) {
            // The screen width, less one divider between each pair of tabs, is shared equally.
            // Example: width 1080, divider 3 px and 3 tabs give (1080 - 6) / 3 = 358.
            tabWidth = (DensityUtil.getScreenWidth(getContext()) - dividerWidth * (tabCount - 1)) / tabCount;
        }

        for (int i = 0; i < tabCount; i++) {
            final int index = i;
            // getPageTitle must return non-null for each page, because toString is called on it.
            addTab(index, viewPager.getAdapter().getPageTitle(index).toString());
        }
        // Both the pager and the tab highlight are reset to the first page.
        viewPager.setCurrentItem(0);
        setCurrentItem(0);
    }

    public void setTextSize(int pxSize){
        textSize = pxSize;
    }

    private void addTab(final int position, String title) {
        TextView tab = (TextView) inflater.inflate(R.layout.tab_text_lay, (ViewGroup)this, false);
        if (textSize != -1) {
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        tab.setText(title);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabClickListener != null) {
                    // The listener learns whether the tapped tab was already the current one; the
                    // page changes only when a different tab is tapped.
                    tabClickListener.onTabClick(v, position == selectedIndex, position);
                }
                if (selectedIndex != position) {
                    selectedIndex = position;
                    viewPager.setCurrentItem(position);
                }
            }
        });
        tabContainer.addView(tab, position);

        // Each tab gets half a divider width on each side that touches a divider and none on the
        // outer edges. This relies on tabCount being set, which populate does before adding tabs.
        // Example: a 3 px divider gives 1 px by integer division.
        if (position == 0) {
            tab.setPadding(0, 0, dividerWidth /2, 0);
        } else if (position == tabCount - 1) {
            tab.setPadding(dividerWidth /2, 0, 0, 0);
        } else {
            tab.setPadding(dividerWidth /2, 0, dividerWidth /2, 0);
        }

        if (tabWidth > 0) {
            ViewGroup.LayoutParams params = tab.getLayoutParams();
            params.width = tabWidth;
            tab.setLayoutParams(params);
        }
    }

    private int getScrollRange() {
        // The farthest scrollX: tab row width minus this view's width plus its horizontal padding,
        // never below 0.
        return getChildCount() > 0 ? Math.max(0, getChildAt(0).getWidth() - getWidth() + getPaddingLeft() + getPaddingRight()) : 0;
    }

    private void computeIndicatorRect(Rect rect) {
        TextView currentTab = (TextView) tabContainer.getChildAt(selectedIndex);

        // The indicator starts centred in the tab: tab left plus its padding plus half the spare
        // tab width. Example: left 358, padding 1, tabWidth 358 and indicator 72 give 358 + 1 +
        // 143 = 502.
        float left = currentTab.getLeft() + currentTab.getPaddingLeft() + (tabWidth - indicatorWidth)/2;

        // offset to next tab when swiping
        if (positionOffset > 0 && selectedIndex < tabCount - 1) {
            TextView nextTab = (TextView) tabContainer.getChildAt(selectedIndex + 1);
            int nextTabLeft = nextTab.getLeft() + nextTab.getPaddingLeft() + (tabWidth - indicatorWidth)/2;
            // Linear interpolation toward the next tab's indicator position. Example: current 100,
            // next 460 and offset 0.25 give 100 + 360 × 0.25 = 190.
            left = (nextTabLeft - left) * positionOffset + left;
        }
        // offset to previous tab when swiping back
        else if (positionOffset < 0 && selectedIndex > 0) {
            TextView prevTab = (TextView) tabContainer.getChildAt(selectedIndex - 1);
            int prevTabLeft = prevTab.getLeft() + prevTab.getPaddingLeft() + (tabWidth - indicatorWidth)/2;
            left = left - (prevTabLeft - left) * positionOffset;
        }
        float right = left + indicatorWidth;
        int tabTop = currentTab.getTop() + getPaddingTop() + currentTab.getTop();
        int tabBottom = tabTop + currentTab.getHeight();
        // The bar sits on the tab's bottom edge and is indicatorHeight tall.
        rect.set((int) left + getPaddingLeft(), tabBottom - indicatorHeight, (int) right, tabBottom);
    }

    private void scrollToTab(int position, int offset) {
        if (tabCount == 0) {
            return;
        }
        computeIndicatorRect(indicatorRect);
        int targetScrollX = scrollOffset;

        // If the indicator starts left of the padded visible area, scroll so it lands leftPadding
        // from the left edge. If it ends past the right padded edge, scroll so it lands
        // rightPadding from the right edge. Otherwise the target stays.
        if (indicatorRect.left < getScrollX() + leftPadding) {
            targetScrollX = indicatorRect.left - leftPadding;
        } else if (indicatorRect.right > getScrollX() + getWidth() - rightPadding) {
            targetScrollX = indicatorRect.right - getWidth() + rightPadding;
        }

        // scrollTo is called only when the target changes, which skips redundant scrolls during a
        // swipe.
        if (targetScrollX != scrollOffset) {
            scrollOffset = targetScrollX;
            scrollTo(scrollOffset, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without tabs there is no child for computeIndicatorRect to read.
        if (tabCount == 0) {
            return;
        }

        computeIndicatorRect(indicatorRect);
        canvas.drawRect(indicatorRect, indicatorPaint);

        drawDividers(canvas);
    }

    private void drawDividers(Canvas canvas) {
        for (int i = 0; i < tabCount - 1; i++) {
            // Dividers sit on the tab boundaries, centred vertically. Example: tabWidth 358,
            // divider 3 px, height 120 and divider height 72 put the first divider from x 357 to
            // 359 and y 24 to 96.
            dividerRect.set(tabWidth * (i + 1) - dividerWidth / 2, (getMeasuredHeight() - dividerHeight)/2, tabWidth * (i+1) + dividerWidth / 2, (getMeasuredHeight() + dividerHeight)/2);
            canvas.drawRect(dividerRect, dividerPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Guards getChildAt before populate has built any tabs.
        if (tabCount > 0) {
            this.selectedIndex = position;
            this.positionOffset = positionOffset;
            int offset = (int) (tabContainer.getChildAt(position).getWidth() * positionOffset);
            scrollToTab(position, offset);
            // Redraws so the indicator follows the swipe.
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (viewPager != null && viewPager.getAdapter() != null) {
            setCurrentItem(position);
        }
    }

    private void setCurrentItem(int position) {
        // Only bolds and selects the tab; it neither moves the pager nor scrolls the strip.
        selectedIndex = position;

        for (int i = 0; i < tabCount; i++) {
            TextView tab = (TextView) tabContainer.getChildAt(i);
            tab.getPaint().setFakeBoldText(i == selectedIndex);
            tab.setSelected( i == selectedIndex);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // When a swipe settles on the last page, the strip scrolls fully to its end rather
            // than just bringing the indicator into view.
            if (viewPager.getCurrentItem() == tabCount - 1) {
                scrollTo(getScrollRange(), 0);
            } else {
                scrollToTab(viewPager.getCurrentItem(), 0);
            }
        }
    }

    public interface OnTabClickListener {
        void onTabClick(View v, boolean selected, int position);
    }
}
