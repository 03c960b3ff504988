/*
 * Recycler adapter for a flat Country list that holds three kinds of rows: a positioning row,
 * index headers and country entries. Each item's itemType serves as its view type.
 * onCreateItemView builds the matching custom item view and holder. onBindItemView binds only when
 * the item type and holder class agree, and it hands the click listener to country rows alone.
 */
package com.uc.vadda.ui.me.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.uc.vadda.entity.Country;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;

public class CountryAdapter extends BaseRecyclerAdapter<Country> {
    private CountryClickListener listener;

    public CountryAdapter(CountryClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getDataItemViewType(int position) {
        // dataList is inherited from BaseRecyclerAdapter, and the item type is returned unchanged
        // as the view type.
        return dataList.get(position).itemType;
    }

    // -1: positioning item, -2: index header, -3: country entry
    @Override
    public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
        // Any view type other than positioning or index falls through to a country row.
        return viewType == Country.ITEM_TYPE_POSITIONING
                ? new PositioningViewHolder(new PositioningItem(parent.getContext()))
                : (viewType == Country.ITEM_TYPE_INDEX
                ? new IndexViewHolder(new IndexItem(parent.getContext()))
                : new CountryViewHolder(new CountryItem(parent.getContext())));
    }

    @Override
    public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
        Country country = dataList.get(position);
        if (country != null) {
            int itemType = country.itemType;

            // A null item, or a mismatch between item type and holder, binds nothing and leaves
            // the recycled view as it was.
            if (itemType == Country.ITEM_TYPE_POSITIONING && holder instanceof PositioningViewHolder) {
                ((PositioningViewHolder) holder).positioningItem.bind(country);
            } else if (itemType == Country.ITEM_TYPE_INDEX && holder instanceof IndexViewHolder) {
                ((IndexViewHolder) holder).indexItem.bind(country);
            } else if (itemType == Country.ITEM_TYPE_COUNTRY && holder instanceof CountryViewHolder) {
                ((CountryViewHolder) holder).countryItem.bind(country, listener);
            }
        }
    }

    /**
     * Each holder casts its item view back to the custom item class built in onCreateItemView, so
     * the cast holds only for views created there.
     */
    private class PositioningViewHolder extends RecyclerView.ViewHolder {
        public PositioningItem positioningItem;

        public PositioningViewHolder(View itemView) {
            super(itemView);
            positioningItem = (PositioningItem) itemView;
        }
    }

    private class IndexViewHolder extends RecyclerView.ViewHolder {
        public IndexItem indexItem;

        public IndexViewHolder(View itemView) {
            super(itemView);
            indexItem = (IndexItem) itemView;
        }
    }

    private class CountryViewHolder extends RecyclerView.ViewHolder {
        public CountryItem countryItem;

        public CountryViewHolder(View itemView) {
            super(itemView);
            countryItem = (CountryItem) itemView;
        }
    }

    /**
     * Receives a Country; the adapter only passes it to country rows through their bind method.
     */
    protected interface CountryClickListener {
        void onCountrySelected(Country country);
    }
}
