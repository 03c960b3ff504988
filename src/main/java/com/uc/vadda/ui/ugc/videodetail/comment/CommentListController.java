/*
 * Builds the comment RecyclerView, puts it into the activity's KeyboardLayout, and routes keyboard
 * and scroll events back to the host. Each scroll re-estimates how far the list has scrolled and
 * moves the host's input layout to match, within bounds set by the input height first seen.
 * Keyboard changes go to the host and then to its input panel, and reaching the bottom asks the
 * host for more comments. Three pieces of state are shared between methods: collapsedHeight is
 * captured once, inputAreaHeight is written by shiftInputPanel and read by
 * adjustForKeyboardOffset, and a flag keeps the editor-show report to one per controller.
 */
package com.uc.vadda.ui.ugc.videodetail.comment;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.comment.CommentStats;
import com.uc.vadda.ui.ugc.comment.ResultCallback;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentActionHandler;
import com.uc.vadda.ui.ugc.comment.treecomment.TreeCommentAdapter;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Comment;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailRecyclerView;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.widgets.KeyboardLayout;
import com.uc.vadda.widgets.recyclerview.SafeLinearLayoutManager;

/**
 * Positions passed in from the presenter are comment positions; they are shifted by the adapter's
 * header count before reaching the RecyclerView.
 */
public class CommentListController implements CommentListView<Comment> {
    private VideoDetailRecyclerView recyclerView;
    private TreeCommentAdapter adapter;

    /**
     * Set on the first report, so reportEditorShow fires at most once per controller.
     */
    private boolean statsReported;
    /**
     * Input layout height plus the keyboard offset, written in shiftInputPanel; it stays 0 until
     * then, so adjustForKeyboardOffset measures against the full screen.
     */
    private int inputAreaHeight;
    /**
     * Taken from the input layout's height the first time updateTranslation finds it still 0;
     * later height changes don't update it.
     */
    private int collapsedHeight;
    private int viewsHeight;
    private int screenHeight;

    private CommentHost presenter;

    /**
     * The activity must already hold a KeyboardLayout with id main_view, because the cast and the
     * listener setup depend on it; the list is inserted at child index 0.
     */
    CommentListController(CommentHost presenter, final Activity activity,
                          CommentActionHandler commentActionHandler, View footerView) {
        this.presenter = presenter;
        this.recyclerView = new VideoDetailRecyclerView(activity) {

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // A touch start anywhere in the list hides the host's input first, then dispatch
                // goes on as usual, so the list still scrolls.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    CommentListController.this.presenter.hidePanel();
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        this.recyclerView.addScrollListener(new VideoDetailRecyclerView.DetailScrollListener() {
            @Override
            public void onFirstLayout() {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolledUp(RecyclerView recyclerView, int scrollY) {

            }

            @Override
            public void onScrolledDown(RecyclerView recyclerView, int scrollY) {

            }

            @Override
            public void onReachTop() {

            }

            @Override
            public void onReachBottom() {
                // The host decides whether a page is actually fetched.
                CommentListController.this.presenter.onLoadMore();
            }

            @Override
            public void onItemCountChanged() {

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The offset is rebuilt from the current layout rather than by summing dy, so the
                // input layout's position follows the list's estimated absolute scroll.
                int scrollOffset = CommentListController.this.computeScrollOffset();
                CommentListController.this.updateTranslation(scrollOffset);
            }
        });
        SafeLinearLayoutManager layoutMgr = new SafeLinearLayoutManager(activity);
        this.recyclerView.setLayoutManager(layoutMgr);
        RecyclerView.ItemAnimator animator = new android.support.v7.widget.DefaultItemAnimator();
        animator.setAddDuration(100);
        animator.setMoveDuration(100);
        animator.setRemoveDuration(100);
        this.recyclerView.setItemAnimator(animator);
        this.recyclerView.setHasFixedSize(true);
        // The color int -1 is opaque white.
        this.recyclerView.setBackgroundColor(-1);
        KeyboardLayout keyboardLayout = (KeyboardLayout) activity.findViewById(R.id.main_view);
        keyboardLayout.setKeyboardListener(new KeyboardLayout.KeyboardListener() {
            @Override
            public void onKeyboardChanged(boolean show, int height) {
                // The host reacts first by shifting or hiding the input, and then the input panel
                // receives the same event.
                CommentListController.this.presenter.onKeyboardChanged(show, height);
                ResultCallback inputPanel = CommentListController.this.presenter.getInputPanel();
                inputPanel.onKeyboardChanged(show, height);
            }
        });
        keyboardLayout.addView(this.recyclerView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.adapter = new TreeCommentAdapter(commentActionHandler);
        this.adapter.addFooterView(footerView);
        this.recyclerView.setAdapter(this.adapter);
        this.viewsHeight = activity.getResources().getDimensionPixelSize(R.dimen.video_detail_views_h);
        this.screenHeight = DeviceUtils.getScreenHeight(activity);
    }

    @Override
    public void scrollToItem(int position) {
        // Adds the header count plus one, so the target is the row after the comment. Example: 2
        // headers and position 5 scroll to adapter position 8.
        this.recyclerView.smoothScrollToPosition(position + this.adapter.getHeaderCount() + 1);
    }

    @Override
    public void smoothScrollBy(int dx, int dy) {
        this.recyclerView.smoothScrollBy(dx, dy);
    }

    @Override
    public void setUploaderUid(String videoUploaderUid) {
        this.adapter.setUploaderUid(videoUploaderUid);
    }

    @Override
    public void scrollToPostedComment(int position) {
        // If the first visible row is at or past the comment, the scroll goes to the row before
        // it; otherwise it goes to the row after it. Example: with 2 headers and position 3, a
        // first visible row of 6 targets 4, and a first visible row of 1 targets 6.
        if (this.recyclerView.getFirstVisibleItemPosition() >= this.adapter.getHeaderCount() + position) {
            this.recyclerView.smoothScrollToPosition((this.adapter.getHeaderCount() + position) - 1);
        } else {
            this.recyclerView.smoothScrollToPosition(this.adapter.getHeaderCount() + position + 1);
        }
    }

    @Override
    public void adjustForKeyboard(int position) {
        adjustForKeyboardOffset(position);
    }

    @Override
    public TreeCommentAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public View getCommentView() {
        return this.recyclerView;
    }

    @Override
    public void hidePanel() {
        // Drops any lift applied by adjustForKeyboardOffset, then re-places the input layout from
        // the current scroll offset.
        this.recyclerView.setTranslationY(0f);
        int computedOffset = computeScrollOffset();
        updateTranslation(computedOffset);
    }

    @Override
    public void shiftInputPanel(int offset) {
        View commentView = this.presenter.getInputLayout();
        // Kept for adjustForKeyboardOffset, which subtracts it from the screen height to find the
        // space above the input and keyboard.
        this.inputAreaHeight = commentView.getHeight() + offset;
        // Moves the input layout up by the offset beyond its collapsed position. Example: offset
        // 600 and collapsedHeight 120 give -719.
        commentView.setTranslationY((float) (((-offset) - this.collapsedHeight) + 1));
        reportStatsOnce();
    }

    /**
     * Estimated scroll distance; returns 0 when no child is attached. Below the header count,
     * exact header heights are summed. Past it, getHeadersHeight() is used, plus rows assumed to
     * match the top child's height.
     */
    private int computeScrollOffset() {
        int scrollY = 0;
        LinearLayoutManager layoutMgr = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        View topChild = this.recyclerView.getChildAt(0);
        if (topChild == null) {
            return 0;
        }
        // A -1 (no position) is below any header count, so the loop adds nothing and only the top
        // child's offset is returned.
        int firstVisibleItem = layoutMgr.findFirstVisibleItemPosition();
        int headerCount = this.adapter.getHeaderCount();
        int topItemHeight = topChild.getHeight();
        int topItemOffsetY = layoutMgr.getDecoratedTop(topChild);
        if (firstVisibleItem < headerCount) {
            for (int i = 0; i <= firstVisibleItem; i++) {
                scrollY += this.adapter.getHeaderHeight(i);
            }
        } else {
            // Example: headersHeight 500, 2 headers, first visible 4 and row height 200 give 500 +
            // 3*200 = 1100; a top child at -50 then returns 1150.
            scrollY = this.adapter.getHeadersHeight() + ((firstVisibleItem - headerCount) + 1) * topItemHeight;
        }
        return scrollY - topItemOffsetY;
    }

    /**
     * Each pixel the list scrolls moves the input layout up one pixel until it reaches the clamp.
     * With no player set, the presenter reports the screen height, which leaves viewsHeight -
     * scrollY.
     */
    private void updateTranslation(int scrollY) {
        int translationY;
        View commentView = this.presenter.getInputLayout();
        int playerHeight = this.presenter.getPlayerHeight();
        int commentHeight = commentView.getHeight();

        // Once captured, the upper bound is commentHeight - collapsedHeight, which is 0 while the
        // height is unchanged.
        if (this.collapsedHeight == 0) {
            this.collapsedHeight = commentHeight;
        }
        // Clamped to [-collapsedHeight, commentHeight - collapsedHeight]. Example: player 800,
        // viewsHeight 100, screen 1920 and scrollY 0 give -1020. With a collapsed height of 120,
        // that clamps to -120.
        translationY = (playerHeight + this.viewsHeight) - this.screenHeight - scrollY;
        if (translationY > commentHeight - this.collapsedHeight) {
            translationY = commentHeight - this.collapsedHeight;
        }
        if (translationY < (-this.collapsedHeight)) {
            translationY = -this.collapsedHeight;
        }
        commentView.setTranslationY((float) translationY);
        // The stats fire only when the clamped value equals -commentHeight. The lower bound
        // reaches that only when the current height equals collapsedHeight.
        if (translationY == -commentHeight) {
            reportStatsOnce();
        }
    }

    /**
     * Locates the comment's row among the attached children; if that child is null, for example
     * off screen, the list is not moved.
     */
    private void adjustForKeyboardOffset(int position) {
        int top;
        // Example: 2 headers, position 5 and first visible row 4 give child index 3.
        int index = (this.adapter.getHeaderCount() + position) - this.recyclerView.getFirstVisibleItemPosition();
        View topChild = this.recyclerView.getChildAt(index);
        if (topChild != null) {
            int[] location = new int[2];
            topChild.getLocationOnScreen(location);
            // Negative when the row's bottom falls below the space left above input and keyboard;
            // the list is lifted by that amount. Example: screen 1920, inputAreaHeight 800 and row
            // bottom 1300 give -180. Only hidePanel resets it to 0.
            top = (this.screenHeight - this.inputAreaHeight) - (location[1] + topChild.getMeasuredHeight());
            // The list is only ever lifted here; a non-negative value keeps whatever translation
            // is already set.
            if (top < 0) {
                this.recyclerView.setTranslationY((float) top);
            }
        }
    }

    private void reportStatsOnce() {
        if (!this.statsReported) {
            this.statsReported = true;
            CommentStats.reportEditorShow();
        }
    }
}
