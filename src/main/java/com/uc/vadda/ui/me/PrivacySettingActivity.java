/*
 * Shows a list of privacy setting entries and routes each tap to the matching screen. initItems
 * builds the PrivacyItem list, which initList both hands to PrivacyAdapter and reads on click, so
 * the items must exist before the list is set up. Each visit and each handled tap is reported
 * through Analytics under "privacy_setting".
 */
package com.uc.vadda.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.router.api.RouterManager;
import com.uc.vadda.ui.me.privacy.PrivacyAdapter;
import com.uc.vadda.ui.me.privacy.PrivacyItem;
import com.uc.vadda.widgets.header.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class PrivacySettingActivity extends BaseActivity {

    private List<PrivacyItem> settingItems;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_setting_activity);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logged in onResume, so returning to this screen counts as another show.
        Analytics.getInstance().logEvent("privacy_setting", "action", "show");
    }

    private void initViews() {
        initHeader();
        initItems();
        initList();
    }

    private void initHeader() {
        HeaderView headerView = (HeaderView)findViewById(R.id.privacy_setting_title);
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerView.setTitle(getString(R.string.privacy_setting_title));
    }

    private void initItems() {
        settingItems = new ArrayList<>();
        // The numeric ids here are what the click switch matches; list order only decides
        // position.
        settingItems.add(new PrivacyItem(1, R.string.settings_comment));
        settingItems.add(new PrivacyItem(2, R.string.blocked_setting_title));
    }

    private void initList() {
        ListView privacyList = (ListView) findViewById(R.id.privacy_list);
        privacyList.setAdapter(new PrivacyAdapter(this, settingItems));
        privacyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int id, long l) {
                // The third parameter, named id, is the clicked position and is used as an index
                // into settingItems. Dispatch goes by the item's setting id, so an id without a
                // case does nothing.
                switch (settingItems.get(id).getSettingId()) {
                    case 1:   // 评论
                        NavigationUtils.openCommentSettings(PrivacySettingActivity.this);
                        Analytics.getInstance().logEvent("privacy_setting", "action", "comment_setting_click");
                        break;
                    case 2:   // 屏蔽
                        // Opens the blocked screen through the router path "/Blocked" instead of
                        // NavigationUtils.
                        RouterManager.getPostcard("/Blocked").navigate();
                        Analytics.getInstance().logEvent("privacy_setting", "action", "blocked_click");
                        break;
                }
            }
        });
    }
}
