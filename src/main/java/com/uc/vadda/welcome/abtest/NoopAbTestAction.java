/*
 * An IAbTestAction whose doAbTest ignores its context and does nothing.
 */
package com.uc.vadda.welcome.abtest;

import com.uc.vadda.operate.abtest.IAbTestAction;

import java.util.Map;

public class NoopAbTestAction implements IAbTestAction {
    @Override
    public void doAbTest(Map<String, Object> context) {

    }
}
