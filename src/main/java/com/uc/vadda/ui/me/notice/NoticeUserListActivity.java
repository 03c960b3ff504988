/*
 * Shows every user behind one grouped notice, received as a serialized UserMsg in the "UserMsg"
 * intent extra. onCreate checks the extra and then builds the header and list, passing the
 * message's user list to a NoticeUserAdapter. When a follow event arrives on the main thread, the
 * handler writes the new follow state into the matching users held by userMsg and asks the adapter
 * to redraw. Tapping a row opens that user's profile.
 */
package com.uc.vadda.ui.me.notice;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.uc.vadda.R;
import com.uc.vadda.common.eventbus.BaseEventBusActivity;
import com.uc.vadda.entity.User;
import com.uc.vadda.entity.UserMsg;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.widgets.header.HeaderView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoticeUserListActivity extends BaseEventBusActivity {

    private HeaderView headerView;
    private ListView listView;

    private NoticeUserAdapter adapter;
    private UserMsg userMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_user_list_activity);

        // The activity closes before any view setup if the extra is null, mtype is zero or
        // negative, or the user list is null or empty. This is why initViews can assume a
        // non-empty list.
        userMsg = (UserMsg) getIntent().getSerializableExtra("UserMsg");
        if (userMsg == null || userMsg.getMtype() <= 0 || userMsg.getListUser() == null || userMsg.getListUser().isEmpty()) {
            finish();
            return;
        }

        initViews();
    }

    /**
     * Matches users by uid against the event's user id and stores the follow flag as a string in
     * Rs; adapter is only assigned in initViews, and any exception raised while updating is caught
     * and printed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(final UGCFollowEvent event){
        if(event != null){
            try {
                if(userMsg != null
                        && userMsg.getListUser() != null && ! userMsg.getListUser().isEmpty()) {
                    for (User user : userMsg.getListUser()) {
                        if (user.getUid().equals(event.mUesrId)) {
                            user.setRs(String.valueOf(event.mFollowFlag));
                        }
                    }
                }

                adapter.notifyDataSetChanged();

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void initViews(){
        headerView = (HeaderView)findViewById(R.id.header_view);
        // count is the size of the non-empty list checked in onCreate.
        int count = userMsg.getListUser().size();
        // A title is only set for likes (mtype 2) and follows (mtype 5); other types keep the
        // header's default title.
        if (userMsg.getMtype() == 2) {
            headerView.setTitle(count + " Users likes your video");
        }else if (userMsg.getMtype() == 5) {
            headerView.setTitle(count + " Users followed you");
        }
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NoticeUserListActivity.this.finish();
            }
        });


        listView = (ListView)findViewById(R.id.lvNotice);
        adapter = new NoticeUserAdapter(this,userMsg.getListUser());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    // The clicked entry is cast to User; any exception while reading it or opening
                    // the profile is caught and printed, and the profile is opened with an empty
                    // page name.
                    User user = (User) adapter.getItem(position);
                    NavigationUtils.openUserInfo(NoticeUserListActivity.this, user.getUid(),"");

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

}
