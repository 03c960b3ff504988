/*
 * Lists the users held by BlockService and lets the user block or unblock each one in place. The
 * list is filled once from the service. After that, this activity registers as a BlockListener so
 * the adapter follows block changes the service reports. Row actions from the adapter come back
 * through BlockedUserListener.
 */
package com.uc.vadda.ui.me;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.blocklist.BlockListener;
import com.uc.vadda.blocklist.BlockService;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.router.api.RouterManager;
import com.uc.vadda.ui.me.blocked.BlockedUserAdapter;
import com.uc.vadda.ui.me.blocked.BlockedUserListener;
import com.uc.vadda.widgets.header.HeaderView;

import java.util.List;

public class BlockedActivity extends BaseActivity implements BlockListener, BlockedUserListener {

  private RecyclerView list;
  private View loadingView;
  private View emptyView;
  private BlockedUserAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_blocked);
    initHeader();
    initList();
    loadBlockedUsers();
  }

  private void initHeader() {
    HeaderView titleBar = (HeaderView) findViewById(R.id.blocked_title);
    titleBar.setBackClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    titleBar.setTitle(getString(R.string.blocked_setting_title));
  }

  private void initList() {
    emptyView = findViewById(R.id.lay_empty);
    loadingView = findViewById(R.id.loadingProgressBar);
    list = (RecyclerView) findViewById(R.id.blocked_list);
    list.setLayoutManager(new LinearLayoutManager(this));
    list.setHasFixedSize(true);
    list.setBackgroundColor(Color.WHITE);
    adapter = new BlockedUserAdapter(this);
    list.setAdapter(adapter);
  }

  private void loadBlockedUsers() {
    List<UGCUserDetail> blockedUsers = BlockService.getInstance().getBlockedUsers();
    adapter.setUsers(blockedUsers);
    // Visibility is chosen from this first snapshot: an empty list shows the empty view instead of
    // the list.
    if (blockedUsers.isEmpty()) {
      list.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    } else {
      list.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    }
    // Registration happens after the adapter has its initial users, so service callbacks update a
    // list that is already filled.
    BlockService.getInstance().addListener(this);
  }

  @Override
  public void onBlock(UGCUserDetail user, int position) {
    // The row at this adapter position is redrawn first, and then the new blocked state is stored
    // through BlockService. onUnblock does the same with false.
    adapter.notifyItemChanged(position);
    BlockService.getInstance().setBlocked(user, true);
  }

  @Override
  public void onUnblock(UGCUserDetail user, int position) {
    adapter.notifyItemChanged(position);
    BlockService.getInstance().setBlocked(user, false);
  }

  @Override
  public void onItemClick(UGCUserDetail user) {
    // Opens the user profile route with the user's id and a refer value of blocked.
    RouterManager.getPostcard("/UserInfo")
        .withParam("user_id", user.mUserId)
        .withParam("refer", "blocked")
        .build().navigate();
  }

  @Override
  public void onUserBlocked(UGCUserDetail user) {
    // A newly blocked user reported by the service is added, or its existing row is updated. An
    // unblocked id is handed to the adapter's unblockUser.
    adapter.addOrUpdateUser(user);
  }

  @Override
  public void onUserUnblocked(String userId) {
    adapter.unblockUser(userId);
  }
}
