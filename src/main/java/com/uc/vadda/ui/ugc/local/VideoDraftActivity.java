/*
 * Lists the user's saved video drafts in a grid and opens one for recording or editing, or shows
 * an empty view with a record button and guide pop-up when there are none. Each onResume reloads
 * drafts from UgcDraftService, drops those whose video file has no content, and hands the rest to
 * DraftAdapter, which reuses grid cells through ThumbnailHolder. Thumbnails come from BitmapCache,
 * a cut cover image, or an asynchronously generated cover. coverKey keeps late covers out of
 * reused cells.
 */
package com.uc.vadda.ui.ugc.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.UgcCoreImpl;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.guide.GuideBackgroud;
import com.uc.vadda.manager.guide.UgcGuide;
import com.uc.vadda.ui.ugc.BitmapCache;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.record.entry.EntryStyles;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.StringUtils;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.header.HeaderView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoDraftActivity extends BaseFragmentActivity {
    /**
     * Set to this activity in onCreate. The adapter casts it back to Activity when opening the
     * editor.
     */
    private Context context;
    
    private ViewGroup guideContainer;
    private HeaderView titleBar;
    private GridView galleryGrid;
    private View blankContainer;
    private DraftAdapter draftAdapter;
    private ImageView blankBackground;
    private TextView blankText;
    private ImageView recordButton;
    /**
     * The pop-up pointing at the record button. It is null whenever none is on screen, and it is
     * set only inside the runnable posted by showRecordGuide.
     */
    private UgcGuide recordGuide;
    
    private class DraftAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<DraftVideoInfo> items;
        private Context context;
        
        /**
         * Copies the given list, so later changes to it do not affect the grid. A null list gives
         * an empty grid.
         */
        public DraftAdapter(Context context, List<DraftVideoInfo> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = new ArrayList<DraftVideoInfo>();
            if (items != null) {
                this.items.addAll(items);
            }
        }

        /**
         * Replaces the contents in place and notifies the grid, so it redraws without a new
         * adapter.
         */
        private void setItems(List<DraftVideoInfo> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they do not stay with a draft across setItems.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbnailHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ugc_draft_video_item, null);
                holder = new ThumbnailHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ThumbnailHolder) convertView.getTag();
            }
            
            final DraftVideoInfo info = (DraftVideoInfo) getItem(position);
            // Each bound cell is first reset to the default image with no cover key. That way a
            // recycled cell never shows the previous draft's thumbnail or accepts its late cover.
            holder.editIcon.setVisibility(View.GONE);
            holder.thumbnail.setImageResource(R.drawable.image_default_video);
            holder.coverKey = null;
            if (info != null && info.path != null) {
                // The key combines path and thumbnail time. For example, "/x.mp4" with time 1500
                // hashes the string "/x.mp41500", so a changed cover time gets a new cache entry.
                final String cacheName = "" + (info.path + info.imageTime).hashCode();
                Bitmap cache = BitmapCache.get(cacheName);
                // A recycled bitmap cannot be drawn, so it counts as a miss and the cover is
                // loaded again.
                if (cache != null && !cache.isRecycled()) {
                    holder.thumbnail.setImageBitmap(cache);
                } else {
                    loadThumbnail(holder, info.path, info.imagePath, info.imageTime, cacheName);
                }
            }
            
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //时长小于3秒的草稿进入录制页面，否则进入编辑页面
                    if (info.duration != 0 && info.duration < 3000) {
                        // Durations are compared in milliseconds against 3000: 2500 opens the
                        // recorder, while 0 or anything from 3000 up opens the editor.
                        NavigationUtils.openVideoRecordFromDraft(context, "draft", info);
                    } else {
                        // The 1 passed here matches the requestCode that onActivityResult checks
                        // to close this screen when the editor returns RESULT_OK.
                        NavigationUtils.openDraftEdit((Activity) context, info, "draft",
                                1, "draft");
                    }
                    // uid is the signed-in user's uid from the service.
                    Analytics.getInstance().logEvent("ugc_video", 
                            "action", "edit_draft", 
                            "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                            "refer", "drafts");
                }
            });
            return convertView;
        }
    }
    
    private class ThumbnailHolder {
        public ImageView thumbnail;
        public View editIcon;
        // Cache name of the draft this cell is currently showing.
        public String coverKey;
        
        /**
         * Looks up the thumbnail and edit-icon views once per inflated cell, so getView can reuse
         * them through the tag.
         */
        public ThumbnailHolder(View convertView) {
            this.thumbnail = (ImageView)convertView.findViewById(R.id.ugc_gallery_video_thumbnail);
            this.editIcon = convertView.findViewById(R.id.ugc_gallery_video_edit);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ugc_draft_video_board);
        
        this.context = this;
        
        guideContainer = (ViewGroup) this.findViewById(R.id.ugc_draft_container);
        galleryGrid = (GridView) this.findViewById(R.id.ugc_draft_gallery_media);
        blankContainer = findViewById(R.id.ugc_draft_blank_container);
        blankBackground =  (ImageView) findViewById(R.id.ugc_draft_blank_bg);
        blankText = (TextView) findViewById(R.id.ugc_draft_blank_text);
        recordButton = (ImageView)findViewById(R.id.img_record);
        // Starts hidden. Only showEmptyView makes it visible, and only when the codec is
        // supported.
        recordButton.setVisibility(View.GONE);
        initTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        List<DraftVideoInfo> newItems = new ArrayList<DraftVideoInfo>();;
        List<DraftVideoInfo> items = ServiceLocator.get(UgcDraftService.class).getDrafts();
        if (items != null) {
            // Walks from the end so that removing an entry does not shift the indexes still to
            // visit. As a result, newItems holds the drafts in reverse of the service's order.
            for (int i = items.size() - 1; i >= 0; --i) {
                DraftVideoInfo info = items.get(i);
                if (!FileUtils.hasContent(info.path)) {
                    // Drafts whose video has no content are also removed from the list getDrafts
                    // returned, not just skipped.
                    items.remove(i);
                    continue;
                }
                newItems.add(info);
            }
        }

        if (StringUtils.isEmpty(newItems)) {
            showEmptyView();
        } else {
            galleryGrid.setVisibility(View.VISIBLE);
            blankContainer.setVisibility(View.GONE);  
            recordButton.setVisibility(View.GONE);
            // With drafts present, any open empty-state guide is hidden and dropped.
            if (recordGuide != null) {
                recordGuide.hide(true);
                recordGuide = null;
            }
            // The adapter is created on the first resume that finds drafts. Later resumes only
            // replace its items.
            if (draftAdapter == null) {
                draftAdapter = new DraftAdapter(context, newItems);
                galleryGrid.setAdapter(draftAdapter);
            } else {
                draftAdapter.setItems(newItems);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes the draft list when the editor opened with request code 1 returns RESULT_OK. Any
        // other result goes to the default handling.
        if (requestCode == 1
                && resultCode == Activity.RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    };

    private void initTitleBar() {
        this.titleBar = (HeaderView) this.findViewById(R.id.ugc_draft_titlebar);
        titleBar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleBar.setTitle(this.getString(R.string.me_page_draft));
    }

    private void showEmptyView() {
        galleryGrid.setVisibility(View.GONE);
        blankContainer.setVisibility(View.VISIBLE);
        
        // Loading the empty-state image can run out of memory. The error is logged and the record
        // button setup below still runs.
        try {
            blankBackground.setImageResource(R.drawable.bg_load_empty);
            blankText.setText(this.getString(R.string.ugc_draft_no_video));
        } catch (OutOfMemoryError e) {
            Logger.logTaggedThrowable(this, e, "error");
        }
        
        // Record entry points are offered only when UgcUtils.isCodecSupported returns true.
        // Otherwise the button and any guide are removed.
        if (UgcUtils.isCodecSupported()) {
            // showRecordGuide only posts its work, so the guide is built after the button is made
            // visible on the next line.
            showRecordGuide();
            recordButton.setVisibility(View.VISIBLE);
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationUtils.openVideoRecord(context, "draft");
                    Analytics.getInstance().logEvent("ugc_video", 
                            "action", "click_main_btn",
                            "entry_style", EntryStyles.getMainTipsStyle(),
                            "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                            "refer", "draft");
                }
            });
            // Logged each time the empty view shows the button, which means on every resume that
            // finds no drafts.
            Analytics.getInstance().logEvent("ugc_video",
                    "action", "show_main_btn",
                    "entry_style", EntryStyles.getMainBgStyle(), "uid",
                    ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", "draft");
        } else {
            recordButton.setVisibility(View.GONE);
            if (recordGuide != null) {
                recordGuide.hide(true);
                recordGuide = null;
            }
        }
    }
    
    private void showRecordGuide() {
        // Posting defers building the guide to a later turn of the message queue, after the caller
        // has made the button visible.
        recordButton.post(new Runnable() {
            @Override
            public void run() {
                recordGuide = new UgcGuide(context);
                recordGuide.setText(R.string.guide_record_old_user);
                recordGuide.setIcon(recordButton, R.drawable.ugc_icon_record_big_highlight);
                recordGuide.setArrow(GuideBackgroud.ArrowSide.BOTTOM, GuideBackgroud.ArrowAlign.CENTER,0);
                
                recordGuide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hides and drops the guide before leaving, so it is not left on screen
                        // when the user returns.
                        if (recordGuide != null) {
                            recordGuide.hide(true);
                            recordGuide = null;
                        }
                        NavigationUtils.openVideoRecordWithMusic(context, "", "draft", null);
                        Analytics.getInstance().logEvent("ugc_video",
                                "action", "click_main_tips",
                                "entry_style", EntryStyles.getMainTipsStyle(),
                                "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                                "refer", "draft");
                    }
                });
                //place pop-up at the middle of icon.
                int[] recordAt = new int[2];
                recordButton.getLocationInWindow(recordAt);
                // The anchor is the button's horizontal centre, a quarter of its height above its
                // top. For example, a button at (400, 1600) sized 200 by 200 gives (500, 1550).
                recordGuide.positionViews(recordAt[0] + recordButton.getMeasuredWidth()/2, 
                        recordAt[1] - recordButton.getMeasuredHeight()/4);
                guideContainer.addView(recordGuide);
                recordGuide.show();
                Analytics.getInstance().logEvent("ugc_video",
                        "action", "show_main_tips",
                        "entry_style", EntryStyles.getMainTipsStyle(),
                        "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                        "refer", "draft");
            }
        });
    }
    
    private void loadThumbnail(final ThumbnailHolder holder, final String videoPath, final String cutThumbnail,
            final long thumbnailTime, final String cacheName) {
        // Set before any load starts, so the asynchronous callback can tell whether this cell
        // still shows the same draft.
        holder.coverKey = cacheName;
        // When the saved cut cover file exists, it is shown through the image loader from a file
        // URI and is not put into BitmapCache.
        if (cutThumbnail != null && FileUtils.fileExists(cutThumbnail)) {
            Uri uri = Uri.fromFile(new File(cutThumbnail));
            ImageLoaderManager.getInstance().displayImage(uri.toString(), holder.thumbnail, ImageLoaderManager.buildOptions());
        } else {
            UgcCoreImpl.CoverCallback callback = new UgcCoreImpl.CoverCallback() {
                @Override
                public void onCoverReady(Bitmap cover) {
                    // The cell may have been recycled for another draft while the cover was
                    // generated, so the bitmap is applied only if its key still matches.
                    if (cacheName.equals(holder.coverKey)) {
                        holder.thumbnail.setImageBitmap(cover);
                    }
                    // Cached even when the cell has moved on, so the next getView for this draft
                    // hits the cache.
                    BitmapCache.put(cacheName, cover); 
                }
                // On failure the cell keeps the default image set in getView.
                @Override
                public void onCoverFailed() {
                }
            };
            ServiceLocator.get(UgcDraftService.class).loadCover(videoPath,
                    cutThumbnail, thumbnailTime, false, callback);
        }
    }
}
