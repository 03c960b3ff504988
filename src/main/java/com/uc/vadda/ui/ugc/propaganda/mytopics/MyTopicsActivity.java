/*
 * Hosts the topic list screen: it reads the launching intent's extras, builds the model, view and
 * presenter, and forwards its lifecycle callbacks to the presenter. The presenter is created in
 * onCreate, so onResume, onPause and onDestroy all rely on it existing, and a result with request
 * code 1 and RESULT_OK is passed back to the caller and closes the screen.
 */
package com.uc.vadda.ui.ugc.propaganda.mytopics;

import android.content.Intent;
import android.os.Bundle;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaKeys;

/**
 * 我的话题页。
 * Scene: activity_userrank
 * Reported Event:
 * mylist_page_show
 * mylist_page_click
 */
public class MyTopicsActivity extends BaseFragmentActivity {

    //目标话题id,我的话题业务线，从其他业务点击入口，传给当前 Activity
    private Bundle extras;
    /**
     * Topic id from the intent's "topic" extra; it stays null when the intent carries no extras
     * and is handed to the presenter as is.
     */
    private String topic;
    private MyTopicsPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.propaganda_mytopics_activity);
        // Extras must be read before the presenter is built, because the view, the presenter and
        // the static refer value all take what is read here.
        readIntentExtras();
        presenter = new MyTopicsPresenter(this, new MyTopicsModel(), new MyTopicsView(this, extras), topic);
        presenter.create(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    protected void onPause() {
        presenter.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                this.extras = extras;
                if (this.extras.containsKey("refer")) {
                    // Stored in a static field shared by the propaganda screens, so the stat
                    // reporter built in the presenter's constructor right after picks it up.
                    PropagandaKeys.refer = this.extras.getString("refer");
                }
                topic = extras.getString("topic");
            }
        }
    }
}
