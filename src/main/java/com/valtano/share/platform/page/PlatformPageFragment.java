/*
 * Base for pages shown in PlatformAssistActivity. It holds an optional PageListener for subclasses
 * to notify, and registers itself with its host activity.
 */
package com.valtano.share.platform.page;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

public abstract class PlatformPageFragment extends Fragment {


    protected PageListener listener;
    protected PageAttachListener pageHost;

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    @Override
    public void  setUserVisibleHint(boolean attached) {
        super.setUserVisibleHint(attached);
        Activity parent = getActivity();
        if (parent instanceof PageAttachListener) {
            pageHost = (PageAttachListener) parent;
        }
        if (pageHost != null) {
            pageHost.attachPage(this);
        }
    }


    protected abstract void onIntent(Intent intent);

    protected abstract boolean onBackPressed();

    public interface PageAttachListener {
        void attachPage(PlatformPageFragment page);
    }

}
