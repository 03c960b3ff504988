package com.garbeto.media.constant;

import android.content.Context;
import android.graphics.Bitmap;

import com.garbeto.media.utils.FileUtil;

/**
 * 描述：Filter type.
 *
 */
public enum FilterType {
    /**
     * None filter type.
     */
    NONE("", 0),
    /**
     * Girl filter type.
     */
    GIRL("lookup/girl.webp", 1),
    /**
     * Lolita filter type.
     */
    LOLITA("lookup/lolita.webp", 2),
    /**
     * Japan filter type.
     */
    JAPAN("lookup/japan.webp", 3),
    /**
     * Oldtime filter type.
     */
    OLDTIME("lookup/oldtime.webp", 4),
    /**
     * Blue filter type.
     */
    BLUE("lookup/blue.webp", 5),
    /**
     * Lively filter type.
     */
    LIVELY("lookup/lively.webp", 6),
    /**
     * Delicacy filter type.
     */
    DELICACY("lookup/delicacy.webp", 7),
    /**
     * City filter type.
     */
    CITY("lookup/city.webp", 8),
    /**
     * Grey filter type.
     */
    GREY("lookup/grey.webp", 9),
    /**
     * Colorful filter type.
     */
    COLORFUL("lookup/colorful.webp", 10),
    /**
     * Vivid filter type.
     */
    VIVID("lookup/vivid.png", 1000);

    /**
     * Asset path of the lookup image that getFilterBitmap loads.
     */
    private String path;
    /**
     * Key used by getFilter and getFilterBitmap. Indexes run 0 to 10 without gaps, but VIVID is
     * 1000, so an index is not a position in values().
     */
    private int index;

    FilterType(String path, int index) {
        this.path = path;
        this.index = index;
    }

    /**
     * Gets path.
     *
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets index.
     *
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * 描述：Gets filter.
     *
     * @param index the index
     *
     * @return the filter
     */
    public static FilterType getFilter(int index) {
        // Linear scan over values(). An unknown index returns null rather than NONE, so callers
        // must check for null.
        for (FilterType filterType : values()) {
            if (filterType.getIndex() == index) {
                return filterType;
            }
        }
        return null;
    }

    /**
     * 描述：Gets filter bitmap.
     *
     * @param context the context
     * @param index   the index
     *
     * @return the filter bitmap
     */
    public static Bitmap getFilterBitmap(Context context, int index) {
        // Same lookup as getFilter. An unknown index returns null without reading any asset.
        for (FilterType filterType : values()) {
            if (filterType.getIndex() == index) {
                return FileUtil.getImageFromAssetsFile(context, filterType.getPath());
            }
        }
        return null;
    }
}
