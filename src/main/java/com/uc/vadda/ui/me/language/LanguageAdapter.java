/*
 * Adapts LanguageOption entries into rows showing each label, with a check mark visible only on
 * the row at selectedIndex. Row views are reused through a holder stored in the view's tag.
 */
package com.uc.vadda.ui.me.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.language.LanguageOption;

import java.util.List;

public class LanguageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<LanguageOption> languages;
	/**
	 * -1 matches no position, so no row is checked until setSelectedIndex is called.
	 */
	private int selectedIndex = -1;

    LanguageAdapter(Context context, List<LanguageOption> languages) {
        inflater = LayoutInflater.from(context);
        this.languages = languages;
    }

    /**
     * No range check: an index outside the list leaves every row unchecked; notifyDataSetChanged
     * redraws visible rows so the old check disappears.
     */
    public void setSelectedIndex(int index) {
    	this.selectedIndex = index;
		notifyDataSetChanged();
	}

    @Override
    public int getCount() {
        // languages must be non-null, as size() is called without a check.
        return languages.size();
    }

    @Override
    public Object getItem(int index) {
        return getLanguage(index);
    }

    public LanguageOption getLanguage(int index) {
        return languages.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LanguageViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.language_settings_item, parent, false);
            holder = new LanguageViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.display);
            holder.checkBox = convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (LanguageViewHolder) convertView.getTag();
        }

        holder.nameView.setText(getLanguage(position).getLabel());
	    // Set on every bind because a reused row still carries the previous row's state.
	    holder.checkBox.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
        return convertView;
    }

	class LanguageViewHolder {
        public TextView nameView;
	    public View checkBox;
    }
}
