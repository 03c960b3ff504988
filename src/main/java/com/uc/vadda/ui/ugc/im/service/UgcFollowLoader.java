/*
 * Searches users by keyword through UserSearchLoader and turns each UGCFollow result into a
 * Conversation, then hands the whole list to an ImUserCallback. Results arrive through the
 * loader's ResultListener, so the callback fires asynchronously after load returns, and nothing
 * reaches the callback on error.
 */
package com.uc.vadda.ui.ugc.im.service;

import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.search.UserSearchLoader;

import java.util.ArrayList;
import java.util.List;

public class UgcFollowLoader {
    public void loadFollowers(String keyword, final ImUserCallback callback) {
        UserSearchLoader loader = new UserSearchLoader(new ResultListener() {
            @Override
            public void onSuccess(ParsedResult parsedResult) {
                // The result data is cast unchecked to a list of UGCFollow; an empty list yields
                // an empty conversation list that is still delivered.
                List<UGCFollow> rawList = (List<UGCFollow>) parsedResult.data;
                List<Conversation> list = new ArrayList<>();
                for (UGCFollow ugcFollow : rawList){
                    Conversation user = new Conversation();
                    user.setUserId(ugcFollow.mUserId);
                    user.setNickname(ugcFollow.mUserName);
                    user.setAvatar(ugcFollow.mUserAvatar);
                    user.setSignature(ugcFollow.mGender);
                    user.setMuted(ugcFollow.isFollowing());
                    user.setRemark(LoginManager.getUid());
                    list.add(user);
                }

                // A null callback is allowed; the converted list is then dropped.
                if (callback != null) {
                    callback.onUsersLoaded(list);
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });

        loader.load(0, keyword, 1);
    }
}
