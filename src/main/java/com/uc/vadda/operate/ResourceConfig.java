package com.uc.vadda.operate;

import java.util.ArrayList;
import java.util.List;

public class ResourceConfig<T extends ItemRange> {

    /**
     * For identify a unique resource.
     */
    public String resCode = "";

    /**
     * Time range, in seconds.
     */
    public int startTime = -1;
    /**
     * Both bounds are exclusive: the config is served only while start < now < end, in epoch
     * seconds. A missing value parses to 0, which gives an empty range.
     */
    public int endTime = -1;

    /**
     * Ignore abtest config, always re-generate result whether exist result
     * or not.
     */
    public boolean forceGen = false;

    /**
     * AbTest requires a set of control variables. This index identify this
     * result generate from which control variable.
     */
    public int selectedIndex = -1;

    /**
     * Configuration result items. With abtest, one item per possible variant.
     */
    public List<T> items = new ArrayList<>();

}
