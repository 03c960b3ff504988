/*
 * Drives the first-run language picker. It fills the view with English, Hindi and Punjabi,
 * preselects the saved language and applies each tapped language at once through LanguageManager.
 * On skip or confirm it starts MainActivity and logs the choice. Skip restores the language saved
 * before the picker opened; confirm keeps the last one applied.
 */
package com.uc.vadda.welcome.language;

import android.app.Activity;
import android.text.TextUtils;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.language.LanguageManager;
import com.uc.vadda.language.LanguageOption;
import com.uc.vadda.welcome.WelcomePresenter;

import java.util.ArrayList;
import java.util.List;

public class LanguagePresenter extends WelcomePresenter {
    private LanguageView view;
    private List<LanguageOption> languages = new ArrayList<LanguageOption>();
    private String savedLanguage;

    public LanguagePresenter(Activity activity, LanguageView view) {
        super(activity);
        this.view = view;
        view.setPresenter(this);
        // initialize language list
        languages.add(new LanguageOption("en", "English"));
        languages.add(new LanguageOption("hi", "हिन्दी"));
        languages.add(new LanguageOption("pa", "ਪੰਜਾਬੀ"));
        // Read once, here, so that onSkip can go back to the language in effect before any taps.
        savedLanguage = AppConfig.readValue("language");
        if (!TextUtils.isEmpty(savedLanguage)) {
            // A saved code that matches an option preselects it, so "pa" selects index 2; an empty
            // or unknown code falls through to index 0, English.
            for (int i = 0; i < languages.size(); i++) {
                if (savedLanguage.equals(languages.get(i).getCode())) {
                    this.view.setLanguages(languages, i);
                    Analytics.getInstance().logEvent("lan_guide", "action",
                            "lan_guide_show");
                    return;
                }
            }
        }
        this.view.setLanguages(languages, 0);
        Analytics.getInstance().logEvent("lan_guide", "action",
                "lan_guide_show");
    }

    void selectLanguage(int index) {
        LanguageManager.getInstance().setLanguageByCode(activity, languages.get(index).getCode());
    }

    void onSkip() {
        // revert language.
        if (!TextUtils.isEmpty(savedLanguage)) {
            LanguageManager.getInstance().setLanguageByCode(activity, savedLanguage);
        }
        startMain(true);
        Analytics.getInstance().logEvent("lan_guide", "action",
                "lan_guide_click", "pos", "skip","lang", AppConfig.readValue("language"));
    }

    void onConfirm() {
        startMain(true);
        Analytics.getInstance().logEvent("lan_guide", "action",
                "lan_guide_click", "pos", "ok","lang", AppConfig.readValue("language"));
    }

    @Override
    public boolean handleBackPressed() {
        // Returning true consumes back, so the picker can only be left through skip or confirm.
        return true;
    }
}
