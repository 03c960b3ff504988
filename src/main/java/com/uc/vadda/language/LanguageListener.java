/*
 * Callback that LanguageManager runs after a new app language is applied.
 */
package com.uc.vadda.language;

public interface LanguageListener {
    void onLanguageChanged();
}
