/*
 * Reads refer and topic from the intent extras, then builds PropagandaPresenter2 around a
 * PropagandaPresenter and a PropagandaView2. It forwards the lifecycle to that presenter: create
 * once, start on every resume, stop on every pause and destroy at the end.
 */
package com.uc.vadda.ui.ugc.propaganda.entrance;

import android.content.Intent;
import android.os.Bundle;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaKeys;

/**
 * 活动页 (route /Propaganda, Router type "operation"): the header, rules, the user's best topic and
 * the rank tabs of the campaign named by the "topic" extra.
 * Scene: activity_main
 */
public class PropagandaActivity extends BaseFragmentActivity {
    private PropagandaPresenter2 presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.propaganda_activity);
        String topic = null;
        Intent intent = getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            // Read before the presenter is built, since its constructor reads PropagandaKeys.refer.
            if (extras.containsKey("refer")) {
                PropagandaKeys.refer = extras.getString("refer");
            }
            // topic stays null when there are no extras or no topic extra.
            topic = extras.getString("topic");
        }
        presenter = new PropagandaPresenter2(this, new PropagandaPresenter(), new PropagandaView2(this), topic);
        presenter.create(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    protected void onPause() {
        // Stopped before the base pause runs, the reverse of onResume's order.
        presenter.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }
}
