/*
 * Loads a promotional campaign's page data and its ranked tabs, and reports every result to the UI
 * as a Message through one LiveData. load first posts the locally cached or built-in config, then
 * fetches fresh info from the server, caches it in shared preferences and creates one paging state
 * per ranking tab. loadPage then fetches a tab's ranking ten items per request and appends them to
 * that tab's state, which getItem and hasMore read for the list. loadPage does nothing for a tab
 * that has no state, so a successful load must come before it.
 */
package com.uc.vadda.ui.ugc.propaganda.entrance;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.os.Message;
import android.text.TextUtils;

import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.ActivityInfoRequest;
import com.uc.vadda.api.request.ActivityRankRequest;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaInfo;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaItem;
import com.uc.vadda.ui.ugc.propaganda.base.PropagandaKeys;
import com.uc.vadda.ui.ugc.propaganda.base.SectionData;
import com.uc.vadda.util.SharedPrefsHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the campaign info and per-tab paging state for one screen, and funnels all results into a
 * single message stream that the view observes.
 */
public class PropagandaPresenter {
    /**
     * Set only by a successful server response in load; the cached or fallback config posted first
     * is never stored here, so getActivity returns null until the request succeeds.
     */
    private PropagandaInfo activity;
    /**
     * Keyed by a tab's rankId, filled from the server's subRankList; each entry is the only paging
     * state for its tab.
     */
    private Map<String, PageState> pageStates = new HashMap<>();
    /**
     * Every outcome is posted here with a numeric what code: 1 for campaign info, 2 and 3 for a
     * tab's first and later pages, 5 for a page error, 6 for an info error.
     */
    private MutableLiveData<Message> messages = new MutableLiveData<>();

    /**
     * Because the LiveData keeps its latest Message, an observer added late still receives the
     * most recent one once its owner becomes active, and it is removed automatically when the
     * owner is destroyed.
     */
    public void observe(LifecycleOwner owner, Observer<Message> observer) {
        this.messages.observe(owner, observer);
    }

    /**
     * A null activity is ignored, so a failed or empty response never overwrites an existing
     * cached copy.
     */
    private void saveConfig(String key, PropagandaInfo activity) {
        if (activity != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("title", activity.title);
                json.put("bg_img", activity.bgImg);
                json.put("desc", activity.desc);
                json.put("button_bg_url", activity.buttonBgUrl);
                json.put("input_key", activity.inputKey);
                // The JSON keys written here are the same ones loadConfig reads back, so the
                // stored string round-trips into a PropagandaInfo under the same key.
                SharedPrefsHelper.putString(key, json.toString());
            } catch (Exception e) {
            }
        }
    }

    // Reads the cached config; without one, the Punjab campaign falls back to built-in texts per language
    private PropagandaInfo loadConfig(String key) {
        // An empty or null key yields null, while any other key yields a PropagandaInfo even when
        // nothing is cached, so callers get an object whose fields may all be unset.
        PropagandaInfo info = null;
        if (!TextUtils.isEmpty(key)) {
            info = new PropagandaInfo();
            String json = SharedPrefsHelper.getString(key, null);
            // No cached copy yet; only the key punjab_activity gets built-in values, so any other
            // uncached key returns an object with its fields left unset.
            if (json == null) {
                if (key.equals("punjab_activity")) {
                    // The app language picks the text and asset set: pa and hi have their own desc
                    // and images, and any other language falls to the default branch; all three
                    // use the same title and inputKey.
                    switch (AppConfig.readValue("language")) {
                        case "pa":
                            info.title = "Pride of Punjab";
                            info.desc = "1.\u0a15\u0a4b\u0a08 \u0a35\u0a40 (#) \u0a39\u0a48\u0a38\u0a3c\u0a1f\u0a48\u0a17 \u0a1a\u0a41\u0a23\u0a4b \u0a1c\u0a3e\u0a02 \u0a06\u0a2a\u0a23\u0a3e \u0a2c\u0a23\u0a3e\u0a13 \u0a05\u0a24\u0a47 \u0a38\u0a2c\u0a70\u0a27\u0a24 \u0a35\u0a40\u0a21\u0a3f\u0a13 \u0a38\u0a3c\u0a42\u0a1f \u0a15\u0a30\u0a4b | \u0a39\u0a30\u0a47\u0a15 \u0a39\u0a48\u0a38\u0a3c\u0a1f\u0a48\u0a17 \u0a05\u0a24\u0a47 \u0a35\u0a40\u0a21\u0a3f\u0a13 \u0a2a\u0a70\u0a1c\u0a3e\u0a2c \u0a26\u0a47 \u0a38\u0a71\u0a2d\u0a3f\u0a06\u0a1a\u0a3e\u0a30 \u0a28\u0a3e\u0a32 \u0a38\u0a2c\u0a70\u0a27\u0a24 \u0a39\u0a4b\u0a23\u0a40 \u0a1a\u0a3e\u0a39\u0a40\u0a26\u0a40 \u0a39\u0a48 |\n\n2.\u0a30\u0a4b\u0a1c\u0a3c \u0a26\u0a47 \u0a07\u0a28\u0a3e\u0a2e\n\u2022\u0a30\u0a4b\u0a1c\u0a3c\u0a3e\u0a28\u0a3e \u0a30\u0a48\u0a02\u0a15 \u0a2e\u0a41\u0a24\u0a3e\u0a2c\u0a15 \u0a1f\u0a3e\u0a71\u0a2a 3 \u0a39\u0a48\u0a38\u0a3c\u0a1f\u0a48\u0a17 \u0a2c\u0a23\u0a3e\u0a09\u0a23 \u0a35\u0a3e\u0a32\u0a47 \u0a39\u0a30\u0a47\u0a15 \u0a26\u0a3f\u0a28 \u0a07\u0a71\u0a15 \u0a38\u0a2e\u0a3e\u0a30\u0a1f \u0a2b\u0a3c\u0a4b\u0a28 \u0a1c\u0a3f\u0a71\u0a24\u0a23\u0a17\u0a47 |\n\u2022\u0a07\u0a71\u0a15 \u0a39\u0a48\u0a38\u0a3c\u0a1f\u0a48\u0a17 \u0a26\u0a3e \u0a30\u0a4b\u0a1c\u0a3c\u0a3e\u0a28\u0a3e \u0a30\u0a48\u0a02\u0a15 \u0a2a\u0a3f\u0a1b\u0a32\u0a47 \u0a26\u0a3f\u0a28 \u0a26\u0a47 \u0a28\u0a35\u0a47\u0a02 \u0a05\u0a71\u0a2a\u0a32\u0a4b\u0a21 \u0a15\u0a40\u0a24\u0a47 \u0a17\u0a0f \u0a35\u0a40\u0a21\u0a3f\u0a13 \u0a26\u0a47 \u0a32\u0a3e\u0a08\u0a15\u0a38 \u0a26\u0a40 \u0a15\u0a41\u0a71\u0a32 \u0a38\u0a70\u0a16\u0a3f\u0a06 \u2018\u0a24\u0a47 \u0a05\u0a27\u0a3e\u0a30\u0a3f\u0a24 \u0a39\u0a4b\u0a35\u0a47\u0a17\u0a3e |\n\n3. \u0a05\u0a70\u0a24\u0a3f\u0a2e \u0a07\u0a28\u0a3e\u0a2e\n\u20227 \u0a05\u0a2a\u0a4d\u0a30\u0a48\u0a32 \u0a24\u0a4b\u0a02 22 \u0a05\u0a2a\u0a4d\u0a30\u0a48\u0a32 \u0a26\u0a4c\u0a30\u0a3e\u0a28, \u0a38\u0a70\u0a2a\u0a42\u0a30\u0a28 \u0a24\u0a4c\u0a30 \u2018\u0a24\u0a47 \u0a06\u0a16\u0a3c\u0a30\u0a40 \u0a26\u0a3f\u0a28\u0a4d\u0a39 \u0a38\u0a71\u0a2d \u0a24\u0a4b\u0a02 \u0a35\u0a71\u0a27 \u0a32\u0a3e\u0a08\u0a15\u0a38 (\u0a38\u0a70\u0a16\u0a3f\u0a06 \u2018\u0a1a) \u0a39\u0a3e\u0a38\u0a32 \u0a15\u0a30\u0a28 \u0a35\u0a3e\u0a32\u0a40\u0a06\u0a02 \u0a1f\u0a3e\u0a71\u0a2a 3 \u0a1f\u0a40\u0a2e\u0a3e\u0a02 \u0a28\u0a42\u0a70 \u0a07\u0a28\u0a3e\u0a2e \u0a26\u0a3f\u0a71\u0a24\u0a47 \u0a1c\u0a3e\u0a23\u0a17\u0a47 |\n\u2022\u0a1c\u0a47\u0a24\u0a42 \u0a39\u0a48\u0a38\u0a3c\u0a1f\u0a48\u0a17 \u0a2c\u0a28\u0a3e\u0a09\u0a23 \u0a35\u0a3e\u0a32\u0a47 \u0a28\u0a42\u0a70 \u0a2e\u0a3f\u0a32\u0a47\u0a17\u0a3e \u0a15\u0a3e\u0a35\u0a3e\u0a38\u0a3e\u0a15\u0a40 \u0a28\u0a3f\u0a70\u0a1c\u0a3e 650 \u0a2e\u0a4b\u0a1f\u0a30\u0a2c\u0a3e\u0a08\u0a15 \u0a05\u0a24\u0a47 \u0a07\u0a38 \u0a39\u0a48\u0a38\u0a3c\u0a1f\u0a48\u0a17 \u0a26\u0a47 \u0a2a\u0a39\u0a3f\u0a32\u0a47 \u0a1f\u0a3e\u0a71\u0a2a 50 \u0a2e\u0a48\u0a02\u0a2c\u0a30\u0a3e\u0a02 \u0a28\u0a42\u0a70 \u0a38\u0a2e\u0a3e\u0a30\u0a1f \u0a2b\u0a3c\u0a4b\u0a28 \u0a2e\u0a3f\u0a32\u0a23\u0a17\u0a47 |\n\u2022\u0a26\u0a41\u0a71\u0a1c\u0a3e \u0a1f\u0a3e\u0a71\u0a2a \u0a39\u0a48\u0a38\u0a3c\u0a1f\u0a48\u0a17 \u0a2c\u0a23\u0a3e\u0a09\u0a23 \u0a35\u0a3e\u0a32\u0a3e \u0a38\u0a4b\u0a28\u0a40 \u0a38\u0a2e\u0a3e\u0a30\u0a1f \u0a1f\u0a40.\u0a35\u0a40. \u0a1c\u0a3f\u0a71\u0a24\u0a47\u0a17\u0a3e |\n\u2022\u0a24\u0a40\u0a1c\u0a3e \u0a1f\u0a3e\u0a71\u0a2a \u0a39\u0a48\u0a38\u0a3c\u0a1f\u0a48\u0a17 \u0a2c\u0a23\u0a3e\u0a09\u0a23 \u0a35\u0a3e\u0a32\u0a3e \u0a32\u0a48\u0a28\u0a4b\u0a35\u0a4b \u0a32\u0a48\u0a2a\u0a1f\u0a3e\u0a2a \u0a1c\u0a3f\u0a71\u0a24\u0a47\u0a17\u0a3e |\n\u0a2e\u0a41\u0a15\u0a3e\u0a2c\u0a32\u0a47 \u0a26\u0a40 \u0a2e\u0a3f\u0a06\u0a26: 7 \u0a05\u0a2a\u0a4d\u0a30\u0a48\u0a32 \u0a24\u0a4b\u0a02 22 \u0a05\u0a2a\u0a4d\u0a30\u0a48\u0a32\n*\u0a32\u0a3e\u0a08\u0a15\u0a38 : \u0a2a\u0a4d\u0a30\u0a26\u0a30\u0a38\u0a3c\u0a3f\u0a24 \u0a15\u0a40\u0a24\u0a47 \u0a17\u0a0f \u0a32\u0a3e\u0a08\u0a15\u0a38 \u0a10\u0a02\u0a1f\u0a40-\u0a1a\u0a40\u0a1f \u0a2e\u0a48\u0a28\u0a47\u0a1c\u0a2e\u0a48\u0a02\u0a1f \u0a26\u0a47 \u0a32\u0a08 \u0a10\u0a32\u0a17\u0a4b\u0a30\u0a3f\u0a26\u0a2e \u0a17\u0a23\u0a28\u0a3e \u2018\u0a1a \u0a32\u0a3e\u0a17\u0a42 \u0a15\u0a40\u0a24\u0a47 \u0a1c\u0a3e\u0a23\u0a17\u0a47 | Videoly \u0a06\u0a16\u0a30\u0a40 \u0a05\u0a70\u0a24\u0a3f\u0a2e \u0a35\u0a3f\u0a06\u0a16\u0a3f\u0a06 \u0a26\u0a3e \u0a05\u0a27\u0a3f\u0a15\u0a3e\u0a30 \u0a30\u0a71\u0a16\u0a26\u0a3e \u0a39\u0a48 |";
                            info.bgImg = "assets://punjab_bg_img_pa.jpg";
                            info.buttonBgUrl = "assets://punjab_button_img_pa.png";
                            info.inputKey = "Punjabi";
                            break;
                        case "hi":
                            info.title = "Pride of Punjab";
                            info.desc = "1.\u0915\u094b\u0908 \u092d\u0940 (#)\u0939\u0948\u0936\u091f\u0948\u0917 \u091a\u0941\u0928\u0947\u0902 \u092f\u093e \u0916\u0941\u0926 \u0915\u093e \u092c\u0928\u093e\u090f\u0902 \u0914\u0930 \u0938\u0902\u092c\u0902\u0927\u093f\u0924 \u0935\u0940\u0921\u093f\u092f\u094b \u0936\u0942\u091f \u0915\u0930\u0947\u0902\u0964 \u092a\u094d\u0930\u0924\u094d\u092f\u0947\u0915 \u0939\u0948\u0936\u091f\u0948\u0917 \u0914\u0930 \u0935\u0940\u0921\u093f\u092f\u094b \u092a\u0902\u091c\u093e\u092c \u0915\u0940 \u0938\u0902\u0938\u094d\u0915\u0943\u0924\u093f \u0938\u0947 \u0938\u0902\u092c\u0902\u0927\u093f\u0924 \u0939\u094b\u0928\u093e \u091a\u093e\u0939\u093f\u090f\u0964\n\n2.\u0930\u094b\u091c\u093c \u0915\u0947 \u0907\u0928\u093e\u092e\n\u2022\u0926\u0948\u0928\u093f\u0915 \u0930\u0948\u0902\u0915 \u0915\u0947 \u0906\u0927\u093e\u0930 \u092a\u0930 \u0936\u0940\u0930\u094d\u0937 3 \u0939\u0948\u0936\u091f\u0948\u0917 \u0915\u0947 \u0928\u093f\u0930\u094d\u092e\u093e\u0924\u093e \u0939\u0930 \u0926\u093f\u0928 \u090f\u0915 \u0938\u094d\u092e\u093e\u0930\u094d\u091f\u092b\u094b\u0928 \u091c\u0940\u0924\u0947\u0902\u0917\u0947\u0964                                                                     \n\u2022\u090f\u0915 \u0939\u0948\u0936\u091f\u0948\u0917 \u0915\u093e \u0926\u0948\u0928\u093f\u0915 \u0930\u0948\u0902\u0915 \u092a\u093f\u091b\u0932\u0947 \u0926\u093f\u0928 \u0915\u0947 \u0928\u090f \u0905\u092a\u0932\u094b\u0921 \u0915\u093f\u090f \u0917\u090f \u0935\u0940\u0921\u093f\u092f\u094b \u0915\u0947 \u0932\u093e\u0907\u0915\u094d\u0938 \u0915\u0940 \u0915\u0941\u0932 \u0938\u0902\u0916\u094d\u092f\u093e \u092a\u0930 \u0906\u0927\u093e\u0930\u093f\u0924 \u0939\u094b\u0917\u0940\u0964\n\n3. \u092b\u093e\u0907\u0928\u0932 \u0907\u0928\u093e\u092e:\n\u20227 \u0905\u092a\u094d\u0930\u0948\u0932 \u0938\u0947 22 \u0905\u092a\u094d\u0930\u0948\u0932 \u0915\u0947 \u0926\u094c\u0930\u093e\u0928, \u0915\u0941\u0932 \u0930\u0942\u092a \u0938\u0947 \u0906\u0916\u093f\u0930\u0940 \u0926\u093f\u0928 \u092a\u0930 \u0938\u092c\u0938\u0947 \u0905\u0927\u093f\u0915 \u0932\u093e\u0907\u0915\u094d\u0938 (\u0938\u0902\u0916\u094d\u092f\u093e \u092e\u0947\u0902) \u092a\u093e\u0928\u0947 \u0935\u093e\u0932\u0940 \u0936\u0940\u0930\u094d\u0937 3 \u091f\u0940\u092e \u092c\u0928\u0947\u0902\u0917\u0947 \u0915\u093e\u0902\u091f\u0947\u0938\u094d\u091f \u0915\u0947 \u0935\u093f\u0928\u094d\u0928\u0930\u0938|\n\u2022\u0935\u093f\u091c\u0947\u0924\u093e \u0939\u0948\u0936\u091f\u0948\u0917 \u0915\u0947 \u0928\u093f\u0930\u094d\u092e\u093e\u0924\u093e \u0915\u093e\u0935\u093e\u0938\u093e\u0915\u0940 \u0928\u093f\u0902\u091c\u093e 650 \u092e\u094b\u091f\u0930\u092c\u093e\u0907\u0915 \u091c\u0940\u0924\u0947\u0902\u0917\u0947 \u0914\u0930 \u0907\u0938 \u0939\u0948\u0936\u091f\u0948\u0917 \u0915\u0947 \u091f\u0949\u092a 50 \u0938\u0926\u0938\u094d\u092f \u0915\u094b \u092e\u093f\u0932\u0947\u0902\u0917\u0947 \u0938\u094d\u092e\u093e\u0930\u094d\u091f\u092b\u094b\u0928\u0964\n\u2022\u0926\u0942\u0938\u0930\u0947 \u0936\u0940\u0930\u094d\u0937 \u0939\u0948\u0936\u091f\u0948\u0917 \u0915\u0947 \u0928\u093f\u0930\u094d\u092e\u093e\u0924\u093e \u091c\u0940\u0924\u0947\u0902\u0917\u0947 \u0938\u094b\u0928\u0940 \u0938\u094d\u092e\u093e\u0930\u094d\u091f \u091f\u0940\u0935\u0940\n\u2022\u0924\u0940\u0938\u0930\u0947 \u0936\u0940\u0930\u094d\u0937 \u0939\u0948\u0936\u091f\u0948\u0917 \u0915\u0947 \u0928\u093f\u0930\u094d\u092e\u093e\u0924\u093e \u091c\u0940\u0924\u0947\u0902\u0917\u0947 \u0932\u0947\u0928\u094b\u0935\u094b \u0932\u0948\u092a\u091f\u0949\u092a\n\u092a\u094d\u0930\u0924\u093f\u092f\u094b\u0917\u093f\u0924\u093e \u0915\u0940 \u0905\u0935\u0927\u093f: 7 \u0905\u092a\u094d\u0930\u0948\u0932 - 22 \u0905\u092a\u094d\u0930\u0948\u0932\n* \u0932\u093e\u0907\u0915\u094d\u0938: \u092a\u094d\u0930\u0926\u0930\u094d\u0936\u093f\u0924 \u0915\u0940 \u0917\u0908 \u0932\u093e\u0907\u0915\u094d\u0938 \u090f\u0902\u091f\u0940-\u091a\u0940\u091f \u092a\u094d\u0930\u092c\u0902\u0927\u0928 \u0915\u0947 \u0932\u093f\u090f \u090f\u0932\u094d\u0917\u094b\u0930\u093f\u0925\u092e \u0917\u0923\u0928\u093e \u092e\u0947\u0902 \u0932\u093e\u0917\u0942 \u0915\u0940 \u091c\u093e\u090f\u0902\u0917\u0940\u0964 Videoly \u0905\u0902\u0924\u093f\u092e \u0935\u094d\u092f\u093e\u0916\u094d\u092f\u093e \u0915\u093e \u0905\u0927\u093f\u0915\u093e\u0930 \u0930\u0916\u0924\u093e \u0939\u0948\u0964";
                            info.bgImg = "assets://punjab_bg_img_hi.jpg";
                            info.buttonBgUrl = "assets://punjab_button_img_hi.png";
                            info.inputKey = "Punjabi";
                            break;
                        default:
                            info.title = "Pride of Punjab";
                            info.desc = "1. Pick any hashtag(#) or create your own and create related videos. Every hashtag and video should be related to Punjab culture.\n\n2. Everyday Prize:\n\u2022 The creators of the top 3 hashtags on basis of the daily rank will win smartphone everyday.\n\u2022 Daily rank will be the collective number of likes for the newly uploaded videos of the hashtag on the previous day.\n\n3. Final Prize:\n\u2022 On the final day the top 3 teams with most likes (in numbers) collective from April 7 to April 22 will receive the prizes.\n\u2022 Winning hashtag creator gets a Kawasaki Ninja 650 motor and the 1st 50 members of this hashtag will win a smartphone each.\n\u2022 2nd hashtag creator wins a Sony Smart TV.\n\u2022 3rd hashtag creator wins a Lenovo laptop.\nDuration: April 7- April 22\n\n*Likes: Displayed likes will be applied to algorithmic counting for anti-cheat management. Videoly reserves the right of final interpretation.\"";
                            info.bgImg = "assets://punjab_bg_img.jpg";
                            info.buttonBgUrl = "assets://punjab_button_img.png";
                            info.inputKey = "Punjabi";
                            break;
                    }
                }
            } else {
                // If the cached string fails to parse, the exception stops the copy part-way, and
                // the fields read before it stay set.
                try {
                    JSONObject obj = new JSONObject(json);
                    // optString returns an empty string for a missing key rather than null, so a
                    // cache written without one field still loads with that field empty.
                    info.title = obj.optString("title");
                    info.bgImg = obj.optString("bg_img");
                    info.desc = obj.optString("desc");
                    info.buttonBgUrl = obj.optString("button_bg_url");
                    info.inputKey = obj.optString("input_key");
                } catch (Exception e) {
                }
            }
        }
        // This object is only posted as a message by load; it is not kept in the activity field.
        return info;
    }

    /**
     * Posts twice on success: first the local config, at once, then the server's version. The view
     * therefore renders from cache and refreshes when the request returns. A server failure leaves
     * the local config on screen and adds message 6.
     */
    public void load(final String key) {
        // LiveData.setValue must run on the main thread, so load has to be called from it.
        this.messages.setValue(PropagandaKeys.obtainMessage(1, loadConfig(key)));
        // The key names both the request and the shared-preferences entry, so each campaign caches
        // its own copy.
        ActivityInfoRequest.create(key, new ResultListener() {
            @Override
            public void onSuccess(ParsedResult result) {
                try {
                    // A null payload is skipped entirely: no message, no cache write and the
                    // existing tab states stay as they are.
                    PropagandaInfo activity = (PropagandaInfo) result.data;
                    if (activity != null) {
                        PropagandaPresenter.this.activity = activity;
                        PropagandaPresenter.this.messages.setValue(PropagandaKeys.obtainMessage(1, PropagandaPresenter.this.activity));
                        // Saved after posting so the next load can show this version right away,
                        // even when offline.
                        saveConfig(key, activity);
                        List<PropagandaInfo.TabInfo> tabs = PropagandaPresenter.this.activity.subRankList;
                        // A response without subRankList keeps the previous tab states; only a
                        // non-null list replaces them.
                        if (tabs != null) {
                            // Clearing first drops tabs that are no longer listed and resets every
                            // tab to page 1 with no items, so a reload starts each ranking from
                            // the beginning.
                            PropagandaPresenter.this.pageStates.clear();
                            for (int i = 0; i < tabs.size(); i++) {
                                PropagandaInfo.TabInfo tabInfo = tabs.get(i);
                                // Two tabs with the same rankId share one state, because the later
                                // put replaces the earlier one.
                                PropagandaPresenter.this.pageStates.put(tabInfo.rankId, new PageState());
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Exception error) {
                PropagandaPresenter.this.messages.setValue(PropagandaKeys.obtainMessage(6));
            }
        }).execute();
    }

    /**
     * Null until load has received a non-null response from the server.
     */
    public PropagandaInfo getActivity() {
        return this.activity;
    }

    /**
     * Requests the next page of one tab. At most one request per tab is in flight, and a tab that
     * no successful load has created is ignored silently.
     */
    public void loadPage(final String key, final String tabId) {
        // The state object is captured by the listener, so a reply that arrives after load has
        // cleared the map still updates this old object and not the new one.
        final PageState state = this.pageStates.get(tabId);
        if (state != null && !state.loading) {
            // Set before the request so repeated scroll triggers don't fetch the same page twice;
            // each callback resets it.
            state.loading = true;
            // Asks for page state.page with a page size of 10; the first request of a tab uses
            // page 1.
            ActivityRankRequest.create(key, tabId, state.page, 10, new ResultListener() {
                @Override
                public void onSuccess(ParsedResult result) {
                    if (result != null) {
                        try {
                            SectionData section = (SectionData) result.data;
                            state.loading = false;
                            // The server supplies the next page number; a value of 0 makes hasMore
                            // report false for this tab.
                            state.page = result.next;
                            // Checked before the items are appended, so it tells whether this is
                            // the tab's first page. For example, an empty tab receiving 10 items
                            // posts message 2, and the next call, with 10 items already stored,
                            // posts message 3.
                            boolean isInit = state.data.items.size() == 0;
                            state.data.title = section.title;
                            state.data.type = section.type;
                            // Items accumulate in the tab's state, which getItem indexes, while
                            // the message carries only the newly received section.
                            state.data.addItems(section.items);
                            // The message carries the new section, not the full list, so the view
                            // can append just those items after the first page.
                            PropagandaPresenter.this.messages.setValue(PropagandaKeys.obtainMessage(isInit ? 2 : 3, section));
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onError(Exception error) {
                    state.loading = false;
                    // Sends the items gathered so far, so the view can keep showing them; page
                    // stays unchanged, so the next call retries the same page.
                    PropagandaPresenter.this.messages.setValue(PropagandaKeys.obtainMessage(5, state.data));
                }
            }).execute();
        }
    }

    /**
     * Returns null instead of throwing for an empty tabId, an unknown tab or a position outside
     * the loaded items.
     */
    public PropagandaItem getItem(String tabId, int position) {
        if (TextUtils.isEmpty(tabId)) {
            return null;
        }
        PageState state = this.pageStates.get(tabId);
        // The bound is the number of items loaded so far, not the ranking's total, so positions on
        // pages not yet fetched return null.
        if (state == null || state.data == null || state.data.items == null || position < 0 || position >= state.data.items.size()) {
            return null;
        }
        return state.data.items.get(position);
    }

    /**
     * Answers whether a tab can fetch more; an unknown or empty tabId reports false.
     */
    public boolean hasMore(String tabId) {
        if (TextUtils.isEmpty(tabId)) {
            return false;
        }
        PageState state = this.pageStates.get(tabId);
        // A new state starts at page 1, so a tab reports more until a reply sets page to 0; for
        // example, page 1 returns next 2, then page 2 returns next 0.
        if (state == null || state.page == 0) {
            return false;
        }
        return true;
    }

    // Paging state of one tab; page 0 means no more pages
    public static class PageState {
        /**
         * Accumulates every page received for the tab; its title and type are overwritten by each
         * reply.
         */
        public SectionData data = new SectionData();
        /**
         * The next page to request, starting at 1 and replaced by each successful reply's next
         * value.
         */
        public int page = 1;
        /**
         * Guards against overlapping requests for this tab; set by loadPage and reset by its
         * callbacks.
         */
        public boolean loading = false;
    }
}
