/*
 * Lets the user choose who may comment. State 0 selects the allow-all option, 1 the followed
 * option and 2 the follower option. The screen first shows the cached state and then asks the
 * server. A click updates the icons at once and sends the new state, and only a state the server
 * confirms is cached. Leaving by back or the header button after a confirmed change logs the
 * cached state to analytics.
 */
package com.uc.vadda.ui.me;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.UpdateCommentConfigRequest;
import com.uc.vadda.api.request.UserConfigRequest;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.SharedPrefsHelper;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.header.HeaderView;

public class CommentSettingActivity extends BaseActivity implements View.OnClickListener {

  private TextView allowAllView, allowFollowerView, allowFollowedView;

  private Drawable selectedIcon, unselectedIcon;
  /**
   * Set by any option click and cleared when a remote fetch starts. A fetch result that arrives
   * after a click is dropped, so it cannot overwrite the user's choice.
   */
  private boolean userChanged = false;
  /**
   * State of the latest update request; replies to earlier requests are not cached.
   */
  private int pendingState = -1;
  /**
   * True once an update has been confirmed since the last onResume. It decides whether leaving the
   * screen logs an event.
   */
  private boolean stateChanged = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.comment_setting_activity);
    initViews();
  }

  @Override
  protected void onResume() {
    super.onResume();
    stateChanged = false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // super.onBackPressed finishes the activity, so the event is logged on the way out.
    reportStateIfChanged();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    loadState();
  }

  private void initViews() {
    initHeader();
    bindOptions();
    loadState();
  }

  private void initHeader() {
    HeaderView titleBar = (HeaderView) findViewById(R.id.comment_setting_title);
    titleBar.setTitle(getString(R.string.comment_setting_title));
    titleBar.setBackClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        reportStateIfChanged();
        finish();
      }
    });

  }

  private void bindOptions() {
    allowAllView = (TextView) findViewById(R.id.comment_allow_all);
    allowFollowerView = (TextView) findViewById(R.id.comment_allow_follower);
    allowFollowedView = (TextView) findViewById(R.id.comment_allow_followed);

    allowAllView.setOnClickListener(this);
    allowFollowerView.setOnClickListener(this);
    allowFollowedView.setOnClickListener(this);
  }

  private void loadState() {
    int state = SharedPrefsHelper.getInt("comment_setting_state", -1);
    // A missing cached value (-1) falls back to 0, so the allow-all option is shown until the
    // server answers.
    applyState(state == -1 ? 0 : state);
    fetchRemoteState();
  }

  private void applyState(int state) {
    switch (state) {
      case 0:
        showAllSelected();
        break;
      case 1:
        showFollowedSelected();
        break;
      case 2:
        showFollowerSelected();
        break;
      default:
        // For unknown values the change is only logged; the icons are left as they were.
        Logger.logTagged("CommentSettingActivity", "state invalid " + state);
        break;
    }
  }

  private void showAllSelected() {
    allowAllView.setCompoundDrawables(getSelectedIcon(), null, null, null);
    allowFollowerView.setCompoundDrawables(getUnselectedIcon(), null, null, null);
    allowFollowedView.setCompoundDrawables(getUnselectedIcon(), null, null, null);
  }

  private void showFollowerSelected() {
    allowAllView.setCompoundDrawables(getUnselectedIcon(), null, null, null);
    allowFollowerView.setCompoundDrawables(getSelectedIcon(), null, null, null);
    allowFollowedView.setCompoundDrawables(getUnselectedIcon(), null, null, null);
  }

  private void showFollowedSelected() {
    allowAllView.setCompoundDrawables(getUnselectedIcon(), null, null, null);
    allowFollowerView.setCompoundDrawables(getUnselectedIcon(), null, null, null);
    allowFollowedView.setCompoundDrawables(getSelectedIcon(), null, null, null);
  }

  private Drawable getSelectedIcon() {
    if (selectedIcon == null) {
      selectedIcon = getResources().getDrawable(R.drawable.setting_selected);
      // Each icon is loaded once and given a 24 dp square bounds. setCompoundDrawables draws with
      // the bounds already set, not the drawable's own size.
      selectedIcon.setBounds(0, 0, DensityUtil.dipToPx(this, 24f), DensityUtil.dipToPx(this, 24f));
    }
    return selectedIcon;
  }

  private Drawable getUnselectedIcon() {
    if (unselectedIcon == null) {
      unselectedIcon = getResources().getDrawable(R.drawable.setting_unselected);
      unselectedIcon.setBounds(0, 0, DensityUtil.dipToPx(this, 24f), DensityUtil.dipToPx(this, 24f));
    }
    return unselectedIcon;
  }

  @Override
  public void onClick(View v) {
    // An id outside the three options leaves state at -1, which updateState ignores, but
    // userChanged is still set.
    int state = -1;
    userChanged = true;
    switch (v.getId()) {
      case R.id.comment_allow_all:
        state = 0;
        showAllSelected();
        break;
      case R.id.comment_allow_follower:
        state = 2;
        showFollowerSelected();
        break;
      case R.id.comment_allow_followed:
        state = 1;
        showFollowedSelected();
        break;
    }
    updateState(state);
  }

  private void fetchRemoteState() {
    userChanged = false;
    UserConfigRequest.create(new ResultListener() {
      @Override
      public void onSuccess(ParsedResult result) {
        if (!userChanged) {
          // The server result is unboxed as an Integer, then cached and shown. Only applyState's
          // default case guards its range.
          int state = (Integer) result.data;
          SharedPrefsHelper.putInt("comment_setting_state", state);
          applyState(state);
        }
      }

      @Override
      public void onError(Exception e) {
        e.printStackTrace();
      }
    }).execute();
  }

  private void updateState(int state) {
    if (state != -1) {
      pendingState = state;
      UpdateCommentConfigRequest.create(state, new ResultListener() {
        @Override
        public void onSuccess(ParsedResult result) {
          int state = (Integer) result.data;
          // If the user taps follower (2) and then all (0), pendingState ends at 0. The reply
          // echoing 2 is skipped and only the reply echoing 0 is cached. A failed request shows a
          // toast but leaves the tapped icon selected.
          if (state == pendingState) {
            SharedPrefsHelper.putInt("comment_setting_state", state);
            stateChanged = true;
          }
        }

        @Override
        public void onError(Exception e) {
          Toast.makeText(CommentSettingActivity.this, "Network error, update fail", Toast.LENGTH_SHORT).show();
        }
      }).execute();
    }
  }

  private void reportStateIfChanged() {
    // The logged value is read back from SharedPreferences, so it is the last confirmed state.
    if (stateChanged) {
      Analytics.getInstance().logEvent("comment_setting", "update_setting",
          SharedPrefsHelper.getInt("comment_setting_state", -1));
    }
  }
}
