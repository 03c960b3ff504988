/*
 * Keeps an in-memory map from user id to UGCUserDetail with two flags: mBlocked follows the
 * server's "banned" field and mBeenBlocked follows its "beenBanned" field. A single instance
 * registers on EventBus when it is created; a login event fetches both lists and a logout event
 * empties the map. Queries read only the map and answer false or empty while logged out.
 * setBlocked changes the map and tells listeners at once, then posts the change to the server.
 * fetchBlockRelation refreshes one user but skips its banned flag if setBlocked ran while the
 * request was out.
 */
package com.uc.vadda.blocklist;

import android.text.TextUtils;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.entity.event.UserEvent;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.util.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对封杀状态MAP维护，并负责更新和请求，设置接口调用
 */
public class BlockService {
    /**
     * Listeners are held weakly, so registering does not keep them alive; cleared references are
     * skipped during notification but stay in the list.
     */
    private List<WeakReference<BlockListener>> listeners = new ArrayList<>();
    /**
     * Keyed by user id. Entries are created by setBlocked, fetchBlockRelation and applyUserList,
     * and are only removed all at once on logout.
     */
    private HashMap<String, UGCUserDetail> users = new HashMap<>();
    /**
     * Counts setBlocked calls, so that a relation answer asked for before one does not undo it.
     */
    private volatile int blockChanges;

    private BlockService() {
        // This registration is what delivers login and logout UserEvents to onUserEventMainThread.
        EventBus.getDefault().register(this);
    }

    private static class SingletonHolder {
        /**
         * The holder class delays creating the instance, and so the EventBus registration, until
         * getInstance is first called.
         */
        private static BlockService instance = new BlockService();
    }

    public static BlockService getInstance() {
        return SingletonHolder.instance;
    }

    public void release() {
    }

    /**
     * True only when logged in, the id is non-empty and the stored user has mBeenBlocked; an
     * unknown id gives false and triggers no fetch.
     */
    public boolean isBeenBlocked(String userId) {
        boolean beenBlocked;
        if (LoginManager.isLoggedIn() && !TextUtils.isEmpty(userId)) {
            UGCUserDetail user = users.get(userId);
            beenBlocked = user != null && user.mBeenBlocked;
        } else {
            beenBlocked = false;
        }
        return beenBlocked;
    }

    /**
     * Builds a new list on each call, in the map's unspecified iteration order; the list is empty
     * when logged out.
     */
    public List<UGCUserDetail> getBlockedUsers() {
        List<UGCUserDetail> users = new LinkedList<>();
        if (LoginManager.isLoggedIn()) {
            for (UGCUserDetail usr :
                    this.users.values()) {
                if (usr.mBlocked) users.add(usr);
            }
        }


        return users;
    }

    /**
     * Each call appends, so a listener added twice hears each change twice.
     */
    public void addListener(BlockListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Same checks as isBeenBlocked but on mBlocked; an id not yet fetched reads as not blocked.
     */
    public boolean isBlocked(String userId) {
        boolean blocked;
        if (LoginManager.isLoggedIn() && !TextUtils.isEmpty(userId)) {
            UGCUserDetail user = users.get(userId);
            blocked = user != null && user.mBlocked;
        } else {
            blocked = false;
        }
        return blocked;
    }

    public void fetchBlockRelation(final String userId) {
        if (LoginManager.isLoggedIn() && !TextUtils.isEmpty(userId)) {
            // Snapshot of blockChanges. If setBlocked runs before the answer arrives, the counts
            // differ and the reply's banned flag is ignored. Example: the snapshot is 3,
            // setBlocked raises the counter to 4, the reply says banned 0, and the local block
            // stays.
            final int changesAtRequest = blockChanges;
            RequestParams params = RequestParams.createDefault();
            params.addUrlParam("current_user_id", LoginManager.getUid());//登录用户ID
            params.addUrlParam("user_id", userId);//被查看的用户ID
            HttpManager.getInstance().postByCacheMode(ApiUrls.buildConfiguredUrl(ApiUrls.bannedRelationPath),
                    params, HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK,
                    new HttpManager.ResponseHandler() {

                        @Override
                        public boolean onData(String responseStr) {
                            boolean succ = true;
                            // If the user logged out while the request was out, the reply is
                            // dropped, so the emptied map is not refilled.
                            if (!LoginManager.isLoggedIn()) {
                                succ = false;
                            } else {
                                if (TextUtils.isEmpty(responseStr)) {
                                    succ = false;
                                    Logger.logObject("BlockedService", "request relation fail, response null");
                                } else {
                                    try {
                                        JSONObject obj = new JSONObject(responseStr);
                                        String status = obj.optString("status");
                                        // Only status "1" is applied; any other status is logged
                                        // and leaves the map as it was.
                                        if ("1".equals(status)) {
                                            Logger.logObject("BlockedService", "request relation succ:" + responseStr);
                                            UGCUserDetail user = users.get(userId);
                                            // An unseen id gets a bare entry that holds only its
                                            // id.
                                            if (user == null) {
                                                user = new UGCUserDetail();
                                                user.mUserId = userId;
                                                users.put(userId, user);
                                            }
                                            if (obj.has("banned") && changesAtRequest == blockChanges) {
                                                int banned = obj.optInt("banned");
                                                user.mBlocked = (1 == banned);
                                            }

                                            // beenBanned is applied without the snapshot check,
                                            // since setBlocked does not touch mBeenBlocked.
                                            if (obj.has("beenBanned")) {
                                                int beenBlocked = obj.optInt("beenBanned");
                                                user.mBeenBlocked = (1 == beenBlocked);
                                            }
                                        } else {
                                            Logger.logObject("BlockedService", "request relation fail:" + responseStr);
                                        }
                                    } catch (Exception e) {
                                        // Malformed JSON is only printed, and onData still returns
                                        // true.
                                        e.printStackTrace();
                                    }
                                }
                            }
                            return succ;
                        }

                        @Override
                        public void onError(HttpException e) {
                            Logger.logObject("BlockedService", "request relation fail:" + e);
                        }
                    });
        }
    }

    /**
     * 设置用户的被封禁状态
     *
     * @param block true 封禁 ，false 解除封禁
     */
    public void setBlocked(UGCUserDetail user, final boolean block) {
        // Does nothing when logged out, when the user is null or when the id is empty.
        if (LoginManager.isLoggedIn() && user != null && !TextUtils.isEmpty(user.mUserId)) {
            UGCUserDetail usr = users.get(user.mUserId);

            // For a new id the caller's own object is stored, so later changes made by the service
            // show through the caller's reference.
            if (usr == null) {
                users.put(user.mUserId, user);
                usr = user;
            }

            //User信息补充
            usr.mUserGender = user.mUserGender;
            // Together with the gender line above, these lines overwrite the stored profile fields
            // with the caller's; when the stored entry is the caller's own object, the copy has no
            // effect.
            usr.mUserAvatar = user.mUserAvatar;
            usr.mUserName = user.mUserName;

            // The local flag changes before the server answers; a failed request is only logged
            // and the flag is not set back.
            usr.mBlocked = block;
            // Raising the counter makes any relation reply already in flight skip its banned flag.
            blockChanges++;

            Analytics.getInstance().logEvent("ugc_blocked",
                    "action",
                    "block_operate",
                    "block",
                    (block ? 1 : 0),
                    "cur_user_id",
                    LoginManager.getUid(),
                    "user_id",
                    user.mUserId
            );
            RequestParams requestParams = RequestParams.createDefault();
            requestParams.addUrlParam("current_user_id", LoginManager.getUid());//登录用户ID
            requestParams.addUrlParam("user_id", user.mUserId);//被封禁的用户ID
            requestParams.addIntParam("banned", block ? 1 : 0);//封禁操作，1封禁，0解封
            String urlStr = ApiUrls.buildConfiguredUrl(ApiUrls.bannedOrUnbannedPath);
            HttpManager.getInstance().postByCacheMode(urlStr,
                    requestParams, HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK,
                    new HttpManager.ResponseHandler() {
                        @Override
                        public boolean onData(String responseStr) {
                            Logger.logObject("BlockedService", "operate succ! block:" + block);
                            // Any reply is only logged; its content is not parsed.
                            return false;
                        }

                        @Override
                        public void onError(HttpException e) {
                            Logger.logObject("BlockedService", "operate fail! block:" + block);
                        }
                    });

            // Listeners are told right after posting, without waiting for the server, on the
            // calling thread. A block passes the stored object; an unblock passes only its id.
            if (block) {
                for (final WeakReference<BlockListener> listenerRef : listeners) {
                    BlockListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onUserBlocked(usr);
                    }
                }
            } else {
                for (final WeakReference<BlockListener> listenerRef : listeners) {
                    BlockListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onUserUnblocked(usr.mUserId);
                    }
                }
            }
        }
    }

    /**
     * 获取被别人封杀列表
     */
    public void fetchBeenBlockedList() {
        if (LoginManager.isLoggedIn()) {
            RequestParams params = RequestParams.createDefault();
            params.addUrlParam("current_user_id", LoginManager.getUid());//登录用户ID

            HttpManager.getInstance().postByCacheMode(ApiUrls.buildConfiguredUrl(ApiUrls.beenBannedListPath),
                    params, HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK,
                    new HttpManager.ResponseHandler() {

                        @Override
                        public boolean onData(String responseStr) {
                            boolean succ = true;
                            if (!LoginManager.isLoggedIn()) {
                                succ = false;
                            } else {

                                if (TextUtils.isEmpty(responseStr)) {
                                    succ = false;
                                    Logger.logObject("BlockedService", "request been blocklist fail, response null");
                                } else {
                                    try {
                                        JSONObject obj = new JSONObject(responseStr);
                                        String status = obj.optString("status");
                                        if ("1".equals(status)) {
                                            Logger.logObject("BlockedService", "request been blocklist succ:" + responseStr);
                                            // getJSONArray throws when "list" is missing, and the
                                            // catch below only prints it.
                                            JSONArray userArr = obj.getJSONArray("list");
                                            // Reason 1 marks every listed user as mBeenBlocked.
                                            applyUserList(userArr, 1);
                                        } else {
                                            Logger.logObject("BlockedService", "request been blocklist fail:" + responseStr);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            return succ;
                        }

                        @Override
                        public void onError(HttpException e) {
                            Logger.logObject("BlockedService", "request been blocklist fail:" + e);
                        }
                    });
        }
    }

    /**
     * 获取封杀列表
     */
    public void fetchBlockList() {
        if (LoginManager.isLoggedIn()) {
            RequestParams params = RequestParams.createDefault();
            params.addUrlParam("current_user_id", LoginManager.getUid());//登录用户ID

            HttpManager.getInstance().postByCacheMode(ApiUrls.buildConfiguredUrl(ApiUrls.bannedUserListPath),
                    params, HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK,
                    new HttpManager.ResponseHandler() {

                        @Override
                        public boolean onData(String responseStr) {
                            // Unlike the other handlers, this one returns false on every path,
                            // whatever the reply holds.
                            if (LoginManager.isLoggedIn()) {
                                if (TextUtils.isEmpty(responseStr)) {
                                    Logger.logObject("BlockedService", "request blocklist fail, response null");
                                } else {
                                    try {
                                        JSONObject obj = new JSONObject(responseStr);
                                        String status = obj.optString("status");
                                        if ("1".equals(status)) {
                                            Logger.logObject("BlockedService", "request blocklist succ:" + responseStr);
                                            JSONArray userArr = obj.getJSONArray("list");
                                            // Reason 0 marks every listed user as mBlocked.
                                            applyUserList(userArr, 0);
                                        } else {
                                            Logger.logObject("BlockedService", "request blocklist fail:" + responseStr);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            return false;
                        }

                        @Override
                        public void onError(HttpException e) {
                            Logger.logObject("BlockedService", "request blocklist fail:" + e);
                        }
                    });
        }
    }

    /**
     * Merges a server list into the map. Each object's user_id, nickname, gender and avatar
     * overwrite the stored entry, which is created if missing; then reason 0 sets mBlocked and
     * reason 1 sets mBeenBlocked. Flags are only ever set to true here, so users missing from a
     * newer list keep their earlier flags until logout clears the map.
     */
    private void applyUserList(JSONArray userList, int reason) {
        if (userList != null) {
            if (userList.length() > 0) {
                int length = userList.length();

                for (int i = 0; i < length; ++i) {
                    JSONObject userObj = userList.optJSONObject(i);
                    // Entries that are not objects are skipped; missing fields read as empty
                    // strings through optString.
                    if (userObj != null) {
                        String userId = userObj.optString("user_id");
                        String nickname = userObj.optString("nickname");
                        String userGender = userObj.optString("gender");
                        String userAvatar = userObj.optString("avatar");
                        UGCUserDetail user = users.get(userId);
                        if (user == null) {
                            user = new UGCUserDetail();
                            users.put(userId, user);
                        }

                        //User信息补充
                        user.mUserId = userId;
                        user.mUserName = nickname;

                        user.mUserGender = userGender;
                        user.mUserAvatar = userAvatar;

                        // Any other reason value updates only the profile fields.
                        if (reason == 0) {
                            user.mBlocked = true;
                        } else if (reason == 1) {
                            user.mBeenBlocked = true;
                        }
                    }
                }
            }

        }
    }

    /**
     * Runs on the main thread; events other than login and logout are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent event) {
        if (event != null) {
            switch (event.getUserMsg()) {
                case UserEvent.MSG_USER_LOGIN:
                    // Both lists are requested, and each reply sets only its own flag, so the
                    // order of the replies does not matter.
                    fetchBlockList();
                    fetchBeenBlockedList();
                    break;
                case UserEvent.MSG_USER_LOGOUT:
                    // Because the map is cleared on logout, the next login starts from an empty
                    // map until the fetches answer.
                    clearUsers();
                    break;
            }
        }
    }

    private void clearUsers() {
        users.clear();
    }
}
