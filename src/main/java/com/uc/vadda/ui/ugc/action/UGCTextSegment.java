/*
 * One caption piece, rendered as a highlighted tag when tag is set.
 */
package com.uc.vadda.ui.ugc.action;

import com.uc.vadda.ui.ugc.UGCSearchEntity;

public class UGCTextSegment {
    public UGCSearchEntity tag;
    public String text;
}
