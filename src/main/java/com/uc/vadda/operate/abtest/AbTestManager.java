/*
 * Entry point for A/B tests that delegates storage and dispatch to one AbTestDispatcher.
 * pickVariant draws a weighted variant once per resource code and reuses the stored one
 * afterwards. buildVariantKey joins the stored variants into one string. syncOperates clears
 * stored variants for codes the server no longer lists or marks forceGen.
 */
package com.uc.vadda.operate.abtest;

import com.uc.vadda.operate.ResourceConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * AB Test Model
 * <p>
 * This should be the entry for the abTest
 */
public class AbTestManager {

    private AbTestDispatcher dispatcher;

    public AbTestManager() {
        this.dispatcher = new AbTestDispatcher();
    }

    /**
     * Returns the stored index if one exists. Otherwise it rolls 0..99 and takes the first range
     * with min <= roll < max; e.g. ranges [0,30) and [30,100) with roll 42 give 1, which is saved.
     * If no range covers the roll, -1 is returned and nothing is saved.
     */
    public int pickVariant(String resCode, List<AbTestWeightRange> weightRanges) {
        int savedItem = dispatcher.loadVariant(resCode);
        if (savedItem == -1) {
            int index = -1;
            int targetValue = new Random().nextInt(100);
            for (int i = 0; i < weightRanges.size(); i++) {
                AbTestWeightRange weightRange = weightRanges.get(i);
                if (targetValue >= weightRange.min && targetValue < weightRange.max) {
                    index = i;
                    dispatcher.saveVariant(resCode, index);
                    break;
                }
            }
            return index;
        }

        return savedItem;
    }

    /**
     * Codes without a stored variant are skipped; e.g. "a" at 0 and "b" at 2 give "a_0|b_2|", and
     * none gives an empty string.
     */
    public String buildVariantKey(List<String> resCodes) {
        final StringBuilder variantKey = new StringBuilder();
        for (String resCode : resCodes) {
            final int variant = dispatcher.loadVariant(resCode);
            if (variant != -1) {
                variantKey.append(resCode).append("_").append(variant).append("|");
            }
        }
        return variantKey.toString();
    }

    /**
     * localResCodes is changed in place and ends up holding only codes absent from the server.
     * E.g. server [a, b] with b forceGen and local [a, c] resets the set {b, c}.
     */
    public void syncOperates(List<ResourceConfig> operateConfigRes, List<String> localResCodes) {
        final Set<String> allLocalCache = new HashSet<>();
        final List<String> serverResCodes = new ArrayList<>(operateConfigRes.size());
        for (ResourceConfig operateRes : operateConfigRes) {
            serverResCodes.add(operateRes.resCode);
            if (operateRes.forceGen) {
                allLocalCache.add(operateRes.resCode);
            }
        }

        // need to maintain local resCodes if exists on server
        serverResCodes.retainAll(localResCodes);

        // need to delete resCodes which only exist on local
        localResCodes.removeAll(serverResCodes);

        // delete all those local resCodes
        allLocalCache.addAll(localResCodes);
        dispatcher.resetVariants(allLocalCache);
    }

    public void dispatchAbTest(String resCode, ResourceConfig operateConfigItem,
                               Map<String, Object> abTestParam) {
        dispatcher.dispatch(resCode, operateConfigItem, abTestParam);
    }

    public void triggerAction(String resId) {
        dispatcher.runFallback(resId);
    }
}
