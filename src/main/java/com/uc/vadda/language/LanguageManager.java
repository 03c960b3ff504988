/*
 * Keeps the fixed list of four supported languages and the selected index in one lazily created
 * instance shared by the whole process. The first read of the selection resolves it from the
 * stored "language" value, or from the device locale when that is empty, and writes the result
 * back. Setting a language by code or by index stores it, puts a matching Locale into the JVM
 * default and the Resources configuration, and then notifies listeners. Listeners are held through
 * weak references, so registering does not by itself keep a listener reachable.
 */
package com.uc.vadda.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.uc.vadda.common.AppConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Manage app language
 */

public class LanguageManager {
    /**
     * Starts at 0, so when no supported code matches, the selection falls back to the first entry,
     * "en".
     */
    private int selectedIndex;
    /**
     * Makes loadSelection resolve the selection only once; afterwards selectedIndex is changed
     * only by the setters.
     */
    private boolean initialized;

    private List<LanguageOption> languages;
    private List<WeakReference<LanguageListener>> listeners;

    private LanguageManager() {
        languages = new ArrayList<>();
        languages.add(new LanguageOption("en", "English(IN)"));
        languages.add(new LanguageOption("in", "English(ID)"));
        languages.add(new LanguageOption("hi", "हिन्दी"));
        languages.add(new LanguageOption("pa", "ਪੰਜਾਬੀ"));

        listeners = new ArrayList<>();
    }

    public static LanguageManager getInstance() {
        return Holder.instance;
    }

    public List<LanguageOption> getLanguages() {
        return languages;
    }

    public int getSelectedIndex() {
        loadSelection();
        return selectedIndex;
    }

    public String getCurrentLanguageName() {
        return languages.get(getSelectedIndex()).getLabel();
    }

    public void loadSelection() {
        if (!initialized) {
            String codeInConfig = AppConfig.readValue("language");
            // Example: a stored value of "" on a Hindi device gives "hi" and index 2, while a
            // French device gives "fr", matches nothing and keeps index 0.
            String currentCode = (TextUtils.isEmpty(codeInConfig) ? Locale.getDefault().getLanguage() : codeInConfig);

            int size = languages.size();
            for (int i = 0; i < size; i++) {
                if (languages.get(i).getCode().equals(currentCode)) {
                    selectedIndex = i;
                    break;
                }
            }
            // Writing the resolved code back means later reads of "language", such as the
            // analytics events, see a supported code rather than an empty value.
            AppConfig.writeValue("language", languages.get(selectedIndex).getCode());
            initialized = true;
        }

    }

    public void setLanguageByCode(Context context, String useCode) {
        for (int i = 0; i < languages.size(); i++) {
            if (useCode.equals(languages.get(i).getCode())) {
                selectedIndex = i;
                break;
            }
        }

        // Storing before applyLocale matters on first use: applyLocale calls getSelectedIndex,
        // which may run loadSelection, and that reads this stored value back. An unmatched code
        // leaves selectedIndex unchanged but is still stored here.
        AppConfig.writeValue("language", useCode);
        applyLocale(context);

        // Null entries and references whose listener has been collected are skipped; they stay in
        // the list.
        for(WeakReference<LanguageListener> wr : listeners) {
            if (wr == null) {
                continue;
            }
            LanguageListener listener = wr.get();
            if (listener != null) {
                listener.onLanguageChanged();
            }
        }
    }

    /**
     * There is no range check; an out-of-range index throws IndexOutOfBoundsException from get
     * after selectedIndex has already been assigned.
     */
    public void setLanguageByIndex(Context context, int index) {
        selectedIndex = index;
        AppConfig.writeValue("language", languages.get(selectedIndex).getCode());
        applyLocale(context);

        for(WeakReference<LanguageListener> wr : listeners) {
            if (wr == null) {
                continue;
            }
            LanguageListener listener = wr.get();
            if (listener != null) {
                listener.onLanguageChanged();
            }
        }
    }

    /**
     * Changes both the process-wide default Locale and the given context's Resources, then returns
     * that same context.
     */
    public Context applyLocale(Context context) {
        final LanguageOption language = languages.get(getSelectedIndex());
        String code = language.getCode();

        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;

        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context;
    }

    public void addListener(LanguageListener listener) {
        // Duplicates are not filtered, so the same listener registered twice is notified twice.
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Holder is initialized on the first getInstance call, and JVM class initialization creates
     * the single instance exactly once, even across threads.
     */
    private static class Holder {
        private static LanguageManager instance = new LanguageManager();
    }
}
