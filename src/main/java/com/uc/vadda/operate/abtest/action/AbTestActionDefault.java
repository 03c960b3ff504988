package com.uc.vadda.operate.abtest.action;

import com.uc.vadda.util.log.Logger;
import com.uc.vadda.operate.abtest.IAbTestAction;

import java.util.Map;

/**
 * Action that only logs under tag "TestDefault"; params is never read, so the null map from
 * runFallback is never touched.
 */
public class AbTestActionDefault implements IAbTestAction {
    @Override
    public void doAbTest(Map<String, Object> params) {
        Logger.logObject("TestDefault", "doAbTest");
    }
}
