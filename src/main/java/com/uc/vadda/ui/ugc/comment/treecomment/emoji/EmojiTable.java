/*
 * Static lookup from bracketed emoji codes to drawable resources, split into a unicode table and
 * an IPL table that each fill themselves on first access. Filling a table also copies its entries
 * into combinedEmojis. getEmojiResId reads combinedEmojis only after ensureLoaded has forced both
 * tables in, so a lookup sees every code whichever table was touched first. Both tables are
 * LinkedHashMaps, so their key order is the insertion order below, and getEmojiKeys passes that
 * order on to the panel.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.emoji;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class EmojiTable {
    /**
     * Union of both tables, filled only as a side effect of the two getters. Reading it before
     * they run would find it empty.
     */
    private static Map<String, Integer> combinedEmojis = new HashMap<>();
    private static Map<String, Integer> unicodeEmojis = new LinkedHashMap<>();
    private static Map<String, Integer> iplEmojis = new LinkedHashMap<>();


    /**
     * Returns null for an unknown code; the callers in EmojiUtils treat that null as "not an
     * emoji".
     */
    static Integer getEmojiResId(String emoji) {
        ensureLoaded();
        return combinedEmojis.get(emoji);
    }

    /**
     * Returns the map's live key set rather than a copy, so removing from it would remove codes
     * from the table.
     */
    static Set<String> getEmojiKeys(int type) {
        switch (type) {
            case 0:
                return getUnicodeEmojis().keySet();
            case 1:
                return getIplEmojis().keySet();
            default:
                // An unknown type throws in debug builds and otherwise falls back to the unicode
                // table; e.g. type 2 yields the unicode keys in a release build.
                if (AppConfig.debugEnabled) {
                    throw new RuntimeException("type is invalid " + type);
                }
                return getUnicodeEmojis().keySet();
        }
    }

    private static void ensureLoaded() {
        // Emptiness doubles as the not-yet-loaded flag. The getters use the same test, so each
        // table is filled once and is not filled again while it stays non-empty.
        if (unicodeEmojis.isEmpty()) {
            getUnicodeEmojis();
        }
        if (iplEmojis.isEmpty()) {
            getIplEmojis();
        }
    }

    static Map<String, Integer> getIplEmojis() {
        // Codes must be letters only inside brackets to be found in text, since EmojiUtils matches
        // \[[a-zA-Z]+\]; "[goldsix]" and "[KXIP]" both qualify.
        if (iplEmojis.isEmpty()) {
            iplEmojis.put("[prize]", R.drawable.ipl_champions);
            iplEmojis.put("[like]", R.drawable.ipl_like);
            iplEmojis.put("[goldsix]", R.drawable.ipl_goldsix);
            iplEmojis.put("[cricket]", R.drawable.ipl_cricket);
            iplEmojis.put("[cheerleaders]", R.drawable.ipl_cheerleader);
            iplEmojis.put("[CSK]", R.drawable.ipl_csk);
            iplEmojis.put("[KKR]", R.drawable.ipl_kkr);
            iplEmojis.put("[RCB]", R.drawable.ipl_rcb);
            iplEmojis.put("[RR]", R.drawable.ipl_rr);
            iplEmojis.put("[DD]", R.drawable.ipl_dd);
            iplEmojis.put("[MI]", R.drawable.ipl_mi);
            iplEmojis.put("[SRH]", R.drawable.ipl_srh);
            iplEmojis.put("[KXIP]", R.drawable.ipl_kxip);

            // Merged only after the whole table is built, so combinedEmojis never holds just part
            // of this table.
            combinedEmojis.putAll(iplEmojis);
        }
        // Returns the backing map itself; the EmojiUtils callers only read from it.
        return iplEmojis;
    }

    static Map<String, Integer> getUnicodeEmojis() {
        // The insertion order below is the display order in the panel. Putting a key that is
        // already present replaces its drawable but leaves the key at its first position.
        if (unicodeEmojis.isEmpty()) {
            unicodeEmojis.put("[grin]", R.drawable.u1f600); // 开心
            unicodeEmojis.put("[beam]", R.drawable.u1f601); // 露齿笑脸
            unicodeEmojis.put("[tears]", R.drawable.u1f602); // 笑哭
            unicodeEmojis.put("[grinning]", R.drawable.u1f604); // 大笑
            unicodeEmojis.put("[sweat]", R.drawable.u1f605); // 汗，尴尬
            unicodeEmojis.put("[squint]", R.drawable.u1f606); // 眯眼大笑
            unicodeEmojis.put("[wink]", R.drawable.u1f609); // 眨眼
            unicodeEmojis.put("[smileye]", R.drawable.u1f60a); // 笑眼
            unicodeEmojis.put("[sunglasses]", R.drawable.u1f60e); // 墨镜
            unicodeEmojis.put("[hearteye]", R.drawable.u1f60d); // 花痴
            unicodeEmojis.put("[kiss]", R.drawable.u1f618); // 亲亲
            unicodeEmojis.put("[smile]", R.drawable.u263a); // 微笑
            unicodeEmojis.put("[hug]", R.drawable.u1f917); // 拥抱
            unicodeEmojis.put("[stareye]", R.drawable.u1f929); // 星星眼
            unicodeEmojis.put("[nomouth]", R.drawable.u1f636); // 无语
            unicodeEmojis.put("[rolling]", R.drawable.u1f644); // 白眼
            unicodeEmojis.put("[sad]", R.drawable.u1f625); // 悲伤
            unicodeEmojis.put("[sleepy]", R.drawable.u1f62a); // 困，想睡
            unicodeEmojis.put("[sleeping]", R.drawable.u1f634); // 睡觉
            unicodeEmojis.put("[tongue]", R.drawable.u1f61c); // 吐舌头
            unicodeEmojis.put("[squinting]", R.drawable.u1f61d); // 鬼脸
            unicodeEmojis.put("[updown]", R.drawable.u1f643); // 倒脸
            unicodeEmojis.put("[money]", R.drawable.u1f911); // 金钱眼
            unicodeEmojis.put("[frown]", R.drawable.u1f641); // 皱眉微嘟嘴
            unicodeEmojis.put("[steam]", R.drawable.u1f624); // 出气
            unicodeEmojis.put("[cry]", R.drawable.u1f62d); // 哭
            unicodeEmojis.put("[fearful]", R.drawable.u1f628); // 汗 -.-!!!
            unicodeEmojis.put("[grimace]", R.drawable.u1f62c); // 尬！
            unicodeEmojis.put("[fear]", R.drawable.u1f631); // 恐惧！！
            unicodeEmojis.put("[flush]", R.drawable.u1f633); // 脸红
            unicodeEmojis.put("[dizzy]", R.drawable.u1f635); // 晕了晕了
            unicodeEmojis.put("[angry]", R.drawable.u1f620); // 生气！！
            unicodeEmojis.put("[ill]", R.drawable.u1f637); // 口罩
            unicodeEmojis.put("[nauseated]", R.drawable.u1f922); // 恶心
            unicodeEmojis.put("[halo]", R.drawable.u1f607); // 天使
            unicodeEmojis.put("[covermouth]", R.drawable.u1f92d); // 偷笑！
            unicodeEmojis.put("[smilehorn]", R.drawable.u1f608); // 有恶意的微笑
            unicodeEmojis.put("[angryhorn]", R.drawable.u1f47f); // 魔鬼
            unicodeEmojis.put("[clown]", R.drawable.u1f921); // 小丑
            unicodeEmojis.put("[ghost]", R.drawable.u1f47b);
            unicodeEmojis.put("[alien]", R.drawable.u1f47d); // 外星人
            unicodeEmojis.put("[monster]", R.drawable.u1f47e); // 怪物张开嘴
            unicodeEmojis.put("[robot]", R.drawable.u1f916);
            unicodeEmojis.put("[poo]", R.drawable.u1f4a9); // 便便
            unicodeEmojis.put("[grincat]", R.drawable.u1f63a); // 微笑猫张嘴笑
            unicodeEmojis.put("[grinningcat]", R.drawable.u1f638); // 呲牙猫张嘴笑
            unicodeEmojis.put("[tearcat]", R.drawable.u1f639); // 又哭又笑喵
            unicodeEmojis.put("[smilecat]", R.drawable.u1f63b); // 微笑猫
            unicodeEmojis.put("[wrycat]", R.drawable.u1f63c); // 冷笑猫
            unicodeEmojis.put("[kisscat]", R.drawable.u1f63d); // 亲亲猫
            unicodeEmojis.put("[wearycat]", R.drawable.u1f640); // 累喵
            unicodeEmojis.put("[crycat]", R.drawable.u1f63f); // 可怜猫
            unicodeEmojis.put("[poutcat]", R.drawable.u1f63e); // 撅嘴猫
            unicodeEmojis.put("[closeyes]", R.drawable.u1f648); // 不（闭紧眼睛）
            unicodeEmojis.put("[closears]", R.drawable.u1f649); // 不（闭紧耳朵）
            unicodeEmojis.put("[nospeak]", R.drawable.u1f64a); // 不（闭紧嘴）
            unicodeEmojis.put("[eyes]", R.drawable.u1f440); // 眼睛
            unicodeEmojis.put("[tongue]", R.drawable.u1f445); // 舌头
            unicodeEmojis.put("[mouth]", R.drawable.u1f444); // 嘴巴
            unicodeEmojis.put("[kissmark]", R.drawable.u1f48b); // 口红印
            unicodeEmojis.put("[arrow]", R.drawable.u1f498); // 丘比特之箭
            unicodeEmojis.put("[heart]", R.drawable.u2764); // 红心
            unicodeEmojis.put("[brokenheart]", R.drawable.u1f494); // 心碎
            unicodeEmojis.put("[twoheart]", R.drawable.u1f495); // 两颗心
            unicodeEmojis.put("[sparkheart]", R.drawable.u1f496); // 闪亮的心
            unicodeEmojis.put("[letter]", R.drawable.u1f48c); // 情书
            unicodeEmojis.put("[zzz]", R.drawable.u1f4a4); // 简单版 z
            unicodeEmojis.put("[lipstick]", R.drawable.u1f484); // 口红
            unicodeEmojis.put("[ring]", R.drawable.u1f48d); // 钻戒
            unicodeEmojis.put("[gem]", R.drawable.u1f48e); // 钻石
            unicodeEmojis.put("[crown]", R.drawable.u1f451); // 皇冠
            unicodeEmojis.put("[fullmoon]", R.drawable.u1f31d); // 月亮
            unicodeEmojis.put("[newmoon]", R.drawable.u1f31a); // 新月
            unicodeEmojis.put("[partypopper]", R.drawable.u1f389); // 惊喜
            unicodeEmojis.put("[confetti]", R.drawable.u1f38a); // 祝贺

            // Runs only on the call that fills the table. That is why ensureLoaded calls this
            // getter even when only the IPL table was loaded before.
            combinedEmojis.putAll(unicodeEmojis);
        }
        return unicodeEmojis;
    }
}
