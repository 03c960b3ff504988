/*
 * Backs the language ListView with the option list and one selected position. getView draws the
 * selected row with the checked layout and every other row as plain text. Both setters call
 * notifyDataSetChanged so the list redraws, and rows are recycled through a ViewHolder stored in
 * the view's tag.
 */
package com.uc.vadda.welcome.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.language.LanguageOption;

import java.util.ArrayList;
import java.util.List;

class LanguageAdapter extends BaseAdapter {
    private List<LanguageOption> languages = new ArrayList<LanguageOption>();
    private LayoutInflater inflater;
    private int selectedIndex;

    LanguageAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    void setLanguages(List<LanguageOption> languages, int defaultIndex) {
        // The caller's list is kept by reference, not copied; an index outside 0..size-1 leaves no
        // row highlighted.
        this.languages = languages;
        this.selectedIndex = defaultIndex;
        notifyDataSetChanged();
    }

    void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    public LanguageOption getLanguage(int i) {
        return languages.get(i);
    }

    @Override
    public Object getItem(int i) {
        return getLanguage(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids only stay stable while the list is unchanged.
        return i;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only newly inflated rows look up their child views; recycled rows reuse the holder kept
        // in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.welcome_language_list_item, parent, false);
            holder = new ViewHolder();
            holder.checkedLayout = convertView.findViewById(R.id.item_checked_layout);
            holder.checkedText = (TextView) convertView.findViewById(R.id.item_checked);
            holder.uncheckedText = (TextView) convertView.findViewById(R.id.item_unchecked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LanguageOption lang = getLanguage(pos);
        // Each branch sets both visibilities, because a recycled row may have been the selected
        // row before.
        if (selectedIndex == pos) {
            holder.uncheckedText.setVisibility(View.GONE);
            holder.checkedLayout.setVisibility(View.VISIBLE);
            holder.checkedText.setText(lang.getLabel());
        } else {
            holder.checkedLayout.setVisibility(View.GONE);
            holder.uncheckedText.setVisibility(View.VISIBLE);
            holder.uncheckedText.setText(lang.getLabel());
        }

        return convertView;
    }

    class ViewHolder {
        View checkedLayout;
        TextView checkedText;
        TextView uncheckedText;
    }
}
