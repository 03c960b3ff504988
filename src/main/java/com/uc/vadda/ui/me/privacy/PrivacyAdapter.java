/*
 * Shows PrivacyItem entries as rows of one text each, taken from the item's string resource;
 * settingId is not used here. Row views are reused via a holder stored in the tag.
 */
package com.uc.vadda.ui.me.privacy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.uc.vadda.R;

import java.util.List;

public class PrivacyAdapter extends BaseAdapter {
    private List<PrivacyItem> items;

    private LayoutInflater inflater;

    public PrivacyAdapter(Context context, List<PrivacyItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return null == items ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
		// The id is the position itself.
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		PrivacyViewHolder holder;
		if (null == view) {
			view = inflater.inflate(R.layout.privacy_setting_item_view, parent, false);
			holder = new PrivacyViewHolder(view);
		} else {
			holder = (PrivacyViewHolder) view.getTag();
		}

		final PrivacyItem item = getItemAt(position);
		// setText with an int treats it as a resource id, so textRes must name a string resource.
		holder.nameView.setText(item.getTextRes());

		return view;
	}

	public PrivacyItem getItemAt(int position) {
        return items.get(position);
    }

    private class PrivacyViewHolder {
        TextView nameView;

        public PrivacyViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.privacy_title);
            v.setTag(this);
        }
    }
}
