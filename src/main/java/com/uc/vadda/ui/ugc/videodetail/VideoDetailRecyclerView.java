/*
 * A RecyclerView for the detail page that registers itself as its own scroll callback and passes
 * each callback on to every registered DetailScrollListener, in the order they were added. It also
 * calls onFirstLayout once, after the first layout pass. It gives itself a fixed id so the
 * presenter can find it, keeps a typed reference to the TreeCommentAdapter for header access, and
 * estimates the vertical scroll offset from header heights and the first child's height.
 */
package com.uc.vadda.ui.ugc.videodetail;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.comment.treecomment.TreeCommentAdapter;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

public class VideoDetailRecyclerView extends RecyclerViewWithHeaderAndFooter
        implements RecyclerViewWithHeaderAndFooter.OnScrollCallback {

    public interface DetailScrollListener extends RecyclerViewWithHeaderAndFooter.OnScrollCallback {
        public void onFirstLayout();
    }

    private TreeCommentAdapter treeAdapter;
    private List<DetailScrollListener> scrollListeners = new ArrayList<DetailScrollListener>();
    private boolean hasLaidOut = false;

    public VideoDetailRecyclerView(Context context) {
        super(context);
        initView();
    }

    public VideoDetailRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoDetailRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // This fixed id replaces any id set in XML, and the presenter looks the view up by it.
        this.setId(R.id.video_detail_recyclerview_id);
        setOnScrollCallback(this);
    }

    /**
     * getAdapter returns only what was passed to this method, and it is null until this method is
     * called.
     */
    public void setAdapter(TreeCommentAdapter adapter) {
        super.setAdapter(adapter);
        this.treeAdapter = adapter;
    }

    @Override
    public TreeCommentAdapter getAdapter() {
        return treeAdapter;
    }

    public void addScrollListener(DetailScrollListener listener) {
        // Adding the same listener twice has no effect. Listeners are called in the order they
        // were added.
        if (!scrollListeners.contains(listener)) {
            scrollListeners.add(listener);
        }
    }

    public void removeScrollListener(DetailScrollListener listener) {
        if (scrollListeners.contains(listener)) {
            scrollListeners.remove(listener);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // onFirstLayout fires once per view instance. Listeners added after the first layout never
        // receive it.
        if (!hasLaidOut && scrollListeners != null) {
            for (int i = 0; i < scrollListeners.size(); i++) {
                scrollListeners.get(i).onFirstLayout();
            }
            hasLaidOut = true;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Each scroll callback from the base class is passed on to every listener, in list order.
        if (scrollListeners != null) {
            for (int i = 0; i < scrollListeners.size(); i++) {
                scrollListeners.get(i).onScrollStateChanged(recyclerView, newState);
            }
        }
    }

    @Override
    public void onReachTop() {
        if (scrollListeners != null) {
            for (int i = 0; i < scrollListeners.size(); i++) {
                scrollListeners.get(i).onReachTop();
            }
        }
    }

    @Override
    public void onReachBottom() {
        if (scrollListeners != null) {
            for (int i = 0; i < scrollListeners.size(); i++) {
                scrollListeners.get(i).onReachBottom();
            }
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (scrollListeners != null) {
            for (int i = 0; i < scrollListeners.size(); i++) {
                scrollListeners.get(i).onScrolled(recyclerView, dx, dy);
            }
        }
    }

    @Override
    public void onScrolledUp(RecyclerView recyclerView, int dy) {
        if (scrollListeners != null) {
            for (int i = 0; i < scrollListeners.size(); i++) {
                scrollListeners.get(i).onScrolledUp(recyclerView, dy);
            }
        }
    }

    @Override
    public void onScrolledDown(RecyclerView recyclerView, int dy) {
        if (scrollListeners != null) {
            for (int i = 0; i < scrollListeners.size(); i++) {
                scrollListeners.get(i).onScrolledDown(recyclerView, dy);
            }
        }
    }

    @Override
    public void onItemCountChanged() {
        if (scrollListeners != null) {
            for (int i = 0; i < scrollListeners.size(); i++) {
                scrollListeners.get(i).onItemCountChanged();
            }
        }
    }

    public int getScrollTop() {
        // This cast requires a LinearLayoutManager; any other layout manager throws here.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        View child = getChildAt(0);
        // Before any child is laid out, the scroll offset reads as 0.
        if (child == null) {
            return 0;
        }

        // A first position below the header count means the top of the list is still inside the
        // headers.
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int headerSize = treeAdapter.getHeaderCount();
        int itemHeight = child.getHeight();
        // The first child's decorated top, which includes item decorations, is subtracted from the
        // summed heights.
        int offset = layoutManager.getDecoratedTop(child);

        // headers are measured one by one, regular items are assumed to share the first child's height
        int result;
        // With headers of 300 and 100 px, firstPosition 1 and offset 20, the result is 300 + 100 -
        // 20 = 380.
        if (firstPosition < headerSize) {
            int scrollHeight = 0;
            for (int i = 0; i <= firstPosition; i++) {
                scrollHeight += treeAdapter.getHeaderHeight(i);
            }
            result = scrollHeight - offset;
        } else {
            // With headers totalling 400, firstPosition 4, item height 50 and offset 20, the result
            // is 400 + (4 - 2 + 1) * 50 - 20 = 530.
            int scrollHeight = treeAdapter.getHeadersHeight() + (firstPosition - headerSize + 1) * itemHeight;
            result = scrollHeight - offset;
        }
        return result;
    }
}
