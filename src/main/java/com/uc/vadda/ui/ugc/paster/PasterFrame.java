/*
 * Serializable key frame holding a key index and progress, listed in PasterData.keyFrames.
 */
package com.uc.vadda.ui.ugc.paster;

import java.io.Serializable;

public class PasterFrame implements Serializable {

    private static final long serialVersionUID = 3336548451326761341L;

    public int keyIndex;
    public float progress;
}
