/*
 * Holds a list of data items between fixed header and footer views and maps each adapter position
 * into one of those three zones. Positions run through headers first, then data, then footers.
 * Header and footer view types are their keys in the two sparse arrays, so onCreateViewHolder can
 * turn a view type back into the stored view. Subclasses create and bind only data rows, using
 * data-relative positions. Every list mutation sends notifications shifted past the header count.
 */
package com.uc.vadda.widgets.recyclerview;

import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	protected OnItemClickListener<T> itemClickListener;
	/**
	 * Keys are view types, 100000 plus insertion index; footers below use 200000 plus index.
	 */
	protected SparseArrayCompat<View> headerViews = new SparseArrayCompat<View>();
	protected SparseArrayCompat<View> footerViews = new SparseArrayCompat<View>();
    protected List<T> dataList = new ArrayList<T>();

    @Override
    public int getItemViewType(int position) {
        // Example with 2 headers, 5 data items and 2 footers: position 1 gives
        // headerViews.keyAt(1), which is 100001; position 8 gives footerViews.keyAt(8 - 2 - 5 =
        // 1), which is 200001; position 4 asks the subclass for data index 2.
        return isHeaderPosition(position) ? headerViews.keyAt(position) :
                isFooterPosition(position) ? footerViews.keyAt(position - getHeaderCount() - getDataCount()) :
                        getDataItemViewType(position - getHeaderCount()); // shift header global position
    }

    protected int getDataItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// A header or footer view type maps straight back to its stored view, so every holder of
		// that type wraps the same View instance.
		if (headerViews.get(viewType) != null) {
			return ItemViewHolder.create(parent.getContext(), headerViews.get(viewType));
		} else if (footerViews.get(viewType) != null) {
			return ItemViewHolder.create(parent.getContext(), footerViews.get(viewType));
		}
		return onCreateItemView(parent, viewType);
    }

	@Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		if (isHeaderPosition(position) || isFooterPosition(position)) {
            // do nothing
			// just use the header & footer viewholders
		} else {
            // The data index is fixed at bind time, and the click listener below captures it. The
            // range-changed notifications after inserts and removals trigger the rebind that
            // refreshes it.
            final int dataPosition = position - getHeaderCount(); // shift header global position
            // The listener is attached only on binds made while one is set.
            if (itemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, dataList.get(dataPosition), dataPosition);
                    }
                });
            }
            onBindItemView(holder, dataPosition);
		}
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getDataCount() + getFooterCount();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
            // The existing lookup is kept so data rows keep their span sizes. Only a layout
            // manager already set when this adapter is attached gets the wrapped lookup.
            final GridLayoutManager.SpanSizeLookup originalLookup = gridManager.getSpanSizeLookup();
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = BaseRecyclerAdapter.this.getItemViewType(position);
                    // Header and footer types fill a whole row. Other rows use the original
                    // lookup, or one span if there was none.
                    return headerViews.get(viewType) != null ? gridManager.getSpanCount() :
                            footerViews.get(viewType) != null ? gridManager.getSpanCount() :
                                    originalLookup != null ? originalLookup.getSpanSize(position) : 1;
                }
            });
            gridManager.setSpanCount(gridManager.getSpanCount());
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int position = holder.getLayoutPosition();
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            // For staggered grids the same full-row effect is made per view, through its layout
            // params.
            if (layoutParams != null && layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
            }
        }
    }

    public abstract RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType);

    public abstract void onBindItemView(RecyclerView.ViewHolder holder, int position);

    public void addItem(T item) {
        insertItem(dataList.size(), item);
    }

    public void insertItem(int position, T item) {
        // A null item is ignored and sends no notification.
        if (item != null) {
            List<T> items = new ArrayList<T>(1);
            items.add(item);
            insertAll(position, items);
        }
    }

    @Deprecated
    public void appendItems(List<T> items) {
        if (items != null && !items.isEmpty()) {
            int startRange = dataList.size();
            dataList.addAll(items);
            // When the list was empty before, the whole set is refreshed. Otherwise only the new
            // block after the existing data is announced.
            if (startRange <= 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(getHeaderCount() + startRange, items.size()); // shift header global position
            }
        }
    }

    public void addAll(List<T> items) {
        insertAll(dataList.size(), items);
    }

    public void insertAll(int position, List<T> items) {
        // items must not be null, since List.addAll throws on null. The changed range from the
        // insertion point to the end of the data rebinds the shifted rows. Example: 1 header, 4
        // items, inserting 2 at data index 1 announces 2 insertions at adapter position 2, then
        // changes from position 2 for 6 - 1 = 5 rows.
        dataList.addAll(position, items);
        notifyItemRangeInserted(getHeaderCount() + position, items.size()); // shift header global position
        notifyItemRangeChanged(getHeaderCount() + position, dataList.size() - position);
    }

    @Deprecated
    public void removeItemAt(int position) {
        if (dataList != null && position >= 0 && position < dataList.size()) {
            dataList.remove(position);
            notifyItemRemoved(headerViews.size() + position); // shift header global position
            int dataCount = dataList.size(); // refresh after remove data object
            int headerCount = headerViews.size();
            // Rows after the removed one are rebound only if any remain.
            if (position >=0 && dataCount > 0 && dataCount > position) {
                notifyItemRangeChanged(headerCount + position, dataCount - position); // shift header global position
            }
        }
    }

    public void removeItem(int position) {
        // Out-of-range positions do nothing. Example: 1 header, 5 items, removing index 2 removes
        // adapter row 3, then changes rows from 3 for 5 - 2 = 3 items.
        if (position >= 0 && position <= dataList.size() -1) {
            dataList.remove(position);
            notifyItemRemoved(getHeaderCount() + position);
            notifyItemRangeChanged(getHeaderCount() + position, dataList.size() - position);
        }
    }

    public void removeItems(List<T> items) {
        // The batch is processed only if every item is present. Its start is the old index of the
        // first given item, and the notification reports items.size() rows from there as one
        // block.
        if (items != null && !items.isEmpty() && dataList.containsAll(items)) {
            int startRange = dataList.indexOf(items.get(0));
            // removeAll drops every element equal to any given item.
            dataList.removeAll(items);
            notifyItemRangeRemoved(getHeaderCount() + startRange, items.size());
            notifyItemRangeChanged(getHeaderCount() + startRange, dataList.size() - startRange);
        }
    }

    public void removeRange(int start, int count) {
        List<T> removedData = new ArrayList<T>(count);
        // get throws if start + count runs past the data. The range is collected as values and
        // then removed by value through removeItems.
        for (int i = 0; i < count; i++) {
            T item = dataList.get(start + i);
            removedData.add(item);
        }
        removeItems(removedData);
    }

    public void notifyRangeChanged(int start, int count) {
        notifyItemRangeChanged(getHeaderCount() + start, count); // shift header global position
    }

    public void replaceAll(List<T> items) {
        dataList.clear();
        if (items != null && !items.isEmpty()) {
            dataList.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void clearItems() {
        dataList.clear();
        notifyDataSetChanged();
    }
	
	public List<T> getItems() {
		// Returns the backing list itself, so changes made through it send no notification.
		return dataList;
	}

    public boolean isDataEmpty() {
        return dataList == null || dataList.isEmpty();
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener){
        this.itemClickListener = listener;
    }
	
	public void addHeaderView (View header) {
		// The new key depends on the current count. No notification is sent, so views already laid
		// out see the header only after a later refresh.
		headerViews.put(headerViews.size() + 100000, header); 
	}
	
	public void addFooterView (View footer) {
		footerViews.put(footerViews.size() + 200000, footer);
    }

    public int getHeaderCount(){
        return headerViews.size();
	}

    public int getDataCount(){
        return dataList.size();
	}
	
	public int getFooterCount() {
		return footerViews.size();
    }

    protected boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    protected boolean isFooterPosition(int position) {
        // Any position at or past the end of the data counts as a footer, including positions
        // beyond getItemCount.
        return position >= getHeaderCount() + getDataCount();
    }

    public interface OnItemClickListener<T> {
        public abstract void onItemClick(View view, T data, int position);
    }
}
