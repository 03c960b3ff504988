/*
 * Pairs a language code, compared with stored and device locale codes, with the label shown for
 * it.
 */
package com.uc.vadda.language;

public class LanguageOption {
    private String code;
    private String label;

    public LanguageOption(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
