/*
 * Shows the language picker only once. It expects a WelcomeActivity under the "activity" key and
 * replaces that activity's content with a LanguageView driven by a LanguagePresenter. It then
 * records "wel_la_show", so later calls return early.
 */
package com.uc.vadda.welcome.abtest;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.operate.abtest.IAbTestAction;
import com.uc.vadda.welcome.WelcomeActivity;
import com.uc.vadda.welcome.language.LanguagePresenter;
import com.uc.vadda.welcome.language.LanguageView;

import java.util.Map;

public class LanguageAbTestAction implements IAbTestAction {
    @Override
    public void doAbTest(Map<String, Object> context) {
        WelcomeActivity activity = (WelcomeActivity) context.get("activity");
        if (AppConfig.getBoolean("wel_la_show", false)) {
            return;
        }
        LanguageView view = new LanguageView(activity);
        activity.setContentView(view);

        LanguagePresenter presenter = new LanguagePresenter(activity, view);
        // The presenter is handed to the activity so that its back presses and onDestroy reach the
        // picker.
        activity.setPresenter(presenter);
        presenter.initData();

        AppConfig.putBoolean("wel_la_show", true);
    }
}
