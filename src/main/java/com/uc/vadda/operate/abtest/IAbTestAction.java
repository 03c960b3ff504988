/*
 * Action contract; @Keep keeps doAbTest through shrinking because the dispatcher looks it up by
 * name.
 */
package com.uc.vadda.operate.abtest;

import android.support.annotation.Keep;

import java.util.Map;

public interface IAbTestAction {

    @Keep
    void doAbTest(Map<String, Object> params);
}
