package com.uc.vadda.operate.abtest.action;

import com.uc.vadda.util.log.Logger;
import com.uc.vadda.operate.abtest.IAbTestAction;

import java.util.Map;

/**
 * Action that only logs "doAbTest" under tag "TestB" when dispatched and reads nothing from
 * params.
 */
public class AbTestActionB implements IAbTestAction {
    @Override
    public void doAbTest(Map<String, Object> params) {
        Logger.logObject("TestB", "doAbTest");
    }
}
