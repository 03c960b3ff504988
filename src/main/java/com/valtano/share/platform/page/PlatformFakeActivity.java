/*
 * Receives intents whose URI scheme starts with "line", passes them to PlatformRegistry for
 * dispatch, and closes at once without a layout.
 */
package com.valtano.share.platform.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.valtano.share.core.PlatformRegistry;

public class PlatformFakeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            try {
                String scheme = intent.getScheme();
                //处理LINE回调
                if (!TextUtils.isEmpty(scheme) && scheme.startsWith("line")) {
                    PlatformRegistry.getInstance().dispatchIntent(intent);
                }
            } catch (Throwable e) {

            } finally {
                // finish is in finally, so the activity closes whether the scheme matches, is
                // missing, or dispatch throws.
                finish();
            }
        } else {
            finish();
        }
    }
}
