/*
 * Process-wide holder, reached through getInstance, for the list of media the user has selected;
 * addSelected and removeSelected keep that list free of duplicate source paths by comparing the
 * path strings.
 */
package com.uc.vadda.ui.ugc.garbeto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectedMediaManager {
    private static volatile SelectedMediaManager mInstance;
    private List<LocalMedia> selectedMedia = new ArrayList<>();
    private List<LocalMedia> selectedList = new ArrayList<>();
    private List<LocalMedia> folderMedia = new ArrayList<LocalMedia>();

    private List<Object> listeners = new ArrayList<>();

    private SelectedMediaManager() {
    }

    public static SelectedMediaManager getInstance() {
        // Double-checked locking; the volatile field makes sure another thread sees the instance
        // only after it is fully built.
        if (mInstance == null) {
            synchronized (SelectedMediaManager.class) {
                if (mInstance == null) {
                    mInstance = new SelectedMediaManager();
                }
            }
        }
        return mInstance;
    }

    public void addSelected(LocalMedia media) {
        for (LocalMedia localMedia : selectedList) {
            // A media whose source path is already listed is ignored, so adding the same file
            // twice keeps one entry.
            if (localMedia.getSourcePath().equals(media.getSourcePath())) {
                return;
            }
        }
        selectedList.add(media);
    }

    public void removeSelected(LocalMedia media) {
        Iterator<LocalMedia> iter = selectedList.iterator();
        while (iter.hasNext()) {
            LocalMedia next = iter.next();
            // Only the first entry with a matching path is removed; if none matches, the list is
            // unchanged.
            if (next.getSourcePath().equals(media.getSourcePath())) {
                iter.remove();
                break;
            }
        }
    }
}
