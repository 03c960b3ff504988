/*
 * Lists the languages from LanguageManager with the current one checked; tapping a row moves the
 * check, applies that language through LanguageManager, and sets the header title again. initViews
 * must run before updateHeaderTitle because it assigns header.
 */
package com.uc.vadda.ui.me.language;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.language.LanguageManager;
import com.uc.vadda.widgets.header.HeaderView;

public class LanguageActivity extends BaseActivity {

    private com.uc.vadda.widgets.header.HeaderView header;
    private ListView languageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_setting_activity);
        initViews();
        updateHeaderTitle();
    }

    private void initViews() {
        header = (HeaderView) findViewById(R.id.title_bar);
        header.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageActivity.this.finish();
            }
        });
        languageList = (ListView) findViewById(R.id.language_list);
        final LanguageAdapter adapter = new LanguageAdapter(this,
                LanguageManager.getInstance().getLanguages());
        // The initial check comes from the manager's stored index, so the list opens with the
        // active language marked.
        adapter.setSelectedIndex(LanguageManager.getInstance().getSelectedIndex());
        languageList.setAdapter(adapter);
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The check moves first, then the language is applied, and only after that is the
                // title resource set again.
                adapter.setSelectedIndex(position);
                LanguageManager.getInstance().setLanguageByIndex(LanguageActivity.this, position);
                updateHeaderTitle();
            }
        });
    }

    public void updateHeaderTitle() {
        header.setTitleRes(R.string.me_page_language);
    }

}
