/*
 * Serializable state of one placed image sticker. It holds its source (name as directory, plus
 * fileBaseName and index), size, center and rotation, start and end times, and key frame and angle
 * lists.
 */
package com.uc.vadda.ui.ugc.paster;

import java.io.Serializable;
import java.util.List;

public class PasterData extends PasterBase implements Serializable {

    private static final long serialVersionUID = 6133274484906411401L;

    public String fileBaseName;
    public int width;
    public int height;
    public long timestamp;
    public int index;
    public long startTime;
    public long endTime;
    public List<PasterFrame> keyFrames;
    public List<PasterAngle> keyAngles;
    public int centerX;
    public int centerY;
    public float rotation;

    public PasterData(String name) {
        setName(name);
    }

    /**
     * The sticker id, which is the paster's name.
     */
    public String getSid() {
        return getName();
    }

    /**
     * Equality compares names only, so two placements of the same sticker are equal whatever their
     * position or timing.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PasterData)) {
            return false;
        }
        PasterData pd = (PasterData) o;
        String name1 = pd.getName();
        String name2 = getName();
        return name1.equals(name2);
    }
}
