/*
 * Pure data holder with no logic. style stays null until filled, and each image field pairs a
 * normal background with its pressed or highlighted one.
 */
package com.uc.vadda.ui.ugc.record.config;

import com.uc.vadda.operate.ItemRange;

/**
 * One A/B item of the operate resource "record_entry": which record entry style the feed shows
 * and the images it uses.
 */
public class EntryConfig extends ItemRange {
    public EntryStyleConfig style;

    public static class EntryStyleConfig {
        public int entryStyle;
        public boolean forceUpdate;
        public String hashtagEntryBgNormal;
        public String hashtagEntryBgPress;
        public String topicEntryBgNormal;
        public String topicEntryBgPress;
        public String mainEntryBgNormal;
        public String mainEntryBgPress;
        public String mainEntryBgHighLight;
        public String mainEntryTipsBg;
    }
}
