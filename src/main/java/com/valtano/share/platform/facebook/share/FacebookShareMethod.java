/*
 * Handles share actions of type 1 whose ShareParams have share type 2. It builds a feed-dialog
 * intent for the Facebook app and, when nothing can be launched, opens the m.facebook.com feed
 * dialog in a web dialog instead. App results come back through onActivityResult under request
 * code 10002. The web dialog's bundle is wrapped in an Intent so both paths use handleShareResult,
 * which turns the protocol data into success, cancel or error on the platform.
 */
package com.valtano.share.platform.facebook.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.valtano.share.action.Action;
import com.valtano.share.action.ActionRet;
import com.valtano.share.action.ShareAction;
import com.valtano.share.bean.ShareParams;
import com.valtano.share.core.error.CodedResultException;
import com.valtano.share.core.error.ServerException;
import com.valtano.share.net.AbstractException;
import com.valtano.share.platform.FacebookPlatform;
import com.valtano.share.platform.PlatformMethodHandler;
import com.valtano.share.platform.facebook.protocol.FacebookProtocolUtils;
import com.valtano.share.platform.facebook.FacebookWebDialog;
import com.valtano.share.platform.page.WebDialogListener;

import java.net.URLEncoder;
import java.util.UUID;

public class FacebookShareMethod extends PlatformMethodHandler<FacebookPlatform> {

    private FacebookPlatform platform;

    public FacebookShareMethod(FacebookPlatform platform) {
        super(platform);
        this.platform = platform;
    }

    /**
     * Returns true for a type-1 action only when it is a ShareAction. A type-1 action of another
     * class, like any other type, returns false. True is still returned when handleShareAction
     * later does nothing.
     */
    @Override
    public boolean handleAction(Action action) {
        boolean result = false;
        switch (action.getType()) {
            case 1:
                if (action instanceof ShareAction) {
                    result = true;
                    handleShareAction(((ShareAction) action));
                }
                break;
        }
        return result;
    }

    // 分享
    private void handleShareAction(ShareAction action) {
        if (action.getShareParams() != null) {
            ShareParams params = action.getShareParams();
            // Only share type 2 is handled. Other types and null params neither share nor notify.
            if (params.getShareType() == 2) {
                if (!shareViaApp(params)) {
                    shareViaWeb(params);
                }
            }
        }
    }

    /**
     * Returns false for a null intent or an ActivityNotFoundException, which makes
     * handleShareAction fall back to the web dialog.
     */
    protected boolean startIntent(Intent intent, int requestCode) {
        boolean ok = false;
        if (intent != null) {
            try {
                platform.getActivityLauncher().startActivityForResult(intent, requestCode);
                ok = true;
            } catch (ActivityNotFoundException ex) {
            }
        }

        return ok;
    }

    // 访问facebook app
    private boolean shareViaApp(ShareParams params) {
        // An explicit package plus the platform activity action aims the intent at the installed
        // Facebook app. The extras carry the protocol version, the FEED_DIALOG action and the app
        // id.
        Intent facebookApp = new Intent();
        facebookApp.setAction("com.facebook.platform.PLATFORM_ACTIVITY");
        facebookApp.setPackage("com.facebook.katana");
        facebookApp.addCategory(Intent.CATEGORY_DEFAULT);
        facebookApp.putExtra("com.facebook.platform.protocol.PROTOCOL_VERSION", 20160327)
                .putExtra("com.facebook.platform.protocol.PROTOCOL_ACTION", "com.facebook.platform.action.request.FEED_DIALOG")
                .putExtra("com.facebook.platform.extra.APPLICATION_ID", platform.getAppId());
        // Each share attempt gets a new random UUID as action_id in the bridge args.
        Bundle bridgeArgs = new Bundle();
        bridgeArgs.putString("action_id", UUID.randomUUID().toString());
        facebookApp.putExtra("com.facebook.platform.protocol.BRIDGE_ARGS", bridgeArgs);
        // The method args carry the link, the share text as TITLE and the image URL, with
        // DATA_FAILURES_FATAL set to false.
        Bundle args = new Bundle();
        args.putBoolean("DATA_FAILURES_FATAL", false);
        args.putString("LINK", params.getLinkUrl());
        args.putString("TITLE", params.getText());
        args.putString("IMAGE", params.getImgUrl());
        facebookApp.putExtra("com.facebook.platform.protocol.METHOD_ARGS", args);


        // Whatever resolveActivityIntent returns is launched with request code 10002. A null
        // intent or a failed launch returns false.
        return startIntent(FacebookProtocolUtils.resolveActivityIntent(platform.getContext(), facebookApp), 10002);
    }

    // 访问H5界面
    private void shareViaWeb(ShareParams params) {
        StringBuilder buff = new StringBuilder("https://m.facebook.com/v2.8/dialog/feed?");
        buff.append("&name=").append(URLEncoder.encode(params.getText() == null ? "" : params.getText()))
                .append("&app_id=").append(platform.getAppId())
                .append("&link=").append(URLEncoder.encode(params.getLinkUrl()))
                .append("&picture=").append(URLEncoder.encode(params.getImgUrl() == null ? "" : params.getImgUrl()))
                .append("&sdk=").append("sdk=android-4.16.1")
                .append("&redirect_uri=").append(URLEncoder.encode("fbconnect://success"));
        String url = buff.toString();
        // On success, the dialog bundle is copied into the extras of a new Intent so
        // handleShareResult can read it with the same FacebookProtocolUtils helpers as an app
        // result.
        new FacebookWebDialog().show(platform.getActivity(), null, url, new WebDialogListener() {
            @Override
            public void onCancel() {
                platform.notifyCancel();
            }

            @Override
            public void onComplete(Bundle values, AbstractException e) {
                if (e == null) {
                    Intent intent = new Intent();
                    intent.putExtras(values);
                    handleShareResult(intent);
                } else {
                    platform.notifyError(e);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10002 is handled. A null data Intent is reported as error 22005
        // whatever the resultCode; otherwise resultCode is not checked.
        if (10002 == requestCode) {
            if (data == null) {
                platform.notifyError(new CodedResultException("Facebook", 22005, "分享失败，Intent data 为空"));
            } else {
                handleShareResult(data);
            }
        }
    }

    /**
     * Error data is checked first. A ServerException is reported as a cancel, and any other
     * exception as an error. With no error, the completion status in the success bundle decides
     * the outcome: null or post means success, cancel means cancel, and anything else is error
     * 22006. A null success bundle sends no notification.
     */
    private void handleShareResult(Intent data) {
        AbstractException exception = FacebookProtocolUtils.getExceptionFromErrorData(FacebookProtocolUtils.getErrorData(data));
        if (exception != null) {
            if (exception instanceof ServerException) {
                platform.notifyCancel();
            } else {
                platform.notifyError(exception);
            }
        } else {
            Bundle extra = FacebookProtocolUtils.getSuccessResults(data);
            if (extra != null) {
                final String status = FacebookProtocolUtils.getCompletionStatus(extra);
                if (status == null || "post".equalsIgnoreCase(status)) {
                    ActionRet.Result result = ActionRet.Result.create(platform.getPlatformName(),
                            platform.getActionType(), platform.getActionTag(), "result_success");
                    platform.notifyResult(result);
                } else if ("cancel".equalsIgnoreCase(status)) {
                    platform.notifyCancel();
                } else {
                    platform.notifyError(new CodedResultException("Facebook", 22006, "facebook 分享result 数据出错"));
                }
            }
        }
    }
}
