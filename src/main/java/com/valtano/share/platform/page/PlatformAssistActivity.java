/*
 * Hosts a platform's assist page fragment in its own activity. start builds an intent with a fixed
 * action and the platform key. onCreate reads them back, looks the platform up in PlatformRegistry
 * and puts its assist page into the root container. The current page is kept so that new intents
 * and back presses reach it, and a fragment can also register itself through attachPage.
 */
package com.valtano.share.platform.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentActivity;

import com.valtano.share.core.PlatformRegistry;
import com.valtano.share.platform.Platform;
import com.uc.vadda.R;

public class PlatformAssistActivity extends FragmentActivity implements PlatformPageFragment.PageAttachListener {


    private PlatformPageFragment currentPage;

    //打开一个Activity页承载PlatformPageFragment
    public static void start(Context context,int platformKey ) {
        if (context == null) return;
        Intent intent = new Intent(context, PlatformAssistActivity.class);
        // NEW_TASK lets callers start this from a non-activity context such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.valtano.share.platform.openAssitPage");
        Bundle bundle = new Bundle();
        bundle.putInt("platformKey",platformKey);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_platform_assist);
        handleIntent(getIntent());
    }

    //处理从启动Activity的Intent对象，完成对应的PlatformAssitPage的装配
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if ("com.valtano.share.platform.openAssitPage".equals(intent.getAction())) {
            // A missing key yields -1. If no platform or assist page is found, nothing is added
            // and the container stays empty.
            int platformKey = intent.getIntExtra("platformKey",-1);
            Platform platform = PlatformRegistry.getInstance().getPlatform(platformKey);
            if (platform == null || platform.getAssistPage() == null) return;
            currentPage = platform.getAssistPage();
            // replace, not add, keeps at most one page in root_container.
            getSupportFragmentManager().beginTransaction().replace(R.id.root_container, platform.getAssistPage()).commit();
        }
    }





    @Override
    protected void onNewIntent(Intent intent) {
        // onNewIntent does not replace getIntent(), so the page receives the new intent only
        // through this call.
        if (currentPage != null) {
            currentPage.onIntent(intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }


    // 返回键先交由当前页面处理，页面未处理时调用super
    @Override
    public void onBackPressed() {
        // A true result from the page consumes the press. A false result, or no page, falls
        // through to the default handling.
        if (currentPage != null && currentPage.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void attachPage(PlatformPageFragment page) {
        // Called by PlatformPageFragment on each visibility-hint change; the last caller wins.
        this.currentPage = page;
    }
}
