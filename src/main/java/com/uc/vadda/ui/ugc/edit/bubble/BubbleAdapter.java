/*
 * Lists bubble styles in a RecyclerView, showing each style's resource image with a selection
 * marker and reporting taps to a listener. setStyles copies the given list into the adapter's own
 * list. select and clearSelection change the selected flag stored on each style object and then
 * rebind every row. clickFirst replays a tap on the row bound at position 0.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.uc.vadda.R;

import java.util.ArrayList;
import java.util.List;

public class BubbleAdapter extends RecyclerView.Adapter<BubbleAdapter.BubbleViewHolder> {

    /**
     * Set only when row 0 is bound, so clickFirst does nothing before the first layout.
     */
    private BubbleViewHolder firstHolder;

    public interface BubbleSelectListener {
        void onBubbleSelected(DefaultBubbleStyle style);
    }

    private Context context;
    private List<DefaultBubbleStyle> styles;
    private BubbleSelectListener listener;



    public BubbleAdapter(Context context) {
        this.context = context;
        this.styles = new ArrayList<>();
    }

    @Override
    public BubbleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BubbleViewHolder(LayoutInflater.from(context).inflate(R.layout.ugc_item_bubble_bg, parent, false));
    }

    @Override
    public void onBindViewHolder(BubbleViewHolder holder, final int position) {
        // The click handler below looks the style up in the current list when tapped, using the
        // position given at bind time.
        holder.bind(styles.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBubbleSelected(styles.get(position));
                }
            }
        });
        if(position == 0) {
            firstHolder = holder;
        }
    }

    public void setStyles(List<DefaultBubbleStyle> styles){
        this.styles.clear();
        // Copies the elements, so later changes to the caller's list do not reach the adapter.
        this.styles.addAll(styles);
        notifyDataSetChanged();
    }

    public void setOnBubbleSelectListener(BubbleSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return styles.size();
    }

    public void clickFirst(){
        if(firstHolder != null){
            firstHolder.itemView.performClick();
        }
    }

    /**
     * Selection lives on the style objects, so the style passed here must be one of the adapter's
     * own instances to show as selected; the final notify rebinds rows with the new flag.
     */
    public void select(DefaultBubbleStyle style){
        clearSelection();
        style.setSelected(true);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        if (styles != null) {
            for (DefaultBubbleStyle style : styles) {
                style.setSelected(false);
            }
            notifyDataSetChanged();
        }
    }

    public static class BubbleViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private View selectView;
        BubbleViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.bgImg);
            selectView = view.findViewById(R.id.mSelectView);
        }

        /**
         * Row state comes only from the style, so rebinding after its flag changes updates the
         * marker.
         */
        void bind(DefaultBubbleStyle style) {
            image.setImageResource(style.getResourceId());
            setSelected(style.isSelected());
        }

        void setSelected(boolean select) {
            // INVISIBLE keeps the marker's space, unlike GONE, so rows keep their size when
            // selection moves.
            selectView.setVisibility(select ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
