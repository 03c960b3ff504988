/*
 * Lists the feature variants the program knows, as FeatureEntry records grouped by name:
 * "language" has two, "test_abtest" three and "record_entry" four, each with its own priority and
 * target class.
 */
package com.uc.vadda.feature;

import com.uc.vadda.operate.abtest.action.AbTestActionA;
import com.uc.vadda.operate.abtest.action.AbTestActionB;
import com.uc.vadda.operate.abtest.action.AbTestActionDefault;
import com.uc.vadda.ui.ugc.record.entry.EntryAbTestA;
import com.uc.vadda.ui.ugc.record.entry.EntryAbTestB;
import com.uc.vadda.ui.ugc.record.entry.EntryAbTestC;
import com.uc.vadda.ui.ugc.record.entry.EntryAbTestD;
import com.uc.vadda.welcome.abtest.LanguageAbTestAction;
import com.uc.vadda.welcome.abtest.NoopAbTestAction;

import java.util.ArrayList;
import java.util.List;

/**
 * <p> Feature 注册器 </p>
 *
 */
public final class FeatureRegistry {

    /**
     * Builds a fresh list on every call, so callers may change it without affecting later calls.
     * Entries keep insertion order: grouped by name but not sorted by priority.
     */
    public List<FeatureEntry> getFeatureEntries() {
        List<FeatureEntry> allFeatures = new ArrayList<>();
        //初始化所有entry
        allFeatures.add(FeatureEntry.create("language", 0, LanguageAbTestAction.class));
        allFeatures.add(FeatureEntry.create("language", 1, NoopAbTestAction.class));

        // Integer.MAX_VALUE is the priority of one entry in this group and one in record_entry,
        // while "language" has no such entry.
        allFeatures.add(FeatureEntry.create("test_abtest", Integer.MAX_VALUE, AbTestActionDefault.class));
        allFeatures.add(FeatureEntry.create("test_abtest", 0, AbTestActionA.class));
        allFeatures.add(FeatureEntry.create("test_abtest", 1, AbTestActionB.class));

        allFeatures.add(FeatureEntry.create("record_entry", Integer.MAX_VALUE, EntryAbTestD.class));
        allFeatures.add(FeatureEntry.create("record_entry", 0, EntryAbTestA.class));
        allFeatures.add(FeatureEntry.create("record_entry", 1, EntryAbTestB.class));
        allFeatures.add(FeatureEntry.create("record_entry", 2, EntryAbTestC.class));

        return allFeatures;
    }
}
