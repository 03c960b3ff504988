/*
 * Binds NotificationSettingItem objects to a ListView with two row kinds: type 0 as a plain title
 * and type 1 as a title with an on/off image. getView inflates the layout that matches the item
 * type and reuses recycled rows through holders kept in the view tag. Tapping a switch row flips
 * that item's flag in the list, redraws its image, then reports the position to the
 * OnSwitchListener. The adapter only changes the switch flag of existing items; it never adds or
 * removes them.
 */
package com.uc.vadda.ui.me.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.vadda.R;

import java.util.List;

public class NotificationSettingAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<NotificationSettingItem> items;
    private OnSwitchListener listener;

    public NotificationSettingAdapter(Context context, List<NotificationSettingItem> items, OnSwitchListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public NotificationSettingItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are stable only while the list order does not change.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The item type is used directly as the view type, so it must be 0 or 1 to stay within the
        // count of two that getViewTypeCount declares to ListView.
        return getItemAt(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                TitleViewHolder titleViewHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.notification_settings_title_item, parent, false);
                    titleViewHolder = new TitleViewHolder();
                    titleViewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(titleViewHolder);
                } else {
                    // ListView hands back only a view built for the same view type, so this tag is
                    // always a TitleViewHolder.
                    titleViewHolder = (TitleViewHolder) convertView.getTag();
                }
                titleViewHolder.titleView.setText(getItemAt(position).getTitleRes());
                break;
            case 1:
                ContentViewHolder contentViewHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.notification_settings_content_item, parent, false);
                    contentViewHolder = new ContentViewHolder();
                    contentViewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                    contentViewHolder.switchView = (ImageView) convertView.findViewById(R.id.switcher);
                    convertView.setTag(contentViewHolder);
                } else {
                    contentViewHolder = (ContentViewHolder) convertView.getTag();
                }
                contentViewHolder.titleView.setText(getItemAt(position).getTitleRes());
                contentViewHolder.switchView.setImageResource(getItemAt(position).isSwitchOn() ? R.drawable.switcher_on : R.drawable.switcher_off);
                // A final copy lets the anonymous click listener update this row's image.
                final ContentViewHolder finalHolder = contentViewHolder;
                // A fresh listener is set on every bind, replacing the one from the row's previous
                // position, so the captured position always matches what the row shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationSettingItem item = getItemAt(position);
                        // The flag is flipped before the callback, so the listener reads the new
                        // state from the item.
                        item.setSwitchOn(!item.isSwitchOn());
                        finalHolder.switchView.setImageResource(item.isSwitchOn() ? R.drawable.switcher_on : R.drawable.switcher_off);

                        if (listener != null) {
                            listener.onItemSwitched(position);
                        }
                    }
                });
                break;
        }
        return convertView;
    }

    class TitleViewHolder {
        TextView titleView;
    }

    class ContentViewHolder {
        TextView titleView;
        ImageView switchView;
    }

    /**
     * Receives the position of a switch row after its flag has already been toggled.
     */
    interface OnSwitchListener {

        void onItemSwitched(int position);
    }
}
