package com.valtano.share.action;

import com.valtano.share.bean.UserInfo;
import com.valtano.share.net.AbstractException;

/**
 * Results of actions as ShareDispatcher reads them: b platform name, c action type, d action key,
 * e "result_success", "result_failed" or "result_cancle", f the error of a failure.
 */
public class ActionRet {

    public static class Result {
        public String b;
        public int c;
        public int d;
        public String e;
        public AbstractException f;

        public static Result create(String platformName, int type, int key, String status) {
            Result r = new Result();
            r.fill(platformName, type, key, status);
            return r;
        }

        void fill(String platformName, int type, int key, String status) {
            b = platformName;
            c = type;
            d = key;
            e = status;
        }
    }

    public static class LoginResult extends Result {
        public UserInfo a;

        public static LoginResult create(String platformName, int type, int key, String status, UserInfo userInfo) {
            LoginResult r = new LoginResult();
            r.fill(platformName, type, key, status);
            r.a = userInfo;
            return r;
        }
    }
}
