/*
 * Adapter for a grid of emoji codes, where each cell is a padded square ImageView showing the
 * drawable that EmojiTable maps the code to. Cell size is fixed once at construction from the
 * screen width. setEmojis swaps the backing list and asks the grid to redraw.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.DeviceUtils;

import java.util.List;

class EmojiGridAdapter extends BaseAdapter {
    private final int itemSize;
    private final int padding;
    private Context context;
    private List<String> emojis;

    @Override
    public Object getItem(int position) {
        return getEmoji(position);
    }

    EmojiGridAdapter(Context context, List<String> emojis) {
        this.context = context;
        this.emojis = emojis;

        padding = DensityUtil.dipToPx(context, 6.0F);
        int rightMargin = DensityUtil.dipToPx(context, 16.0F);
        // Seven columns with eight padding gaps and a margin on each side. E.g. at 3 px per dp on
        // a 1080 px screen: (1080 - 8*18 - 2*48) / 7 = 120 px.
        itemSize = (DeviceUtils.getScreenWidth(context) - padding * 8 - rightMargin * 2) / 7;
    }

    @Override
    public int getCount() {
        return emojis.size();
    }

    public String getEmoji(int pos) {
        return emojis.get(pos);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // Recycled cells carry their holder as a tag, so only new cells are built and styled.
        if (convertView == null) {
            view = createItemView();
            holder = new ViewHolder();
            holder.image = (ImageView) view;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        String emoji = getEmoji(position);
        Integer resId = EmojiTable.getEmojiResId(emoji);
        // The drawable is looked up again on every bind, because a recycled cell may have shown
        // another code.
        holder.image.setImageResource(resId);
        return view;
    }

    void setEmojis(List<String> emojis) {
        this.emojis = emojis;
        notifyDataSetChanged();
    }

    private ImageView createItemView() {
        ImageView view = new ImageView(context);
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
        view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.emoji_bg_selector));
        return view;
    }

    private class ViewHolder {
        ImageView image;
    }
}
