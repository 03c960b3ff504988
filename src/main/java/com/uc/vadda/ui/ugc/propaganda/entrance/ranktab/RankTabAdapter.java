/*
 * Turns ranking items into rows for one tab. getDataItemViewType picks type 2 for an item that
 * carries a non-empty videos list and 1 otherwise. onCreateItemView has PropagandaViewUtils build
 * a holder for those two types. onBindItemView then hands the item, and the sub-item listener, to
 * the row view when that view supports them.
 */
package com.uc.vadda.ui.ugc.propaganda.entrance.ranktab;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.uc.vadda.ui.ugc.propaganda.base.DataCallback;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaViewUtils;
import com.uc.vadda.ui.ugc.propaganda.base.SubItemClickListener;
import com.uc.vadda.ui.ugc.propaganda.base.WallPaintFrameLayout;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

import java.util.List;

public class RankTabAdapter extends BaseRecyclerAdapter<PropagandaItem> {

    private SubItemClickListener subItemListener;
    /**
     * The listener is not called here; it is given to each WallPaintFrameLayout row during
     * binding.
     */
    public RankTabAdapter(SubItemClickListener listener){
        subItemListener = listener;
    }
    @Override
    public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
            case 2:
                holder = PropagandaViewUtils.createHolder(parent, viewType);
                break;
            // Type 0, returned for a null item or a position outside the list, gets no holder;
            // onBindItemView then skips the null holder.
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
        if (holder != null) {
            View v = holder.itemView;
            // The tag holds the index position that was used to read dataList.
            v.setTag(position);
            PropagandaItem item = dataList.get(position);
            // A row view gets its data only if it implements DataCallback, and the sub-item
            // listener only if it is a WallPaintFrameLayout; a view may be both.
            if (v instanceof DataCallback) {
                ((DataCallback) v).onItemsLoaded(item);
            }
            if (v instanceof WallPaintFrameLayout) {
                ((WallPaintFrameLayout) v).setSubItemClickListener(subItemListener);
            }
        }
    }

    @Override
    protected int getDataItemViewType(int position) {
        List<PropagandaItem> tmpData = getItems();
        if (tmpData == null || position < 0 || position >= tmpData.size()) {
            return 0;
        }
        PropagandaItem item = tmpData.get(position);
        // Example: an item with three videos gives 2, and one whose videos is null or empty gives
        // 1.
        if (item == null) {
            return 0;
        } else {
            // 2: item with sub items, 1: single item
            if (item.videos != null && item.videos.size() > 0) {
                return 2;
            } else {
                return 1;
            }
        }
    }
}
