/*
 * A plain data holder with package-private fields and no behaviour; code in the same package fills
 * and reads it directly.
 */
package com.uc.vadda.stats;

/**
 * The /v1/signin answer about a newer version: what it is, where to get it and how to offer it.
 */
class UpgradeInfo {
    int resetup;
    String appVer;
    String content;
    boolean isForce;
    String gpSwitch;
    String gpUrl;
    String fileName;
    String url;
    String title;
    long size;
    long freqSeconds;
    String bgImageUrl;
    String md5;
    boolean allowMobile;
}
