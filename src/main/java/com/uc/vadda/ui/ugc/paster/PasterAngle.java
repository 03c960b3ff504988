/*
 * Serializable holder for one angle, listed in PasterData.keyAngles.
 */
package com.uc.vadda.ui.ugc.paster;

import java.io.Serializable;

public class PasterAngle implements Serializable {

    private static final long serialVersionUID = 7821490823848983173L;

    public double angle;
}
