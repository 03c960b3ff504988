/*
 * Hosts one of two follow lists in a single container, chosen by the tab index from the starting
 * intent. Index 0 shows the following search fragment and any other index shows the followers
 * list. Back presses first close the following fragment's search mode before the normal back
 * handling runs.
 */
package com.uc.vadda.ui.ugc.follow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseFragmentActivity;

public class UGCMeFollowActivity extends BaseFragmentActivity {
    private int tabIndex = 0;
    private FollowerListFragment followerFragment;
    private FollowSearchFragment followingFragment;
    private String refer = "";

    /**
     * Starts this screen with the tab index and refer passed as intent extras, which onCreate
     * reads.
     */
    public static void start(Context context, int tabIndex, String refer) {
        Intent intent = new Intent(context, UGCMeFollowActivity.class);
        intent.putExtra("key_tab_index", tabIndex);
        intent.putExtra("refer", refer);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_follow_activity);
        tabIndex = getIntent().getIntExtra("key_tab_index", 0);
        // May be null when the caller set no refer extra.
        refer = getIntent().getStringExtra("refer");
        addContentFragment();
    }

    private void addContentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (tabIndex == 0) {
            // After recreation, the fragment manager already holds the fragment under its
            // class-name tag, so it is reused instead of being added again.
            followingFragment = (FollowSearchFragment) fm.findFragmentByTag(FollowSearchFragment.class.getSimpleName());
            if (followingFragment == null) {
                followingFragment = new FollowSearchFragment();
                followingFragment.setRefer(refer);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.container, followingFragment, FollowSearchFragment.class.getSimpleName());
                ft.commit();
            }
        } else {
            // Refer is not passed here, so the followers list keeps its default "UGCMe".
            // followerFragment stays null when the fragment already exists.
            if (fm.findFragmentByTag(FollowerListFragment.class.getSimpleName()) == null) {
                followerFragment = new FollowerListFragment();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.container, followerFragment, FollowerListFragment.class.getSimpleName());
                ft.commit();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the following list is in search mode, Back leaves search instead of closing the
        // screen.
        if (tabIndex == 0 && keyCode == KeyEvent.KEYCODE_BACK && followingFragment != null && followingFragment.isSearchMode()) {
            followingFragment.hideSearch();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
