/*
 * Hosts the chat screen and forwards its lifecycle to a ChatPresenter built in onCreate: the
 * launch extras (or null) go to create, each resume calls start, and destroy runs before the base
 * teardown.
 */
package com.uc.vadda.ui.ugc.im.ui.chat;

import android.content.Intent;
import android.os.Bundle;

import com.uc.vadda.common.BaseFragmentActivity;

public class ChatActivity extends BaseFragmentActivity {
    private ChatPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ChatPresenter(this);

        Intent intent = getIntent();
        presenter.create(intent == null ? null : intent.getExtras());
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        presenter.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back press finishes the screen only when no emoji panel was hidden.
        if(!presenter.hideEmojiPanelIfShown()){
            super.onBackPressed();
        }
    }
}
