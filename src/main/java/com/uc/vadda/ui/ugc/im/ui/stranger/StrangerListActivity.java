/*
 * Shows the chat list from the layout in stranger mode, under a titled header with a back button.
 * The activity takes the view's presenter and drives it through the lifecycle: create in onCreate,
 * start on resume, stop on pause and destroy on destroy.
 */
package com.uc.vadda.ui.ugc.im.ui.stranger;

import android.os.Bundle;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.ui.ugc.im.ui.chatlist.ChatListPresenter;
import com.uc.vadda.ui.ugc.im.ui.chatlist.ChatListView;
import com.uc.vadda.widgets.header.HeaderView;

 public class StrangerListActivity extends BaseActivity {

    ChatListPresenter presenter;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_stranger_chat);
         initTitleBar();
         ChatListView chatListView = (ChatListView) findViewById(R.id.chat_list);
         presenter = chatListView.getPresenter();
         // Set before create so the presenter is in stranger mode from its first step.
         presenter.setStrangerMode(true);
         presenter.create(savedInstanceState);
     }

     private void initTitleBar() {
         HeaderView headerView = (HeaderView) findViewById(R.id.title_bar);
         headerView.setTitleRes(R.string.chat_list_stranger_title);
         headerView.setBackClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 finish();
             }
         });
     }

     @Override
     protected void onResume() {
         super.onResume();
         // Paired with stop in onPause, so the presenter is started only while the screen is in
         // the foreground.
         presenter.start();
     }

     @Override
     protected void onPause() {
         super.onPause();
         presenter.stop();
     }

     @Override
     protected void onDestroy() {
         super.onDestroy();
         presenter.destroy();
     }
}
