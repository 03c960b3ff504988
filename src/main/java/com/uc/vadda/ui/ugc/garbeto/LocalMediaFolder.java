/*
 * Serializable record of one media folder for a picker: display name, path, cover path, count,
 * type and the list of its media. The caller sets the fields one by one; imageNum and
 * firstImagePath are stored values and are not computed from images.
 */
package com.uc.vadda.ui.ugc.garbeto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocalMediaFolder implements Serializable {
    private String name;
    private String path;
    private String firstImagePath;
    private int imageNum;
    private boolean checked;
    private int checkedNum;
    private int type;
    private List<LocalMedia> images = new ArrayList<>();

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public int getImageNum() {
        return imageNum;
    }

    public void setImageNum(int imageNum) {
        this.imageNum = imageNum;
    }


    /**
     * Returns the folder's own list rather than a copy, so callers fill or change it in place.
     */
    public List<LocalMedia> getImages() {
        return images;
    }



    @Override
    public String toString() {
        // Prints every contained LocalMedia through its own toString, so the output grows with the
        // folder.
        return "LocalMediaFolder{" +
                "name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", firstImagePath='" + firstImagePath + '\'' +
                ", imageNum=" + imageNum +
                ", isChecked=" + checked +
                ", checkedNum=" + checkedNum +
                ", type=" + type +
                ", images=" + images +
                '}';
    }
}
