package com.uc.vadda.ui.ugc.rank;

import com.uc.vadda.entity.User;

import java.util.List;

/**
 * The user is the caller's own entry and becomes the fragment's currentUser; users are the list
 * rows.
 */
public class RankResult {
    public User user;
    public List<User> users;

    public RankResult(User user, List<User> users) {
        this.user = user;
        this.users = users;
    }
}
