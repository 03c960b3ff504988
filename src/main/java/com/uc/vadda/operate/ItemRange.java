package com.uc.vadda.operate;

public class ItemRange {

    /**
     * AbTest weight range, parsed from the item's "range" value ("start,end").
     * <p>
     * Both stay -1 (the default) when no range is given.
     * </p>
     */
    public int start = -1;
    /**
     * "10,30" gives start 10 and end 30. A value without a comma or with non-numeric parts throws
     * while parsing.
     */
    public int end = -1;

}
