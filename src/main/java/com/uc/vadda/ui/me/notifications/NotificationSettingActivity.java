/*
 * Shows a screen of on/off notification settings grouped under section titles, with a header whose
 * back button closes the screen. onCreate sets the layout, then the header, then the list. The
 * list is built from AppConfig booleans and handed to NotificationSettingAdapter. The adapter's
 * switch callback writes the new value back under the key at the same position and logs an
 * analytics event. Because the callback indexes both notificationKeys and items with the one
 * position, the two must stay aligned entry for entry.
 */
package com.uc.vadda.ui.me.notifications;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.widgets.header.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingActivity extends BaseActivity {

    // Preference keys indexed by list position; empty entries belong to section titles
    static final String[] notificationKeys = {"", "ntf_like", "ntf_follow",
            "ntf_comment", "ntf_reply", "", "ntf_post", "ntf_video",
            "", "ntf_message"};

    /**
     * Built once by getNotificationItems and passed to the adapter, so the adapter's switch flips
     * land in this same list and are read back in the callback.
     */
    List<NotificationSettingItem> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_setting_activity);

        initHeader();

        initList();
    }

    private void initHeader() {
        HeaderView header = (HeaderView) findViewById(R.id.title_bar);
        header.setTitleRes(R.string.me_page_notification);
        header.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initList() {
        ListView listView = (ListView) findViewById(R.id.list);
        NotificationSettingAdapter adapter = new NotificationSettingAdapter(this,
                getNotificationItems(), new NotificationSettingAdapter.OnSwitchListener() {
            @Override
            public void onItemSwitched(int position) {
                // The adapter flips the item before calling back, so isSwitchOn already holds the
                // new state; for example, tapping position 2 stores that state under "ntf_follow".
                // Only type 1 rows get a click listener, so empty title keys are never written.
                AppConfig.putBoolean(notificationKeys[position], items.get(position).isSwitchOn());
                // Status is logged as 1 for on and 0 for off, with the preference key as the type.
                Analytics.getInstance().logEvent("notification_sw", "type", notificationKeys[position],
                        "status", items.get(position).isSwitchOn() ? 1 : 0);
            }
        });
        listView.setAdapter(adapter);
    }

    private List<NotificationSettingItem> getNotificationItems() {
        // Later calls return the cached list, so the adapter and the callback see the same item
        // objects.
        if (items == null) {
            items = new ArrayList<>();
            // Type 0 is a title row with no switch; each type 1 row reads the key whose index
            // equals its own list position, passing true as the default.
            items.add(new NotificationSettingItem(0, R.string.notification_settings_title_msg));
            items.add(new NotificationSettingItem(1, R.string.notification_settings_item_like,
                    AppConfig.getBoolean(notificationKeys[1], true)));
            items.add(new NotificationSettingItem(1, R.string.notification_settings_item_follow,
                    AppConfig.getBoolean(notificationKeys[2], true)));
            items.add(new NotificationSettingItem(1, R.string.notification_settings_item_comment,
                    AppConfig.getBoolean(notificationKeys[3], true)));
            items.add(new NotificationSettingItem(1, R.string.notification_settings_item_reply,
                    AppConfig.getBoolean(notificationKeys[4], true)));

            // Position 5, matching the empty key at index 5; the next title sits at position 8.
            items.add(new NotificationSettingItem(0, R.string.notification_settings_title_video));
            items.add(new NotificationSettingItem(1, R.string.notification_settings_item_post,
                    AppConfig.getBoolean(notificationKeys[6], true)));
            items.add(new NotificationSettingItem(1, R.string.notification_settings_item_trumpt_video,
                    AppConfig.getBoolean(notificationKeys[7], true)));

            items.add(new NotificationSettingItem(0, R.string.notification_settings_title_message));
            items.add(new NotificationSettingItem(1, R.string.im_tab_message,
                    AppConfig.getBoolean(notificationKeys[9], true)));
        }
        return items;
    }
}
