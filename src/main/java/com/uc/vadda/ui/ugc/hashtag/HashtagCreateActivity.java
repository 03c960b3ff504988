/*
 * Hosts the hashtag creation screen in a transparent window and wires a HashtagCreateView and a
 * HashtagCreatePresenter together, filling the input with the optional "hint_tag" intent extra.
 * Resume, pause and destroy are passed to the presenter as start, stop and destroy.
 */
package com.uc.vadda.ui.ugc.hashtag;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseFragmentActivity;

/**
 * 创建/录制话题
 */
public class HashtagCreateActivity extends BaseFragmentActivity {
    private HashtagCreatePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hashtag_create);
        getWindow().setFormat(PixelFormat.TRANSPARENT); //透明
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        // The view looks up its widgets in this activity, so it must be built after
        // setContentView.
        presenter = new HashtagCreatePresenter(new HashtagCreateView(this, getIntent().getStringExtra("hint_tag")));
        presenter.create(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one HashtagCreateView passes when it opens the record screen; a
        // successful recording closes this screen and passes RESULT_OK to its caller.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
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
}
