/*
 * Builds the drawer's header and menu list in onCreateView, fills the header from LoginManager's
 * current user and opens one screen per menu id through NavigationUtils. It listens on the default
 * EventBus from onCreateView to onDestroyView: user and profile events rebind the header, and a
 * sticky UpgradeEvent marks the settings entry and MainActivity's menu dot. The hasNewVersion flag
 * outlives the view, so a recreated view builds its menu with the mark, and the settings screen
 * receives the flag.
 */
package com.uc.vadda.ui.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseFragment;
import com.uc.vadda.entity.User;
import com.uc.vadda.entity.event.CommonEvent;
import com.uc.vadda.entity.event.UpgradeEvent;
import com.uc.vadda.entity.event.UserEvent;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.me.menu.MenuAdapter;
import com.uc.vadda.ui.me.menu.MenuItem;
import com.uc.vadda.util.ImageLoaderManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer of MainActivity: the signed-in user (or a login prompt) and the menu of the "me"
 * screens: my videos, drafts, notices, language, notifications, settings and feedback.
 */
public class MeFragment extends BaseFragment {

    /**
     * Menu ids: buildMenu stores them in each MenuItem and open switches on the id of the tapped
     * row, so a new entry needs both.
     */
    static final int ITEM_MY_VIDEOS = 1;
    static final int ITEM_DRAFTS = 2;
    static final int ITEM_NOTICE = 3;
    static final int ITEM_LANGUAGE = 4;
    static final int ITEM_NOTIFICATION = 5;
    static final int ITEM_SETTINGS = 6;
    static final int ITEM_FEEDBACK = 7;
    /**
     * Passed as the refer argument to the screens opened from this menu.
     */
    private static final String REFER = "UGCMe";

    private ImageView avatarView;
    private TextView nameView;
    private MenuAdapter adapter;
    /** Set by UpdateTask's sticky UpgradeEvent (its red tip): a newer version that no dialog offered. */
    private boolean hasNewVersion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_me, container, false);
        avatarView = (ImageView) root.findViewById(R.id.me_avatar);
        nameView = (TextView) root.findViewById(R.id.me_name);
        // Header taps go to profile editing when signed in and to the login prompt otherwise;
        // avatar and name share this one listener.
        View.OnClickListener headerClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginManager.isLoggedIn()) {
                    NavigationUtils.openProfileEdit(getActivity());
                } else {
                    LoginManager.showMyVideosLogin(getActivity());
                }
            }
        };
        avatarView.setOnClickListener(headerClick);
        nameView.setOnClickListener(headerClick);

        ListView menu = (ListView) root.findViewById(R.id.me_menu);
        adapter = new MenuAdapter(getActivity());
        // Uses the remembered flag rather than false, so a view rebuilt after the UpgradeEvent
        // still marks the settings row.
        adapter.setItems(buildMenu(hasNewVersion));
        menu.setAdapter(adapter);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the row position back to its menu id through the adapter, so dispatch does
                // not depend on row order.
                open(adapter.getItemAt(position).getItemId());
            }
        });
        bindUser();
        // Registered only after adapter exists, because a sticky UpgradeEvent already posted can
        // be delivered during register, and onUpgradeEvent uses adapter.
        EventBus.getDefault().register(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Unregistered together with the view, since the handlers write to views that go away with
        // it.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent event) {
        bindUser();
    }

    /** A profile saved on the server (LoginManager.saveUserAndNotify) shows its new name and picture. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommonEvent(CommonEvent event) {
        if (event.mStatus == CommonEvent.MSG_USER_UPDATE_PROFILE_SUCC) {
            bindUser();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onUpgradeEvent(UpgradeEvent event) {
        // Rebuilds the whole list with the settings row marked instead of changing that one row.
        hasNewVersion = true;
        adapter.setItems(buildMenu(true));
        // The menu dot is shown only when the host is a MainActivity; elsewhere only the row is
        // marked.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setMenuDotVisible(true);
        }
    }

    static List<MenuItem> buildMenu(boolean newVersion) {
        List<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(ITEM_MY_VIDEOS, R.drawable.me_icon_my_videos, R.string.me_page_my_videos, false, false, 0));
        items.add(new MenuItem(ITEM_DRAFTS, R.drawable.me_icon_draft, R.string.me_page_draft, false, false, 0));
        items.add(new MenuItem(ITEM_NOTICE, R.drawable.me_icon_notice, R.string.me_page_notice, false, false, 0));
        items.add(new MenuItem(ITEM_LANGUAGE, R.drawable.me_icon_language, R.string.me_page_language, false, false, 0));
        items.add(new MenuItem(ITEM_NOTIFICATION, R.drawable.me_icon_notification, R.string.me_page_notification, false, false, 0));
        // Only the settings row takes the newVersion flag; every other row gets false for both
        // flags and 0.
        items.add(new MenuItem(ITEM_SETTINGS, R.drawable.me_icon_settings, R.string.me_page_settings, false, newVersion, 0));
        items.add(new MenuItem(ITEM_FEEDBACK, R.drawable.me_icon_feedback, R.string.me_page_feedback, false, false, 0));
        return items;
    }

    void open(int itemId) {
        switch (itemId) {
            case ITEM_MY_VIDEOS:
                // My videos needs a signed-in user; otherwise the same login prompt as the header
                // opens.
                if (LoginManager.isLoggedIn()) {
                    NavigationUtils.openPersonalVideos(getActivity(), REFER);
                } else {
                    LoginManager.showMyVideosLogin(getActivity());
                }
                break;
            case ITEM_DRAFTS:
                NavigationUtils.openDraftList(getActivity(), REFER);
                break;
            case ITEM_NOTICE:
                NavigationUtils.openNoticeMessage(0, REFER);
                break;
            case ITEM_LANGUAGE:
                NavigationUtils.openLanguageSettings(getActivity());
                break;
            case ITEM_NOTIFICATION:
                NavigationUtils.openNotificationSettings(getActivity());
                break;
            case ITEM_SETTINGS:
                // Settings is the only entry that receives the upgrade flag.
                NavigationUtils.openSettings(getActivity(), hasNewVersion);
                break;
            case ITEM_FEEDBACK:
                NavigationUtils.openFeedback(getActivity());
                break;
            default:
                break;
        }
    }

    private void bindUser() {
        // A signed-out state and a missing current user both end in the login tip and the default
        // avatar.
        User user = LoginManager.isLoggedIn() ? LoginManager.getCurrentUser() : null;
        if (user == null) {
            nameView.setText(R.string.me_login_tip);
            avatarView.setImageResource(R.drawable.ugc_user_default_avatar);
            return;
        }
        nameView.setText(user.getNickname());
        // The default avatar is set first, so a previous user's picture never stays up when the
        // new URL is empty, and it shows while the image loads.
        avatarView.setImageResource(R.drawable.ugc_user_default_avatar);
        if (!TextUtils.isEmpty(user.getAvatar_url())) {
            ImageLoaderManager.getInstance().displayImage(user.getAvatar_url(), avatarView,
                    ImageLoaderManager.buildPlaceholderOptions(R.drawable.ugc_user_default_avatar));
        }
    }
}
