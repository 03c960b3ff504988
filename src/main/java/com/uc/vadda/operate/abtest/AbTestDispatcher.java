/*
 * Maps a resource code to action classes listed by FeatureRegistry and runs the chosen one through
 * reflection. The picked variant index is stored per resource code in shared preferences under
 * "abtest_" plus the code, and -1 means no pick. dispatch matches entries by name and compares
 * each entry's priority with the config's selectedIndex. runFallback instead looks for the entry
 * whose priority is Integer.MAX_VALUE.
 */
package com.uc.vadda.operate.abtest;

import com.uc.vadda.feature.FeatureEntry;
import com.uc.vadda.feature.FeatureRegistry;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.operate.ResourceConfig;
import com.uc.vadda.util.SharedPrefsHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AbTest Dispatcher, binds the resource operate trigger and corresponding action
 */

class AbTestDispatcher {

    /**
     * Entries from FeatureRegistry; the name is compared to a resource code, and the priority to
     * an item index or to Integer.MAX_VALUE.
     */
    private List<FeatureEntry> items;

    AbTestDispatcher() {
        loadItems();
    }

    void saveVariant(String resCode, int variant) {
        SharedPrefsHelper.putInt("abtest_" + resCode, variant);
    }

    int loadVariant(String resCode) {
        return SharedPrefsHelper.getInt("abtest_" + resCode, -1);
    }

    /**
     * Writes -1, the value loadVariant returns when nothing is stored, so the next pickVariant for
     * these codes rolls again.
     */
    void resetVariants(Set<String> resCodes) {
        for (String resCode : resCodes) {
            saveVariant(resCode, -1);
        }
    }

    void dispatch(String resCode, ResourceConfig operateConfigItem,
                  Map<String, Object> abtestParams) {
        boolean isDispatched = false;
        List<FeatureEntry> matchedItems = new ArrayList<>();

        for (FeatureEntry item : items) {
            if (resCode.equals(item.getName())) {
                matchedItems.add(item);
                // The first entry in registry order whose priority equals selectedIndex wins, and
                // the config item at that index is passed under "res_item".
                if (operateConfigItem.selectedIndex == item.getPriority()) {
                    isDispatched = true;
                    abtestParams.put("res_item", operateConfigItem.items.get
                            (operateConfigItem.selectedIndex));
                    invokeAction(item.getTargetClass(), abtestParams);
                    break;
                }
            }
        }

        // With no exact hit, a lone matching entry still runs: a single-item config passes item 0,
        // otherwise the entry's priority indexes the items. Two or more matches with no exact hit
        // run nothing.
        if (!isDispatched && matchedItems.size() == 1) {
            if (operateConfigItem.items.size() == 1) {
                abtestParams.put("res_item", operateConfigItem.items.get
                        (0));
            } else {
                // E.g. with 2 items and priority 2 the read would be past the end, so it logs and
                // returns without running anything.
                if (operateConfigItem.items.size() <= matchedItems.get(0).getPriority()) {
                    Logger.logObject("AbTestModel", "not found operate item");
                    return;
                }
                abtestParams.put("res_item", operateConfigItem.items.get
                        (matchedItems.get(0).getPriority()));
            }
            invokeAction(matchedItems.get(0).getTargetClass(), abtestParams);
        }
    }

    void runFallback(String resCode) {
        for (FeatureEntry item : items) {
            if (resCode.equals(item.getName()) &&
                    item.getPriority() == Integer.MAX_VALUE) {
                // The fallback action receives null instead of a params map.
                invokeAction(item.getTargetClass(), null);
                break;
            }
        }
    }

    private void loadItems() {
        this.items = new ArrayList<FeatureEntry>();
        this.items = new FeatureRegistry().getFeatureEntries();
    }

    private void invokeAction(Class clazz, Map<String, Object> abTestParam) {
        try {
            // The class needs a public no-argument constructor and a public doAbTest(Map); any
            // reflective failure is printed and swallowed.
            Object obj = clazz.newInstance();
            Method method = clazz.getMethod("doAbTest", Map.class);
            method.invoke(obj, abTestParam);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
