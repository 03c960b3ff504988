/*
 * Drives one action from start to a single result. start stores the action, creates the progress
 * page and opens PlatformAssistActivity keyed by the sequence number; when the page reports
 * creation, the handlers are offered the action in order, and activity results from the page go to
 * all of them. Every outcome, whether success, error, cancel, back or page close, ends in
 * notifyResult, which reports to ActionManager, drops the registry entry and closes the page.
 */
package com.valtano.share.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.valtano.share.action.Action;
import com.valtano.share.action.ActionManager;
import com.valtano.share.action.ActionRet;
import com.valtano.share.core.PlatformRegistry;
import com.valtano.share.net.AbstractException;
import com.valtano.share.open.ShareSdk;
import com.valtano.share.platform.page.PageListener;
import com.valtano.share.platform.page.PlatformAssistActivity;
import com.valtano.share.platform.page.PlatformPageFragment;
import com.valtano.share.platform.page.ProgressPageFragment;

import java.util.List;

/**
 * Runs one action of a sign-in or share platform. start(Action) opens PlatformAssistActivity with a
 * progress page; once the page exists the first method handler that takes the action runs it, and
 * its result is reported once through ActionManager, which closes the page. handleIntent(Intent)
 * hands an intent that reached the page on to onIntent.
 */
public abstract class Platform implements PageListener {
    protected Action action;
    protected ProgressPageFragment page;
    /**
     * Set by the first notifyResult so any later report, such as a back press or page close after
     * a result, is dropped.
     */
    private boolean finished;

    public abstract String getPlatformName();

    protected abstract List<PlatformMethodHandler> getMethodHandlers();

    public void start(Action action) {
        this.action = action;
        this.page = ProgressPageFragment.newInstance(this);
        PlatformAssistActivity.start(getContext(), action.getSeqNum());
    }

    public void handleIntent(Intent intent) {
        onIntent(intent);
    }

    public PlatformPageFragment getAssistPage() {
        return page;
    }

    public int getActionType() {
        // -1 when start has not run.
        return action == null ? -1 : action.getType();
    }

    public int getActionTag() {
        return action == null ? -1 : action.getSeqNum();
    }

    public Context getContext() {
        return ShareSdk.getApplicationContext();
    }

    public Activity getActivity() {
        return page == null ? null : page.getActivity();
    }

    /** Starts activities for results that come back to this platform through the page. */
    public Fragment getActivityLauncher() {
        return page;
    }

    public void notifyResult(ActionRet.Result result) {
        if (finished) {
            return;
        }
        finished = true;
        // The result goes to ActionManager before the registry entry under this sequence number is
        // removed.
        ActionManager.getInstance().finishAction(result);
        PlatformRegistry.getInstance().remove(getActionTag());
        // The page is closed only while it is attached to an activity.
        if (page != null && page.getActivity() != null) {
            page.closePage();
        }
    }

    public void notifyError(AbstractException e) {
        ActionRet.Result result = ActionRet.Result.create(getPlatformName(), getActionType(), getActionTag(), "result_failed");
        result.error = e;
        notifyResult(result);
    }

    public void notifyCancel() {
        notifyResult(ActionRet.Result.create(getPlatformName(), getActionType(), getActionTag(), "result_cancle"));
    }

    @Override
    public void onPageCreated() {
        for (PlatformMethodHandler handler : getMethodHandlers()) {
            if (handler != null && handler.handleAction(action)) {
                return;
            }
        }
        // No handler took the action, so it ends as a cancel.
        notifyCancel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PlatformMethodHandler handler : getMethodHandlers()) {
            if (handler != null) {
                // Every handler sees every result, so each must filter by its own request code.
                handler.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onIntent(Intent intent) {
    }

    @Override
    public void onPageClosed() {
        notifyCancel();
    }

    @Override
    public void onBack() {
        notifyCancel();
    }
}
