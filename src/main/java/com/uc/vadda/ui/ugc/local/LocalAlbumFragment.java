/*
 * Shows local videos in a four-column grid, loaded through AlbumLoader's video query, and shows an
 * empty view when none come back. A tap passes checks for a missing file and a too-short clip,
 * then opens the crop screen. The topic title and refer, set beforehand through the setters, are
 * passed on to that screen.
 */
package com.uc.vadda.ui.ugc.local;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.garbeto.AlbumLoader;
import com.uc.vadda.ui.ugc.garbeto.LocalMedia;
import com.uc.vadda.ui.ugc.garbeto.LocalMediaFolder;
import com.uc.vadda.ui.ugc.garbeto.MediaConstants;
import com.uc.vadda.ui.ugc.garbeto.PictureAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The album tab of VideoRecordActivity: the phone's MP4 videos, newest first; a tap on one opens
 * the crop screen for it.
 */
public class LocalAlbumFragment extends Fragment implements PictureAdapter.SelectionListener {
    /** Video rows only, as AlbumLoader numbers its queries. */
    private static final int MEDIA_VIDEO = 2;
    /** Request code of the crop screen. */
    public static final int REQUEST_CROP = 3;

    /**
     * Set before the view is created and passed on unchanged to the crop screen; null if never
     * set.
     */
    private String topicTitle;
    private String refer;
    private PictureAdapter adapter;
    private View emptyView;

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ugc_fragment_local_album, container, false);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.album_list);
        emptyView = root.findViewById(R.id.album_empty);
        list.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        adapter = new PictureAdapter(getActivity(), false, 1, 2, false, false, 0, false);
        adapter.setSelectionListener(this);
        list.setAdapter(adapter);
        // Loading starts on every view creation, so a view rebuilt after being destroyed loads the
        // list again.
        new AlbumLoader(getActivity(), MEDIA_VIDEO).load(new AlbumLoader.AlbumCallback() {
            @Override
            public void onAlbumsLoaded(List<LocalMediaFolder> albums) {
                // folder 0 is the loader's combined folder, holding the clips of all the others
                List<LocalMedia> videos = albums.isEmpty() ? new ArrayList<LocalMedia>() : albums.get(0).getImages();
                // An empty album list gives an empty adapter and shows the empty view.
                adapter.setItems(videos);
                emptyView.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
        return root;
    }

    /**
     * Videos too short to post, or gone from the disk, are refused with a message.
     */
    @Override
    public void onItemClick(LocalMedia localMedia, int position) {
        String path = localMedia.getSourcePath();
        // Checked on tap, because a file listed at load time may have been deleted since.
        if (path == null || !new File(path).exists()) {
            Toast.makeText(getActivity(), R.string.lf_ugc_album_file_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }
        // A duration of 0 or less is let through, so a clip whose length was not read is not
        // refused as too short.
        if (localMedia.getDuration() > 0 && localMedia.getDuration() < MediaConstants.VIDEO_MIN_DURATION) {
            Toast.makeText(getActivity(), R.string.ugc_album_select_too_short_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        NavigationUtils.openVideoCrop(getActivity(), path, REQUEST_CROP, topicTitle, refer);
    }

    @Override
    public void onCameraClick() {
    }

    @Override
    public void onSelectionChanged(List<LocalMedia> localMedias) {
    }
}
