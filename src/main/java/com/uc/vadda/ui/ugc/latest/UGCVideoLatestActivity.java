/*
 * Opens a screen that holds one UGCVideoLatestFragment under a header. start puts title, refer and
 * moreParam into the intent and logs an entry event. onCreate reads them back and titles the
 * header, falling back to "Latest" when the title is null or empty. It then hands refer and
 * moreParam to the fragment.
 */
package com.uc.vadda.ui.ugc.latest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.widgets.header.HeaderView;

public class UGCVideoLatestActivity extends BaseFragmentActivity {

    private HeaderView headerView;

    private UGCVideoLatestFragment fragment;

    private String title;
    private String refer;
    private String moreParam;

    public static void start(Context context, String title, String refer, String moreParam) {
        Intent intent = new Intent(context, UGCVideoLatestActivity.class);
        intent.putExtra("key_title", title);
        intent.putExtra("key_refer", refer);
        intent.putExtra("more_param", moreParam);
        context.startActivity(intent);

        // Logged only on the caller's side, so each start call counts once even if the activity is
        // later recreated.
        Analytics.getInstance().logEvent("ugc_video_latest_enter", "refer", refer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // These extra keys must match those written in start; a missing extra leaves the field
        // null.
        if (intent != null) {
            title = intent.getStringExtra("key_title");
            refer = intent.getStringExtra("key_refer");
            moreParam = intent.getStringExtra("more_param");
        }

        setContentView(R.layout.ugc_video_latest_activity);

        headerView = (HeaderView) findViewById(R.id.header_view);
        headerView.setTitle(TextUtils.isEmpty(title) ? "Latest" : title);
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FragmentManager manager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the earlier fragment under
        // this tag, so reusing it avoids adding a second copy to root_view. refer and moreParam
        // reach only a newly created fragment.
        final Fragment f = manager.findFragmentByTag(UGCVideoLatestFragment.class.getSimpleName());
        if (f != null && f instanceof UGCVideoLatestFragment) {
            fragment = (UGCVideoLatestFragment) f;
        } else {
            fragment = UGCVideoLatestFragment.newInstance(refer, moreParam);
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(R.id.root_view, fragment, UGCVideoLatestFragment.class.getSimpleName());
            ft.commit();
        }
    }
}
