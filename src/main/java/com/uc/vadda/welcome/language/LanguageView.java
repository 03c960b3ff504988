/*
 * Language picker screen. It inflates its layout into itself, fills the list through a
 * LanguageAdapter and forwards row taps and skip and OK clicks to its LanguagePresenter. The
 * presenter must be set before any click; LanguagePresenter's constructor does this by calling
 * setPresenter.
 */
package com.uc.vadda.welcome.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.uc.vadda.R;
import com.uc.vadda.language.LanguageOption;

import java.util.List;

public class LanguageView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
    private LanguagePresenter presenter;
    LanguageAdapter adapter;

    public LanguageView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.welcome_language_select, this);
        ListView listView = (ListView) findViewById(R.id.language_list);
        adapter = new LanguageAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Passing null removes the list's dividers.
        listView.setDivider(null);

        findViewById(R.id.skip_container).setOnClickListener(this);
        findViewById(R.id.language_select_ok).setOnClickListener(this);
    }

    void setPresenter(LanguagePresenter presenter) {
        this.presenter = presenter;
    }

    void setLanguages(List<LanguageOption> languages, int selected) {
        adapter.setLanguages(languages, selected);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the skip container and the OK button register this listener, so any other id is
        // ignored.
        switch (id) {
            case R.id.skip_container:
                presenter.onSkip();
                break;
            case R.id.language_select_ok:
                presenter.onConfirm();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The language is applied first and the row highlighted after; both use the same position,
        // so the adapter's list must be in the presenter's order.
        presenter.selectLanguage(i);
        adapter.setSelectedIndex(i);
    }
}
