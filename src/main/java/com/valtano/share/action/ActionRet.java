/*
 * Holds the outcome records ShareDispatcher reads: Result for any action, and LoginResult, which
 * adds the user. Both are filled through the package-private fill; error is not set by create but
 * assigned by the caller afterwards, as Platform.notifyError does for failures.
 */
package com.valtano.share.action;

import com.valtano.share.bean.UserInfo;
import com.valtano.share.net.AbstractException;

/**
 * Results of actions as ShareDispatcher reads them: the platform name, action type, action key
 * (seqNum), status ("result_success", "result_failed" or "result_cancle") and the error of a failure.
 */
public class ActionRet {

    public static class Result {
        public String platformName;
        public int actionType;
        public int seqNum;
        public String status;
        public AbstractException error;

        public static Result create(String platformName, int type, int key, String status) {
            Result r = new Result();
            r.fill(platformName, type, key, status);
            return r;
        }

        /**
         * The key argument is stored as seqNum, so a result matches its Action by sequence number.
         */
        void fill(String platformName, int type, int key, String status) {
            this.platformName = platformName;
            actionType = type;
            seqNum = key;
            this.status = status;
        }
    }

    public static class LoginResult extends Result {
        public UserInfo userInfo;

        public static LoginResult create(String platformName, int type, int key, String status, UserInfo userInfo) {
            LoginResult r = new LoginResult();
            r.fill(platformName, type, key, status);
            r.userInfo = userInfo;
            return r;
        }
    }
}
