/*
 * Immutable menu row: the constructor fixes all three ints, callers read them as public fields,
 * and nothing checks that the ids or resources are valid.
 */
package com.uc.vadda.ui.ugc.videodetail.interaction;

/**
 * One row of the video's more menu: the action id that onMoreMenuItemClick switches on, its icon
 * (0 for none) and its text.
 */
public class InteractionData {
    public final int action;
    public final int iconRes;
    public final int textRes;

    public InteractionData(int action, int iconRes, int textRes) {
        this.action = action;
        this.iconRes = iconRes;
        this.textRes = textRes;
    }
}
