/*
 * Pairs each supported UI language with its code; the constant names equal the codes, so name()
 * and getLanguageCode() give the same text.
 */
package com.uc.vadda.manager;

/**
 * The UI languages whose codes are stored as uc_lang.
 */
public class LanguageType {

    public enum Language {
        en("en"),
        in("in");

        private final String languageCode;

        Language(String languageCode) {
            this.languageCode = languageCode;
        }

        public String getLanguageCode() {
            return languageCode;
        }
    }
}
