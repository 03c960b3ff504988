/*
 * Registers the app's activity routes: each path string maps to a RouteMeta of type ACTIVITY
 * naming the screen class to open. An instance is handed to RouterManager.registerRouteLoader from
 * Router.init, which passes in the maps to fill. No interceptor routes are registered.
 */
package com.uc.vadda.router;

import com.uc.vadda.router.meta.RouteLoader;
import com.uc.vadda.router.meta.RouteMeta;
import com.uc.vadda.router.meta.RouteType;
import com.uc.vadda.ui.me.BlockedActivity;
import com.uc.vadda.ui.me.profile.ProfileEditActivity;
import com.uc.vadda.ui.ugc.im.ui.chat.ChatActivity;
import com.uc.vadda.ui.ugc.im.ui.main.IMActivity;
import com.uc.vadda.ui.ugc.im.ui.settings.ChatSettingsActivity;
import com.uc.vadda.ui.ugc.im.ui.stranger.StrangerListActivity;
import com.uc.vadda.ui.ugc.propaganda.entrance.PropagandaActivity;
import com.uc.vadda.ui.ugc.propaganda.mytopics.MyTopicsActivity;
import com.uc.vadda.ui.ugc.userinfo.UserInfoActivity;
import com.uc.vadda.ui.ugc.videodetail.VideoDetailActivity;

import java.util.Map;

public final class RouteTable implements RouteLoader {

    @Override
    public void loadInterceptors(Map<String, RouteMeta> interceptors) {
    }

    /**
     * Keys are stored as given, with their leading slash; since Map.put replaces, a repeated key
     * would keep only the last class.
     */
    @Override
    public void loadActivities(Map<String, RouteMeta> activities) {
        activities.put("/ProfileEdit", RouteMeta.create(RouteType.ACTIVITY, ProfileEditActivity.class));
        activities.put("/Blocked", RouteMeta.create(RouteType.ACTIVITY, BlockedActivity.class));

        // The IM screens follow; "/NoticeMessage" opens IMActivity, so here the path and class
        // names differ.
        activities.put("/NoticeMessage", RouteMeta.create(RouteType.ACTIVITY, IMActivity.class));
        activities.put("/Chat", RouteMeta.create(RouteType.ACTIVITY, ChatActivity.class));
        activities.put("/StrangerChatList", RouteMeta.create(RouteType.ACTIVITY, StrangerListActivity.class));
        activities.put("/ChatSettings", RouteMeta.create(RouteType.ACTIVITY, ChatSettingsActivity.class));

        activities.put("/UserInfo", RouteMeta.create(RouteType.ACTIVITY, UserInfoActivity.class));

        activities.put("/VideoDetail", RouteMeta.create(RouteType.ACTIVITY,VideoDetailActivity.class));

        activities.put("/MyTopics", RouteMeta.create(RouteType.ACTIVITY, MyTopicsActivity.class));
        activities.put("/Propaganda", RouteMeta.create(RouteType.ACTIVITY, PropagandaActivity.class));
    }
}
