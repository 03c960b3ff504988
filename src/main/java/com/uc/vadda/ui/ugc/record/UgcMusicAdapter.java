/*
 * Feeds a RecyclerView with an optional banner image first, music rows, and a loading footer last;
 * each row's view type is the item's position field (1 banner, 2 music, 3 footer). Tapping a music
 * row plays or stops a track that is already on disk through the listener, or starts or cancels
 * its download through DownloadManager. playingPosition marks the single active row, or -1 for
 * none, and every state change rebinds the whole list with notifyDataSetChanged. Download
 * callbacks compare their row against playingPosition to ignore rows that are no longer active,
 * and they post their UI work to a Handler created in the constructor.
 */
package com.uc.vadda.ui.ugc.record;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.MusicItem;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.download2.DownloadException;
import com.uc.vadda.download2.DownloadManager;
import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.RoundProgressView;

import java.util.ArrayList;
import java.util.List;

public class UgcMusicAdapter extends RecyclerView.Adapter {

    // UI组件
    private Context context;
    /**
     * Taken from the most recently created footer holder; the show, hide and remove calls below do
     * nothing until a footer has been created.
     */
    private View loadingView;

    /**
     * Order kept by addBanner and appendMusicItems: a banner, if any, at index 0 and a single
     * footer at the end.
     */
    private List<MusicItem> items;

    // 播放状态
    private int playingPosition = -1; // 当前播放的项目位置
    /**
     * new Handler() binds to the looper of the thread that runs the constructor, so the adapter
     * must be built on a looper thread (normally the main thread) for the posted UI updates.
     */
    private Handler handler;

    // 统计相关
    private int bannerId;
    /**
     * acName and statType are only sent with the add-music analytics event.
     */
    private String acName;
    private String statType;

    // 回调接口
    private MusicActionListener listener;

    public interface MusicActionListener {
        void onMusicStop(MusicItem musicItem); // 停止播放

        void onMusicPlay(MusicItem musicItem); // 播放音乐

        void onMusicAdd(MusicItem musicItem); // 添加音乐
    }

    public UgcMusicAdapter(Context context, int bannerId, String acName, String statType) {
        this.context = context;
        handler = new Handler();
        items = new ArrayList<>();
        this.bannerId = bannerId;
        this.acName = acName;
        this.statType = statType;
    }

    /**
     * Type 1 is built in code, types 2 and 3 are inflated from layouts; any other type returns
     * null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result = null;
        if (viewType == 1) {
            ImageView bannerIcon = new ImageView(context);
            // Fixed 360 x 216 dp banner, centre-cropped.
            bannerIcon.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtil.dipToPx(context, 360), DisplayUtil.dipToPx(context, 216)));
            bannerIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            result = new BannerViewHolder(bannerIcon);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ugc_layout_music_banner_detail_item, parent, false);
            result = new MusicViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_more_lottie, parent, false);
            result = new LoadingViewHolder(view);
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer items bind nothing here; their view only toggles through loadingView.
        MusicItem item = items.get(position);

        if (getItemViewType(position) == 1) {
            BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;
            ImageLoaderManager.getInstance().displayImageDirect(Uri.decode(item.url), (ImageView) bannerViewHolder.itemView, ImageLoaderManager.buildOptions());

        } else if (getItemViewType(position) == 2) {
            bindMusicItem(position, (MusicViewHolder) holder);
            // Runs after bindMusicItem so that the active row replaces the default play icon with
            // the pause icon or the download progress.
            if (position == playingPosition) {
                updateItemState((MusicViewHolder) holder, items.get(position), position);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the item's position field, not from its index in the list.
        return items.get(position).position;
    }

    private void bindMusicItem(int position, MusicViewHolder holder) {
        MusicItem item = items.get(position);

        // 设置音乐名称和艺术家
        holder.nameText.setText(item.title);
        // With no artist the label is hidden; the placeholder text is set but stays GONE.
        if (item.artist != null && !item.artist.isEmpty()) {
            holder.artistText.setVisibility(View.VISIBLE);
            holder.artistText.setText(item.artist);
        } else {
            holder.artistText.setVisibility(View.GONE);
            holder.artistText.setText("<" + context.getString(R.string.ugc_music_artist_unknown) + ">");
        }
        // Progress and icon are reset on every bind because holders are recycled; otherwise a
        // reused row would keep the previous row's progress ring.
        holder.progressView.setVisibility(View.GONE);
        holder.playPauseIcon.setImageResource(R.drawable.ugc_icon_play_music);

        // The active row gets a circular thumbnail; the other rows get 6dp rounded corners. Both
        // are 48 x 48 dp.
        if (position == playingPosition) {
            ImageLoaderManager.getInstance().displayImageSized(Uri.decode(item.poster), holder.thumbnail, DensityUtil.dpToPx(context, 48), DensityUtil.dpToPx(context, 48),
                    ImageLoaderManager.buildCircleOptions(R.drawable.none));
        } else {
            ImageLoaderManager.getInstance().displayImageSized(Uri.decode(item.poster), holder.thumbnail, DensityUtil.dpToPx(context, 48), DensityUtil.dpToPx(context, 48),
                    ImageLoaderManager.buildRoundedOptions(R.drawable.none, DisplayUtil.dipToPx(context, 6)));
        }

        // 设置点击监听
        holder.itemContainer.setTag(holder);
        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicViewHolder viewHolder = (MusicViewHolder) v.getTag();
                toggleMusicPlay(viewHolder);
            }
        });

        holder.addButtonContainer.setTag(holder);
        holder.addButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the track is not on disk, the add button acts like a row tap and starts or
                // cancels the download. If it is on disk, preview playback is stopped and then the
                // track is added.
                if (!FileUtils.fileExists(item.path)) {
                    MusicViewHolder viewHolder = (MusicViewHolder) v.getTag();
                    toggleMusicPlay(viewHolder);
                } else {
                    if (listener != null) {
                        listener.onMusicStop(item);
                    }
                    if (listener != null) {
                        listener.onMusicAdd(item);
                    }
                    Analytics.getInstance().logEvent("ugc_video_generate",
                            "action",
                            "add_music_banner",
                            "uid",
                            ServiceLocator.getService(UgcDraftService.class).getUserId(),
                            "type",
                            statType,
                            "ac_name",
                            acName,
                            "banner_id",
                            acName,
                            "music_title",
                            item.title,
                            "music_type",
                            item.flags,
                            "music_id",
                            item.remoteId);
                }
            }
        });
        // Read by toggleMusicPlay to find which item a tapped row refers to.
        holder.position = position;
    }

    /**
     * A file on disk shows the pause icon, an active download resumes the progress display through
     * startDownload, and anything else shows the play icon.
     */
    private void updateItemState(MusicViewHolder holder, MusicItem item, int position) {
        if (FileUtils.fileExists(item.path)) {
            // 已下载
            holder.playPauseIcon.setVisibility(View.VISIBLE);
            holder.playPauseIcon.setImageResource(R.drawable.ugc_icon_pause_music);
        } else if (DownloadManager.getInstance().isDownloading(item.path)) {
            // 下载中
            startDownload(holder, item, position);
        } else {
            // 默认状态
            holder.progressView.setVisibility(View.GONE);
            holder.playPauseIcon.setImageResource(R.drawable.ugc_icon_play_music);
        }
    }

    /**
     * Example: row 2 is on disk and nothing is active, so onMusicPlay runs and playingPosition
     * becomes 2; a second tap calls onMusicStop and sets it back to -1. Tapping a row that is not
     * on disk while row 2 is active cancels row 2's download, makes the new row active and
     * downloads it.
     */
    private void toggleMusicPlay(MusicViewHolder viewHolder) {
        int position = viewHolder.position;
        // Skips holders whose stored index is outside the list.
        if (position < 0 || position >= items.size()) {
            return;
        }

        MusicItem item = items.get(position);
        if (FileUtils.fileExists(item.path)) {
            // 音乐已下载
            if (position == playingPosition) {
                // 当前正在播放，停止播放
                if (listener != null) {
                    listener.onMusicStop(items.get(position));
                }
                playingPosition = -1;
                notifyDataSetChanged();
            } else {
                // 开始播放音乐
                if (listener != null) {
                    listener.onMusicPlay(items.get(position));
                }
                playingPosition = position;
                notifyDataSetChanged();
            }
        } else {
            if (position == playingPosition) {
                // 当前正在下载
                stopDownload(items.get(position));
                playingPosition = -1;
                notifyDataSetChanged();
            } else {
                // Only one download is active at a time, so the previous active row's download is
                // cancelled first.
                if (playingPosition > -1) {
                    stopDownload(items.get(playingPosition));
                }
                playingPosition = position;
                startDownload(viewHolder, items.get(position), position);
                // The listener gets onMusicStop for the row being downloaded; onMusicPlay follows
                // later from onDownloadFinished.
                if (listener != null) {
                    listener.onMusicStop(items.get(position));
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancels by the item's local path, which is also the key for isDownloading, then rebinds.
     */
    private void stopDownload(MusicItem item) {
        DownloadManager.getInstance().cancel(item.path);
        notifyDataSetChanged();
    }

    /**
     * The holder and position are captured for every callback; each callback acts only while this
     * row is still the active one.
     */
    private void startDownload(final MusicViewHolder holder, final MusicItem item, final int position) {
        holder.progressView.setVisibility(View.VISIBLE); // 使用progress
        // View表示下载中
        holder.playPauseIcon.setVisibility(View.GONE);

        // The file is written to item.path, and the existence of that file is what later marks the
        // item as downloaded.
        DownloadManager.getInstance().download(item.url, item.path, new DownloadManager.DownloadCallback() {
            @Override
            public void onSuccess() {
                // Callbacks for a row that is no longer active are dropped. onCancel does
                // nothing, so a cancelled row keeps its progress look until the list is redrawn.
                if (position == playingPosition) {
                    onDownloadFinished(item, position);
                }
            }

            @Override
            public void onError(DownloadException ex) {
                // The error is posted to the handler, and the row is reset only if it is still
                // active.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (position == playingPosition) {
                            playingPosition = -1;
                            notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onProgress(long total, long current) {
                if (position == playingPosition) {
                    updateDownloadProgress(holder, total, current);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * The rebind picks up the new file and shows the pause icon, then playback starts through the
     * listener; both run on the handler thread.
     */
    private void onDownloadFinished(final MusicItem item, final int position) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 更新UI
                notifyDataSetChanged();
                // 播放音乐
                if (listener != null) {
                    listener.onMusicPlay(item);
                }
            }
        });
    }

    /**
     * Percent is current*100/total in long arithmetic. Example: 1,500,000 of 4,000,000 bytes gives
     * 37. A total of zero or less is skipped, so there is no division by zero.
     */
    private void updateDownloadProgress(final MusicViewHolder holder, final long total, final long current) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (total > 0) {
                    // 更新进度
                    int progress = (int) ((current * 100) / total);
                    holder.progressView.setProgress(progress);
                }
            }
        });
    }

    public void setListener(MusicActionListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing if a banner is already first or the URL is empty. Inserting at 0 shifts every
     * index by one, so playingPosition is moved too and keeps pointing at the same item.
     */
    public void addBanner(String url) {
        if (items.size() > 0 && items.get(0).position == 1) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        MusicItem item = new MusicItem();
        item.url = url;
        item.position = 1;
        items.add(0, item);
        if (playingPosition > -1) {
            playingPosition++;
        }
        notifyItemInserted(0);
    }

    /**
     * Any trailing footer is removed before appending and a new one is added after, so exactly one
     * footer stays last; an empty list still gets a footer.
     */
    public void appendMusicItems(List<MusicItem> list) {
        if (items.size() > 0 && items.get(items.size() - 1).position == 3) {
            items.remove(items.size() - 1);
        }
        items.addAll(list);
        MusicItem footer = new MusicItem();
        footer.position = 3;
        items.add(footer);
        notifyDataSetChanged();
    }

    private class MusicViewHolder extends RecyclerView.ViewHolder {
        public View itemContainer;
        public ImageView thumbnail;
        public ImageView playPauseIcon;
        public TextView nameText;
        public TextView artistText;
        public RelativeLayout addButtonContainer;
        public RoundProgressView progressView;

        /**
         * The adapter index of the bound item, set on each bind.
         */
        public int position;

        public MusicViewHolder(View view) {
            super(view);
            itemContainer = view.findViewById(R.id.ugc_music_item_container);
            thumbnail = (ImageView) view.findViewById(R.id.ugc_music_thumbnail);
            playPauseIcon = (ImageView) view.findViewById(R.id.ugc_music_play_pause);
            nameText = (TextView) view.findViewById(R.id.ugc_music_name);
            artistText = (TextView) view.findViewById(R.id.ugc_music_artist);
            addButtonContainer = (RelativeLayout) view.findViewById(R.id.ugc_music_add_btn_container);
            progressView = (RoundProgressView) view.findViewById(R.id.ugc_music_progress);
        }
    }

    private class BannerViewHolder extends RecyclerView.ViewHolder {

        public BannerViewHolder(View view) {
            super(view);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View view) {
            super(view);
            // The footer holder writes into the adapter's loadingView field, so the show, hide and
            // remove calls act on this view.
            loadingView = view.findViewById(R.id.loading_view);
        }
    }

    public void showLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingView() {
        if (loadingView != null) {
            // INVISIBLE keeps the footer's space, while removeLoadingView uses GONE to collapse
            // it.
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    public void removeLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
}
