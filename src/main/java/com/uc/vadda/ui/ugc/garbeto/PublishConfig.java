/*
 * Serializable set of options for a media pick-and-publish screen, with defaults for selection
 * counts, grid columns, camera and preview toggles, the checkbox drawable, compression and
 * duration limits, read through getters.
 */
package com.uc.vadda.ui.ugc.garbeto;

import com.uc.vadda.R;

import java.io.Serializable;

public class PublishConfig implements Serializable {
    /**
     * 是否单选
     */
    private boolean singleSelect;
    /**
     * By default one to nine items may be picked, and singleSelect starts as false.
     */
    private int minSelectNum = 1 ;
    private int maxSelectNum = 9;
    private int columnNum = 1;
    private boolean showCamera = true;
    private boolean showPreview = true;
    private int maxDuration = 3;
    private int checkboxRes = R.drawable.lf_ugc_publish_checkbox_selector;
    private boolean enableCompress = false;
    /**
     * The video limits of 300000 ms and 3000 ms match MediaConstants, but maxRecordDuration is
     * 15000 here while MediaConstants.RECORD_MAX_DURATION is 60000.
     */
    private long maxVideoDuration = 5 * 60 * 1000;
    private long minVideoDuration = 3 * 1000;
    private long maxRecordDuration = 15 * 1000;
    private long minRecordDuration = 3 * 1000;


    /**
     * Static and non-final, so these codes are shared by every instance and can be changed
     * globally.
     */
    public static int REQUEST_PICK = 100;
    public static int REQUEST_CROP = 101;

    public boolean isSingleSelect() {
        return singleSelect;
    }

    public int getMinSelectNum() {
        return minSelectNum;
    }

    public int getMaxSelectNum() {
        return maxSelectNum;
    }

    public int getColumnNum() {
        return columnNum;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public boolean isShowPreview() {
        return showPreview;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public int getCheckboxRes() {
        return checkboxRes;
    }

    public boolean isEnableCompress() {
        return enableCompress;
    }

    public long getMaxVideoDuration() {
        return maxVideoDuration;
    }

    public long getMaxRecordDuration() {
        return maxRecordDuration;
    }
}
