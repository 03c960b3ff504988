/*
 * Reads the type, platform name and sequence number once from a Bundle; create() picks ShareAction
 * for type 1 so the share parameters are read too.
 */
package com.valtano.share.action;

import android.os.Bundle;
import android.text.TextUtils;

import com.valtano.share.core.PlatformRegistry;

/**
 * One login (type 0) or share (type 1) request on a platform, keyed by the dispatcher's sequence
 * number: getSeqNum() is the key, getPlatformName() the platform name, hasPlatformName() tells
 * whether it can run, start() starts it.
 */
public class Action {
    private final int type;
    private final String platformName;
    private final int seqNum;

    public Action(Bundle bundle) {
        // Bundle.getInt gives 0 for a missing key, so a Bundle without actionId builds a login
        // action, and one without seqNum gets key 0.
        type = bundle.getInt("actionId");
        platformName = bundle.getString("platformName");
        seqNum = bundle.getInt("seqNum");
    }

    public static Action create(Bundle bundle) {
        return bundle.getInt("actionId") == 1 ? new ShareAction(bundle) : new Action(bundle);
    }

    public int getType() {
        return type;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public String getPlatformName() {
        return platformName;
    }

    public boolean hasPlatformName() {
        // False for both a null and an empty name.
        return !TextUtils.isEmpty(platformName);
    }

    public void start() {
        PlatformRegistry.getInstance().register(this);
    }
}
