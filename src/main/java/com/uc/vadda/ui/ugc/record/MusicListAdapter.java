/*
 * Feeds a RecyclerView of music choices for video creation, where each entry of musicItems carries
 * its own view type in its position field. One list therefore mixes a category tab strip, a
 * featured title, search-empty placeholders, a banner carousel and track rows, and a loading
 * footer always comes last. Tapping a track row makes it the playing row: a local track is
 * selected at once, while an online track is first downloaded through DownloadManager and selected
 * when the download lands. The playing row expands into a waveform strip; its scroll offset, kept
 * per row in scrollOffsets, picks the start time sent through onSeek, and a cut button switches
 * the row into cut mode. playingPosition and cutPosition hold the whole selection state, each
 * change to them is followed by notifyDataSetChanged so rows rebind from it, and the host hears of
 * changes through MusicSelectListener.
 */
package com.uc.vadda.ui.ugc.record;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.MusicItem;
import com.uc.vadda.core.ugc.MusicRepository;
import com.uc.vadda.core.ugc.TabInfo;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.download2.DownloadException;
import com.uc.vadda.download2.DownloadManager;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.mediaplayer.network.ToastUtil;
import com.uc.vadda.ui.ugc.record.config.BannerConfig.Banner;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.RoundProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicListAdapter extends RecyclerView.Adapter {


    /**
     * Callbacks to the host screen; every call site checks for a null listener first, so an unset
     * listener only silences them.
     */
    public interface MusicSelectListener {
        /**
         * Fired on every tap of a track row, before the local or online handling runs.
         */
        void onItemTapped();

        /**
         * Requested when a selection is dropped, when an online download starts, when a row is
         * deleted and when a category tab is tapped.
         */
        void onPlaybackStop();

        void onCutStart();

        /**
         * Receives the start time in milliseconds chosen by releasing the waveform scroll; the
         * same value is stored in the item's startPosition.
         */
        void onSeek(long seekPosition);

        /**
         * Sent once the track's file is on disk: right away for local or already-downloaded
         * tracks, or after a download succeeds while the item is still the playing one.
         */
        void onMusicSelected(MusicItem item, int position);

        void onAddMusic(MusicItem item);

        /**
         * Sent after a delete leaves musicItems empty.
         */
        void onListEmpty();

        /**
         * Raised only on the online path: after onItemClick changes state without an early return,
         * and after a download error clears the selection.
         */
        void onSelectionChanged();
    }

    /**
     * Holds one track row or, when built for the loading footer, only the footer's loading view;
     * the track fields stay null in that case.
     */
    private class MusicHolder extends RecyclerView.ViewHolder {
        public View loadingView;
        public View background;
        public View container;
        public ImageView thumbnail;
        public ImageView playPauseButton;
        public TextView nameText;
        public TextView artistText;
        public TextView durationText;
        public View selectContainer;
        public View selectView;
        public MusicHorizontalScrollView scrollBar;
        public MusicWaveView waveView;
        public ImageView selectCover;
        public TextView startText;
        public TextView endText;
        public ImageView cutButton;
        public RelativeLayout addButtonContainer;
        public TextView addButtonText;
        public ImageView deleteButton;
        public RoundProgressView progressView;
        public ImageView tagIcon;
        public View dividerView;
        /**
         * Adapter position of the bound item, refreshed by bindTrackInfo; click handlers read it
         * through the container's tag so they act on the row's current item rather than a captured
         * index.
         */
        public int position;

        public MusicHolder(View itemView, boolean isMusicType) {
            super(itemView);
            if (!isMusicType) {
                // The footer holder hands its loading view to the adapter so showLoading,
                // hideLoading and dismissLoading can reach it; the most recently created footer
                // wins.
                loadingView = itemView.findViewById(R.id.loading_view);
                MusicListAdapter.this.loadingView = loadingView;
                return;
            }
            background = itemView.findViewById(R.id.ugc_music_item_bg);
            container = itemView.findViewById(R.id.ugc_music_item_container);
            thumbnail = (ImageView) itemView.findViewById(R.id.ugc_music_thumbnail);
            playPauseButton = (ImageView) itemView.findViewById(R.id.ugc_music_play_pause);
            nameText = (TextView) itemView.findViewById(R.id.ugc_music_name);
            artistText = (TextView) itemView.findViewById(R.id.ugc_music_artist);
            durationText = (TextView) itemView.findViewById(R.id.ugc_music_duration);
            selectContainer = itemView.findViewById(R.id.ugc_music_select_container);
            selectView = itemView.findViewById(R.id.ugc_music_select_view);
            scrollBar = (MusicHorizontalScrollView) itemView.findViewById(R.id.ugc_music_scroll_bar);
            waveView = (MusicWaveView) itemView.findViewById(R.id.ugc_music_wave_view);
            selectCover = (ImageView) itemView.findViewById(R.id.ugc_music_select_cover);
            startText = (TextView) itemView.findViewById(R.id.ugc_music_start_txt);
            endText = (TextView) itemView.findViewById(R.id.ugc_music_end_txt);
            cutButton = (ImageView) itemView.findViewById(R.id.ugc_music_cut);
            addButtonContainer = (RelativeLayout) itemView.findViewById(R.id.ugc_music_add_btn_container);
            addButtonText = (TextView) itemView.findViewById(R.id.ugc_music_add_btn);
            deleteButton = (ImageView) itemView.findViewById(R.id.ugc_music_delete);
            progressView = (RoundProgressView) itemView.findViewById(R.id.ugc_music_progress);
            tagIcon = (ImageView) itemView.findViewById(R.id.ugc_music_tag);
            dividerView = itemView.findViewById(R.id.ugc_music_item_divider);
            // Seeds the labels before any item is bound: with offset and duration both 0 the start
            // reads 00:00 (even a zero-width wave view gives NaN, which the int cast turns into 0)
            // and the end reads the display window, e.g. 00:15 for 15000 ms.
            updateTimeLabels(this, 0, 0);

            // Row colors are fixed in code: white background, dark title, translucent secondary
            // text and a pale divider.
            background.setBackgroundColor(MusicListAdapter.this.context.getResources().getColor(R.color.white));
            nameText.setTextColor(Color.parseColor("#FF2C2C2C"));
            artistText.setTextColor(Color.parseColor("#802C2C2C"));
            durationText.setTextColor(Color.parseColor("#802C2C2C"));
            startText.setTextColor(Color.parseColor("#802C2C2C"));
            endText.setTextColor(Color.parseColor("#802C2C2C"));
            dividerView.setBackgroundColor(Color.parseColor("#FFF3F2F2"));
        }
    }

    /**
     * Serves the online (type 4) and local (types 5 and 6) search-empty placeholders; it needs no
     * view references because nothing inside is rebound.
     */
    private class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Wraps the bold TextView built in onCreateViewHolder for the featured title.
     */
    private class FeaturedHolder extends RecyclerView.ViewHolder {

        public FeaturedHolder(View itemView) {
            super(itemView);
        }
    }




    /**
     * Wraps the HorizontalScrollView that bindTabs fills with one view per category.
     */
    private class TabsHolder extends RecyclerView.ViewHolder {

        public TabsHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Banner row: a ViewPager of banner images and a LinearLayout that updateBannerIndicator
     * refills with one dot per banner.
     */
    private class BannerHolder extends RecyclerView.ViewHolder {
        public LinearLayout circleIndicator;
        public ViewPager bannerPager;

        public BannerHolder(View itemView) {
            super(itemView);
            circleIndicator = (LinearLayout) itemView.findViewById(R.id.llDiscoverBannerCircle);
            bannerPager = (ViewPager) itemView.findViewById(R.id.vpDiscoverBanner);
        }
    }

    /**
     * Pager over page views built up front by bindBanner; page i shows banners.get(i), so both
     * lists must share length and order.
     */
    private class BannerPagerAdapter extends PagerAdapter {

        private List<View> pageViews;
        private List<Banner> banners;

        public BannerPagerAdapter(List<View> pageViews, List<Banner> banners) {
            this.pageViews = pageViews;
            this.banners = banners;
        }


        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page is added to the container as is and returned as its own key, which is why
            // isViewFromObject compares by identity.
            container.addView(pageViews.get(position));
            // Opens the tapped banner with fromPage as its source and logs the click with the
            // banner's url and sub-item id.
            pageViews.get(position).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Banner banner = banners.get(position);
                    NavigationUtils.openMusicBanner((Activity) context, 1, banner, fromPage);

                    Analytics.getInstance().logEvent("ugc_video_generate", "action", "click_music_banner",
                            "uid", ServiceLocator.get(UgcDraftService.class).getUserId(), "type", fromPage, "ac_name", banner.url, "banner_id", banner.subItemId);
                }
            });
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the page; the view stays in pageViews and is re-added if the pager
            // instantiates that index again.
            container.removeView(pageViews.get(position));
        }
    }
    //当前正在播放的Item ID
    private int playingPosition = -1;
    //正在裁剪的Item ID
    private int cutPosition = -1;

    //当前每个Item滚动偏移量
    private int[] scrollOffsets;

    /**
     * Used for inflating, resources and pixel sizes, and cast to Activity when a banner is opened,
     * so banner rows need an Activity here.
     */
    private Context context;
    /**
     * Backing list; indices match adapter positions because the footer comes after all items.
     */
    private ArrayList<MusicItem> musicItems;
    private MusicSelectListener listener;
    /**
     * Loading view of the footer, captured in MusicHolder's constructor; null until a footer has
     * been created, in which case the loading methods do nothing.
     */
    private View loadingView;
    /**
     * Created without a looper argument, so it posts to the thread that built the adapter;
     * download callbacks reach the views through it, and it also defers scrolls until after
     * layout.
     */
    private Handler handler;
    /**
     * Tab this list shows: -3 enables the delete button, and -2, -3, -5 and -6 hide the footer
     * loader and map to music types 2 or 3 in cut analytics.
     */
    private int tabId;
    /**
     * Category tabs from MusicRepository; fetched again on bind if still empty when the tab row
     * was created.
     */
    private List<TabInfo> tabs;
    /**
     * Length in milliseconds of the recording window shown on the wave strip; the end label is
     * always start plus this value.
     */
    private int displayTime;
    /**
     * Banner ids already reported as shown, mapped to 1, so each banner is logged at most once for
     * the adapter's lifetime.
     */
    private SparseArray<Integer> bannerShown;
    /**
     * Thumbnail and tab icon size in pixels: a 48 dp square.
     */
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Source tag passed to every analytics event and to banner navigation.
     */
    private String fromPage;

    /**
     * Items are copied into a list the adapter owns, so later changes to the caller's list don't
     * reach it; tabs are read once here and may still be empty.
     */
    public MusicListAdapter(Context context, List<MusicItem> items, int displayTime, int tabId, String fromPage) {
        this.context = context;
        this.displayTime = displayTime;
        this.tabId = tabId;
        musicItems = new ArrayList<>();
        bannerShown = new SparseArray<>();

        handler = new Handler();
        this.fromPage = fromPage;

        thumbWidth = DensityUtil.dipToPx(context, 48);
        thumbHeight = thumbWidth;
        MusicRepository musicRepository = ServiceLocator.get(MusicRepository.class);
        tabs = musicRepository.getTabs();

        replaceItems(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 2) {
            HorizontalScrollView tabView = new HorizontalScrollView(context);
            TabsHolder tabsHolder = new TabsHolder(tabView);

            // With no tabs yet the strip is hidden rather than left blank; onBindViewHolder
            // retries the fetch.
            if (tabs == null || tabs.isEmpty()) {
                tabView.setVisibility(View.GONE);
            }else {
                bindTabs(tabsHolder);
            }

            holder = tabsHolder;
        } else if (viewType == 4) {
            // Inflated without a parent, so the root's layout attributes are dropped; full-width,
            // wrap-height params are set explicitly instead.
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.musci_online_search_empty, null);
            rootView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            holder = new EmptyHolder(rootView);
        } else if (viewType == 5 || viewType == 6) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.musci_local_search_empty, null);
            rootView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            holder = new EmptyHolder(rootView);
        }else if (viewType == 3) {
            TextView txt = new TextView(context);
            txt.setTextColor(context.getResources().getColor(R.color.app_black));
            txt.setTypeface(Typeface.DEFAULT_BOLD);
            txt.setText(R.string.music_featured);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            // Margins come from dimension resources so the title lines up with the rows below it.
            params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.music_feature_margin_left);
            params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.music_feature_margin_top);
            params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.music_feature_margin_bottom);
            txt.setLayoutParams(params);

            holder = new FeaturedHolder(txt);
        }
        else if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_more_lottie, parent, false);
            holder = new MusicHolder(itemView, false);
        } else if (viewType == 7) {
            View bannerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_discover_banner, null);
            holder = new BannerHolder(bannerView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ugc_layout_music_item, parent, false);
            holder = new MusicHolder(itemView, true);
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A strip created before tabs were available is filled here once the repository returns
        // some; a strip already bound at creation is left as is.
        if (getItemViewType(position) == 2) {
            TabsHolder tabsHolder = (TabsHolder) holder;
            if (tabs == null || tabs.isEmpty()) {
                MusicRepository musicRepository = ServiceLocator.get(MusicRepository.class);
                tabs = musicRepository.getTabs();
                if (tabs != null && !tabs.isEmpty()) {
                    bindTabs(tabsHolder);
                }
            }
        } else if (getItemViewType(position) == 4) {
            EmptyHolder emptyHolder = (EmptyHolder) holder;
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            // Params are set again on each bind to keep the placeholder full width.
            emptyHolder.itemView.setLayoutParams(params);
        } else if (getItemViewType(position) == 5 || getItemViewType(position) == 6) {
            EmptyHolder emptyHolder = (EmptyHolder) holder;
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            emptyHolder.itemView.setLayoutParams(params);
        } else if (getItemViewType(position) == 3) {
            // the title view needs no binding
        } else if (getItemViewType(position) == 7) {
            // The banner row is rebuilt from its item on every bind.
            bindBanner((BannerHolder) holder, position);
        } else {
            MusicHolder musicHolder = (MusicHolder) holder;
            // Type 0 is a track; the row's view id is set to its position and it is bound from
            // musicItems at the same index.
            if (getItemViewType(position) == 0) {
                holder.itemView.setId(position);
                MusicItem item = musicItems.get(position);
                loadThumbnail(musicHolder, item, position);
                bindTrackInfo(musicHolder, item, position);
                // Only the playing row expands; every other row collapses to the play icon and
                // drops its scroll listener, so a recycled view stops writing into another row's
                // offset.
                if (position == playingPosition) {
                    bindPlayState(musicHolder, item, position);
                } else {
                    musicHolder.progressView.setVisibility(View.GONE);
                    musicHolder.playPauseButton.setVisibility(View.VISIBLE);
                    musicHolder.playPauseButton.setImageResource(R.drawable.ugc_icon_play_music);
                    musicHolder.selectContainer.setVisibility(View.GONE);
                    musicHolder.scrollBar.setScrollViewListener(null);
                }

            } else {
                // The footer's loader is hidden for tabs -2, -3, -5 and -6; for other tabs its
                // visibility is left to showLoading, hideLoading and dismissLoading.
                if (tabId != -2 && tabId != -3 && tabId != -5 && tabId != -6) {
                }else {
                    musicHolder.loadingView.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        // One more than the items, for the loading footer; an empty list still shows the footer.
        return musicItems.size() + 1;
    }


    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer (type 1); every other position reads the item's
        // position field as its type.
        if (position == getItemCount() - 1) {
            return 1;
        } else {
            return musicItems.get(position).position;
        }
    }


    /**
     * Called only from the constructor; the offset array is sized to the new list, all zero.
     */
    private void replaceItems(List<MusicItem> items) {
        musicItems.clear();
        musicItems.addAll(items);
        scrollOffsets = new int[musicItems.size()];
    }

    /**
     * Drops all items and the selection; the offset array becomes empty until items arrive again.
     */
    public void reset() {
        playingPosition = -1;
        cutPosition = -1;
        musicItems.clear();
        scrollOffsets = new int[musicItems.size()];
        notifyDataSetChanged();
    }


    private void loadThumbnail(final MusicHolder holder, MusicItem item, final int position) {
        // flags 1 means poster is a remote URL, loaded at 48 dp, circular while the row is playing
        // and rounded by 6 dp otherwise; any other flag treats poster as a file path turned into a
        // file URI. A null poster leaves the image view untouched.
        if (item.poster != null) {

            if (item.flags == 1) {
                if (position == playingPosition) {
                    ImageLoaderManager.getInstance().displayImageSized(Uri.decode(item.poster), holder.thumbnail, thumbWidth, thumbHeight, ImageLoaderManager.buildCircleOptions(R.drawable.none));
                } else {
                    ImageLoaderManager.getInstance().displayImageSized(Uri.decode(item.poster), holder.thumbnail, thumbWidth, thumbHeight, ImageLoaderManager.buildRoundedOptions(R.drawable.none, DisplayUtil.dipToPx(context, 6)));
                }
            } else {
                String url = Uri.fromFile(new File(item.poster)).toString();
                ImageLoaderManager.getInstance().displayImage(Uri.decode(url), holder.thumbnail, ImageLoaderManager.buildRoundedOptions(R.drawable.none, DisplayUtil.dipToPx(context, 6)));
            }
        }
    }


    private void bindTrackInfo(final MusicHolder holder, final MusicItem item, final int position) {

        // Duration is in milliseconds: 185000 gives 3 min 5 s, shown as 03:05; minutes are not
        // capped, so one hour shows 60:00.
        int duration = item.duration;
        int min = duration / (1000 * 60);
        int sec = (duration % (1000 * 60)) / 1000;
        holder.durationText.setText(String.format("%1$02d" + ":" + "%2$02d", min, sec));
        holder.nameText.setText(item.title);
        if (item.artist != null && !item.artist.isEmpty()) {
            holder.artistText.setVisibility(View.VISIBLE);
            holder.artistText.setText(item.artist);
        } else {
            // Without an artist the line is hidden; the placeholder text is still set but not
            // seen.
            holder.artistText.setVisibility(View.GONE);
            holder.artistText.setText("<" + context.getString(R.string.ugc_music_artist_unknown) + ">");
        }
        // Only recommendLevel 1 shows the tag icon.
        if (1 == item.recommendLevel) {
            holder.tagIcon.setVisibility(View.VISIBLE);
        }else {
            holder.tagIcon.setVisibility(View.GONE);
        }
        holder.progressView.setVisibility(View.GONE);

        // The holder keeps its current position and is stored as the container's tag; the click
        // listener reads both back, so a recycled holder acts on the item it now shows.
        holder.position = position;
        holder.container.setTag(holder);
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemTapped();
                }
                MusicHolder holder = (MusicHolder)v.getTag();
                int itemPosition = holder.position;


                // Any flag other than 2 takes the online path, which first checks whether the file
                // is already downloaded.
                if (musicItems.get(itemPosition).flags == 2) {
                    //本地曲目，点击即播放
                    onItemSelected(holder);
                } else {
                    //在线曲目需要先下载到本地，再选择播放
                    onItemClick(holder);
                }
            }
        });
        // Delete is offered only on tab -3. Playback is stopped before the repository call, and
        // only when removeMusic succeeds is the selection cleared, the item dropped from the list
        // and the list rebound.
        if(tabId == -3){
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPlaybackStop();
                    }

                    MusicRepository musicRepository = ServiceLocator.get(MusicRepository.class);
                    if (musicRepository.removeMusic(item)) {
                        playingPosition = -1;
                        cutPosition = -1;
                        musicItems.remove(item);
                        notifyDataSetChanged();
                        if (musicItems.size() == 0 && listener != null) {
                            listener.onListEmpty();
                        }
                    }
                }
            });
        }else {
            holder.deleteButton.setVisibility(View.GONE);
        }
    }

    private void onItemClick(final MusicHolder holder) {
        int position = holder.position;
        // Guards against a holder whose stored position no longer fits the list.
        if (position < 0 || position >= musicItems.size()) {
            return;
        }

        // With the file on disk the tap toggles: tapping the playing row stops it and returns
        // early, skipping onSelectionChanged; tapping another row selects it.
        if (FileUtils.fileExists(musicItems.get(position).path)) {
            if (position == playingPosition) {
                if (listener != null) {
                    listener.onPlaybackStop();
                }
                playingPosition = -1;
                cutPosition = -1;
                notifyDataSetChanged();
                return;
            }

            if (listener != null) {
                listener.onMusicSelected(musicItems.get(position), position);
            }

            cutPosition = -1;
            playingPosition = position;
        } else {
            // Without the file, tapping the row already downloading cancels that download and
            // clears the selection.
            if (position == playingPosition) {
                cancelDownload(musicItems.get(position));
                playingPosition = -1;
                cutPosition = -1;
            } else {
                // Tapping a new row cancels the previous playing row's download, makes the new row
                // playing, starts its download and asks the host to stop playback.
                if (playingPosition > -1) {
                    cancelDownload(musicItems.get(playingPosition));
                }
                cutPosition = -1;
                playingPosition = position;
                startDownload(holder, musicItems.get(position), position);
                if (listener != null) {
                    listener.onPlaybackStop();
                }
            }
        }

        // Rebinds so the playing row shows its progress ring or wave strip, then tells the host.
        notifyDataSetChanged();

        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    private void cancelDownload(MusicItem item) {
        // Downloads are keyed by the item's local path.
        DownloadManager.getInstance().cancel(item.path);
        notifyDataSetChanged();
    }

    private void startDownload(final MusicHolder holder, final MusicItem item, final int position) {
        // Shows the ring in place of the play button, then attaches callbacks that act only while
        // the captured position is still playingPosition, so a download for a row the user has
        // left changes nothing in the list.
        holder.progressView.setVisibility(View.VISIBLE);
        holder.playPauseButton.setVisibility(View.GONE);
        DownloadManager.getInstance().download(item.url, item.path, new DownloadManager.DownloadCallback() {
            @Override
            public void onSuccess() {
                if (position == playingPosition) {
                    onDownloaded(item, position);
                }
            }

            @Override
            public void onError(DownloadException e) {
                // A failed download clears the selection, but only if the row is still the playing
                // one; the work is posted to the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (position == playingPosition) {
                            playingPosition = -1;
                            cutPosition = -1;
                            notifyDataSetChanged();
                            if (listener != null) {
                                listener.onSelectionChanged();
                            }
                        }
                    }
                });
            }

            @Override
            public void onProgress(long fileSize, long bytesRead) {
                if (position == playingPosition) {
                    onDownloadProgress(holder, fileSize, bytesRead);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Local track tap: when FileUtils.hasContent rejects the path a toast is shown and nothing
     * changes; otherwise the tap toggles like the downloaded branch of onItemClick, without
     * calling onSelectionChanged.
     */
    private void onItemSelected(final MusicHolder holder) {
        int position = holder.position;
        if (position < 0 || position >= musicItems.size()) {
            return;
        }

        if (!FileUtils.hasContent(musicItems.get(position).path)) {
            ToastUtil.showLongToast(context, R.string.ugc_music_not_exists);
            return;
        }

        if (position == playingPosition) {
            if (listener != null) {
                listener.onPlaybackStop();
            }
            playingPosition = -1;
            cutPosition = -1;
            notifyDataSetChanged();
            return;
        }

        if (listener != null) {
            listener.onMusicSelected(musicItems.get(position), position);
        }

        cutPosition = -1;
        playingPosition = position;

        notifyDataSetChanged();
    }

    private void bindPlayState(final MusicHolder holder, final MusicItem item, final int position) {
        // With the file present the row shows the pause icon and the selection strip, in cut mode
        // when cutPosition equals playingPosition; without it, the row either rejoins a running
        // download or falls back to the play icon.
        if (FileUtils.fileExists(item.path)) {
            holder.selectContainer.setVisibility(View.VISIBLE);
            holder.playPauseButton.setVisibility(View.VISIBLE);
            holder.playPauseButton.setImageResource(R.drawable.ugc_icon_pause_music);

            // Cut mode narrows the add button to 64 dp and shows the selection view; otherwise the
            // add button spans the row and the cut button is offered.
            if (cutPosition == playingPosition) {
                holder.cutButton.setVisibility(View.GONE);
                holder.selectView.setVisibility(View.VISIBLE);
                holder.addButtonContainer.getLayoutParams().width = DensityUtil.dipToPx(BaseApplication.getAppContext(), 64);
                holder.addButtonText.setText(R.string.ugc_music_button_add);
            } else {
                holder.cutButton.setVisibility(View.VISIBLE);
                holder.selectView.setVisibility(View.GONE);
                holder.addButtonContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.addButtonText.setText(R.string.ugc_music_button_add_music);
            }

            bindWaveView(holder, item, position);
            // The add button hands the item to the host and logs it with the raw flags and tabId.
            holder.addButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddMusic(item);

                    }
                    Analytics.getInstance().logEvent("ugc_video_generate", "action", "add_music",
                            "uid", ServiceLocator.get(UgcDraftService.class).getUserId(), "type", fromPage, "music_title", item.title, "music_type", item.flags, "music_tabid", tabId, "music_id", item.remoteId);
                }
            });

            holder.cutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cutting needs a positive duration. It switches the views into cut mode in
                    // place, without a rebind, rewinds the strip to the start and records
                    // cutPosition so later binds keep the mode.
                    if (item.duration > 0) {
                        holder.cutButton.setVisibility(View.GONE);
                        holder.selectView.setVisibility(View.VISIBLE);
                        holder.addButtonContainer.getLayoutParams().width = DensityUtil.dipToPx(BaseApplication.getAppContext(), 64);

                        holder.addButtonText.setText(R.string.ugc_music_button_add);

                        // Before the strip is laid out its width is 0, so the rewind is posted to
                        // run 300 ms later instead.
                        if (holder.scrollBar.getWidth() > 0) {
                            holder.scrollBar.scrollTo(0, 0);
                        }else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder.scrollBar.scrollTo(0, 0);
                                }
                            }, 300);
                        }

                        cutPosition = playingPosition;
                        if (listener != null) {
                            listener.onCutStart();
                        }

                        // music_type for analytics: 2 for tabs -2 and -5, 3 for tabs -3 and -6, 1
                        // otherwise.
                        int musicType = 1;
                        if (tabId == -2 || tabId == -5) {
                            musicType = 2;
                        } else if (tabId == -3 || tabId == -6) {
                            musicType = 3;
                        }

                        Analytics.getInstance().logEvent("ugc_video_generate", "action", "cut_music",
                                "uid", ServiceLocator.get(UgcDraftService.class).getUserId(), "type", fromPage, "music_title", item.title, "music_type", musicType, "music_id", item.remoteId);
                    }


                }
            });
        } else {
            // For a download still running on this path, startDownload is called again with this
            // holder, so its new callbacks update this holder's ring.
            if (DownloadManager.getInstance().isDownloading(item.path)) {
                holder.selectContainer.setVisibility(View.GONE);
                startDownload(holder, item, position);
            } else {
                holder.progressView.setVisibility(View.GONE);
                holder.selectContainer.setVisibility(View.GONE);
                holder.playPauseButton.setImageResource(R.drawable.ugc_icon_play_music);
            }
        }
    }

    private void bindWaveView(final MusicHolder holder, final MusicItem item, final int position) {
        // Scrolling records the offset for this position and refreshes the time labels; releasing
        // turns the offset into a start time.
        holder.scrollBar.setScrollViewListener(new MusicHorizontalScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(HorizontalScrollView scrollView, int x, int y, int oldX, int oldY) {
                scrollOffsets[position] = x;
                updateTimeLabels(holder, x, item.duration);
            }

            @Override
            public void onTouchReleased() {
                // Start time is the scrolled fraction of the wave layout times the duration:
                // offset 150 px over a 600 px layout of a 200000 ms track gives 50000 ms.
                long startTime = (long)(((float)scrollOffsets[position] / holder.waveView.getMusicLayoutWidth()) * item.duration);
                if (listener != null) {
                    listener.onSeek(startTime);
                }

                // Also stored on the item, and the icon switches to pause since the host seeks and
                // plays from there.
                item.startPosition = startTime;
                holder.playPauseButton.setImageResource(R.drawable.ugc_icon_pause_music);
            }
        });

        // Posted so the saved offset is restored after layout; the length check covers an offset
        // array replaced by a shorter one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //恢复之前的滚动偏移
                if (scrollOffsets != null && position < scrollOffsets.length) {
                    holder.scrollBar.scrollTo(scrollOffsets[position], 0);
                }
            }
        });

        // The wave view gets the window and total length before recomputing its layout width,
        // which the offset-to-time ratio depends on.
        holder.waveView.setDisplayTime(displayTime);
        holder.waveView.setTotalTime(item.duration);
        holder.waveView.updateLayoutWidth();
    }


    private void updateTimeLabels(MusicHolder holder, int scrollOffset, int duration) {
        // Uses the same ratio as onTouchReleased: offset 300 over a 1200 px layout of a 240000 ms
        // track gives 60000 ms.
        int startTime = (int)(((float)scrollOffset / holder.waveView.getMusicLayoutWidth()) * duration);
        // The end label is start plus the display window and is not clamped to the track length.
        // Example: start 60000 ms with displayTime 15000 gives "01:00" and "01:15".
        int endTime = startTime + displayTime;

        // Milliseconds become whole seconds, then two-digit minutes and seconds: 75000 ms reads
        // 01:15.
        int sec = startTime / 1000;
        int min = sec / 60;
        sec = sec % 60;
        holder.startText.setText(String.format("%1$02d" + ":" + "%2$02d", min, sec));

        sec = endTime / 1000;
        min = sec / 60;
        sec = sec % 60;
        holder.endText.setText(String.format("%1$02d" + ":" + "%2$02d", min, sec));
    }

    private void onDownloaded(final MusicItem item, final int position) {
        // Posted so the rebind and callback run on the handler's thread; the rebind shows the row
        // with its file now present.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onMusicSelected(item, position);
                }
            }
        });
    }

    private void onDownloadProgress(final MusicHolder holder, final long total, final long downloaded) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Percent done: 512000 of 2048000 bytes gives 25; a zero or unknown total leaves
                // the ring as is and avoids a division by zero.
                if (total > 0) {
                    holder.progressView.setProgress((int) (downloaded * 100 / total));
                }
            }
        });
    }

    public void setListener(MusicSelectListener listener) {
        this.listener = listener;
    }

    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the footer's space, unlike dismissLoading, whose GONE collapses it.
     */
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    public void dismissLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the selection and cut mode without touching the items or offsets.
     */
    public void clearSelection() {
        playingPosition = -1;
        cutPosition = -1;
        notifyDataSetChanged();
    }

    public void insertItems(int position, List<MusicItem> items) {
        // Selection indices at or after the insertion point shift by the count: playing 5 with
        // three items inserted at 2 becomes 8. All scroll offsets restart at 0.
        musicItems.addAll(position, items);
        if (playingPosition >= position) {
            playingPosition += items.size();
        }
        if (cutPosition >= position) {
            cutPosition += items.size();
        }
        scrollOffsets = new int[musicItems.size()];

        notifyDataSetChanged();
    }

    public void appendItems(List<MusicItem> items) {
        musicItems.addAll(items);
        //保留Item播放位置
        int lastOffset = 0;
        // Appending keeps existing indices, so only the cut row's offset is carried into the new
        // array; every other row restarts at 0.
        if (playingPosition != -1 && cutPosition != -1 && playingPosition == cutPosition && scrollOffsets != null && scrollOffsets.length > cutPosition) {
            lastOffset = scrollOffsets[cutPosition];
        }

        scrollOffsets = new int[musicItems.size()];
        if (lastOffset > 0) {
            scrollOffsets[cutPosition] = lastOffset;
        }
        notifyDataSetChanged();
    }

    public void refreshItems(List<MusicItem> items) {
        // reset clears the selection first, so appendItems finds no cut offset to keep.
        reset();
        appendItems(items);
    }

    private void bindBanner(BannerHolder bannerHolder, final int position) {
        // Builds one center-cropped ImageView per banner of the item's category, each with a
        // placeholder image, then gives the pager a fresh adapter over them.
        final MusicItem musicItem = musicItems.get(position);

        List<View> imageViews = new ArrayList<View>();
        for (int i = 0; i < musicItem.category.banners.size(); i++) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(params);
            ImageLoaderManager.getInstance().displayImage(musicItem.category.banners.get(i).poster, imageView, ImageLoaderManager.buildPlaceholderOptions(R.drawable.image_default_video));
            imageViews.add(imageView);
        }


        final BannerHolder holder = bannerHolder;
        // The offscreen limit equals the banner count, so every page stays attached once created.
        holder.bannerPager.setOffscreenPageLimit(musicItem.category.banners.size());
        final BannerPagerAdapter adapter = new BannerPagerAdapter(imageViews, musicItem.category.banners);
        holder.bannerPager.setAdapter(adapter);
        // Selecting a page moves the indicator and reports that banner as shown.
        holder.bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pagePosition) {
                updateBannerIndicator(holder, pagePosition, musicItem.category.banners.size());
                //记录Banner的展示
                Banner banner = musicItem.category.banners.get(pagePosition);
                reportBannerShown(banner);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        holder.bannerPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                // Pages left of center within one page width are shifted right by 60% of how far
                // they have moved: at -0.5 a 1000 px page is offset by 300 px. Pages right of
                // center and far off-screen are left untouched.
                if (position < -1f) {
                    // [-Infinity,-1)
                    // This page is way off-screen to the left.

                } else if (position <= 0f) { // [-1,0]
                    // Pages moving off to the left slide with a parallax offset

                    view.setTranslationX(view.getWidth() * -position * 0.6f);

                }

            }
        });

        // The first page is reported here because it is shown without a page change.
        updateBannerIndicator(holder, 0, musicItem.category.banners.size());

        reportBannerShown(musicItem.category.banners.get(0));
    }

    private void reportBannerShown(Banner banner) {
        // A banner is logged only the first time its id is seen; the map then holds 1 for it.
        if (banner != null && bannerShown.get(banner.id, 0) != 1) {
            bannerShown.put(banner.id, 1);
            Analytics.getInstance().logEvent("ugc_video_generate", "action", "show_music_banner",
                    "uid", ServiceLocator.get(UgcDraftService.class).getUserId(), "type", fromPage,
                    "ac_name", banner.url, "banner_id", banner.subItemId);
        }
    }

    // 更新BANNER页的指示器
    private void updateBannerIndicator(BannerHolder holder, int currentItem, int size) {
        // Rebuilds every dot each time: size dots 6 dp wide with a 6 dp gap, the current one white
        // and the rest gray.
        int indicatorWidth = DeviceUtils.dipToPx(6, context);
        holder.circleIndicator.removeAllViews();
        for (int i = 0; i < size; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorWidth, indicatorWidth);
            params.rightMargin = indicatorWidth;
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(i == currentItem ? R.drawable.shape_white_circle : R.drawable.shape_gray_circle);
            imageView.setLayoutParams(params);
            holder.circleIndicator.addView(imageView);
        }
    }


    private void bindTabs(TabsHolder tabsHolder) {

        View tabView = tabsHolder.itemView;
        // Replaces the strip's content with one horizontal row, so a repeated bind doesn't stack
        // rows.
        if(tabView != null && tabView instanceof HorizontalScrollView){

            HorizontalScrollView listContainer = (HorizontalScrollView)tabView;
            listContainer.setOverScrollMode(View.OVER_SCROLL_NEVER);
            listContainer.setVerticalScrollBarEnabled(false);
            listContainer.setHorizontalScrollBarEnabled(false);
            listContainer.removeAllViews();
            LinearLayout tabsLayout = new LinearLayout(context);
            listContainer.addView(tabsLayout, new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
            tabsLayout.setOrientation(LinearLayout.HORIZONTAL);
            listContainer.setVisibility(View.VISIBLE);


            for (int i = 0; i< tabs.size();i++) {
                TabInfo info = tabs.get(i);

                //Featured tab don't show
                if ("featured".equals(info.name.toLowerCase())) {
                    continue;
                }
                View rootView = LayoutInflater.from(context).inflate(R.layout.music_tab_item, null);
                final TextView titleView = (TextView) rootView.findViewById(R.id.tab_title);
                titleView.setText(info.name);
                final ImageView iconView = (ImageView) rootView.findViewById(R.id.tab_ic);
                // The icon is loaded at 48 dp with a rounded placeholder; the TabInfo goes into
                // the view's tag for the click handler.
                ImageLoaderManager.getInstance().displayImageSized(Uri.decode(info.icon), iconView, thumbWidth, thumbHeight,
                        ImageLoaderManager.buildRoundedOptions(R.drawable.music_tag_bollywood_hits_ic, DisplayUtil.dipToPx(context, 6)));


                rootView.setTag(info);

                // The last tab gets a 16 dp right margin so the strip doesn't end flush against
                // the edge.
                if(i == tabs.size()-1){
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = DisplayUtil.dipToPx(context, 16);
                    rootView.setLayoutParams(params);
                    tabsLayout.addView(rootView, params);
                }else{
                    tabsLayout.addView(rootView);
                }

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a tab posts its TabInfo on the default EventBus, stops playback,
                        // clears the selection and logs the category click.
                        Object tag = v.getTag();
                        if(tag != null && tag instanceof TabInfo){
                            TabInfo info = (TabInfo)tag;

                            org.greenrobot.eventbus.EventBus.getDefault().post(info);

                            if (listener != null) {
                                listener.onPlaybackStop();
                            }
                            playingPosition = -1;
                            cutPosition = -1;
                            notifyDataSetChanged();

                            Analytics.getInstance().logEvent("music_category_click",
                                    "uid", ServiceLocator.get(UgcDraftService.class).getUserId(),
                                    "from", fromPage, "name", info.name);
                        }
                    }
                });
            }
        }

    }

}
