/*
 * Binds a list of PasterInfo entries to grid cells that show a thumbnail, a download button and a
 * loading bar, and turns taps into either a selection or a download. Each cell keeps its state as
 * an Integer tag on its thumbnail view: 0 idle, 1 downloading, 2 unpacked on disk, 3 usable
 * without download. getView sets this tag from the entry, and the click handler reads it to decide
 * what to do. A tap on a ready entry reports the entry's extra and name through AdapterCallback. A
 * tap on an idle entry starts a PasterDownloader, whose result rebinds the list and reaches the
 * same callback.
 */
package com.uc.vadda.ui.ugc.paster;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.uc.vadda.R;
import com.uc.vadda.core.ugc.PasterInfo;
import com.uc.vadda.mediaplayer.network.ToastUtil;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.util.ImageLoaderManager;

import java.util.List;

class PasterAdapter extends BaseAdapter {
    private Context context;
    private int pasterType;
    private List<PasterInfo> pasters;
    /**
     * Guards reportLoadStartOnce, so the load-start event is sent only on the first tap this
     * adapter instance handles.
     */
    private boolean loadStartReported = false;
    private AdapterCallback callback;

    /**
     * Every call here comes from the UI thread: the click handler runs there, and PasterDownloader
     * posts its results to the main looper.
     */
    interface AdapterCallback {
        void onPasterSelected(String dir, String name);

        void onPasterReady();

        void onDataChanged();
    }

    PasterAdapter(Context context, int pasterType, List<PasterInfo> pasters, AdapterCallback callback) {
        this.context = context;
        this.pasterType = pasterType;
        this.pasters = pasters;
        this.callback = callback;
    }

    /*
     * ================================================================================
     * Public Methods
     * ================================================================================
     */
    public void setPasters(List<PasterInfo> pasters) {
        // The list is stored by plain assignment, so later changes the caller makes to the same
        // list show up after the next notifyDataSetChanged.
        this.pasters = pasters;
        notifyDataSetChanged();
    }

    /*
     * ================================================================================
     * Implements BaseAdapter
     * ================================================================================
     */
    @Override
    public int getCount() {
        return pasters.size();
    }

    @Override
    public Object getItem(int position) {
        return pasters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions rather than entries when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = createOrReuseView(convertView);
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final PasterInfo info = pasters.get(position);
        // Only http previews are loaded here; asset previews are set inside showLocalOrDownload.
        loadThumbnail(info, holder);
        // Entries built locally by the loader use id -1. For paster types above 0, they are shown
        // from assets or treated as ready.
        if (info.id == -1 && pasterType > 0) {
            showLocalOrDownload(info, holder);
        } else {
            showDownloadState(info, holder);
        }
        // A new listener is set on every bind, so it captures the entry now at this position and a
        // recycled view never keeps the entry it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportLoadStartOnce();
                Object tag = view.getTag();
                if (tag instanceof ViewHolder) {
                    ViewHolder vh = (ViewHolder) tag;
                    // Ready entries are selected at once. A tap while the tag is 1 does nothing,
                    // so repeated taps do not start a second download.
                    if (isReadyToUse(vh, info)) {
                        callback.onPasterSelected(info.extra, info.name);
                        callback.onPasterReady();
                    } else if (isNotDownloading(vh)) {
                        // The loading state is set before the download starts, so a second tap
                        // already sees tag 1.
                        showLoading(vh);
                        startDownload(info, vh);
                    }
                }
            }
        });
        return convertView;
    }

    /*
     * ================================================================================
     * Private Methods
     * ================================================================================
     */
    private View createOrReuseView(View convertView) {
        // Only fresh rows are inflated and given a ViewHolder; recycled rows already carry theirs
        // as their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.ugc_paster_item, null);
            ViewHolder holder = new ViewHolder();
            holder.downloadButton = (ImageView) convertView.findViewById(R.id.ugc_paster_download);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.ugc_paster_img);
            holder.loadingBar = (ProgressBar) convertView.findViewById(R.id.ugc_paster_loading);
            convertView.setTag(holder);
        }
        return convertView;
    }

    private void reportLoadStartOnce() {
        if (!loadStartReported) {
            PasterReport.reportLoadStickerStart(pasterType);
            loadStartReported = true;
        }
    }

    private void loadThumbnail(PasterInfo info, ViewHolder vh) {
        if (!TextUtils.isEmpty(info.preview) && info.preview.startsWith("http")) {
            ImageLoaderManager.getInstance().displayImage(info.preview, vh.thumbnail, ImageLoaderManager.buildPlaceholderOptions(R.drawable.none));
        }
    }

    private void showLocalOrDownload(PasterInfo info, ViewHolder vh) {
        if (!TextUtils.isEmpty(info.preview)) {
            String path = info.preview.substring(9);
            Drawable drawable = DeviceUtils.loadAssetDrawable(context, path);
            vh.thumbnail.setImageDrawable(drawable != null ? drawable : context.getResources().getDrawable(R.drawable.none));
        } else {
            // Entries without any preview get the empty-face icon.
            vh.thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.ugc_icon_face_none));
        }
        // An entry is usable at once when extra already holds a path, such as an asset path or an
        // unpacked folder, or when it has no url to download from; otherwise it shows the download
        // button.
        if (!TextUtils.isEmpty(info.extra) || TextUtils.isEmpty(info.url)) {
            showState(vh, 3);
        } else {
            showIdle(vh);
        }
    }

    private void showDownloadState(PasterInfo info, ViewHolder vh) {
        // Server entries count as downloaded only while the folder named by extra still exists, so
        // a deleted folder brings the download button back.
        if (TextUtils.isEmpty(info.extra) || !FileUtils.fileExists(info.extra)) {
            showIdle(vh);
        } else {
            showState(vh, 2);
        }
    }

    /**
     * Tag 0 marks a cell that a tap may start downloading; isNotDownloading accepts only this
     * value or no tag at all.
     */
    private void showIdle(ViewHolder vh) {
        vh.thumbnail.setTag(0);
        vh.loadingBar.setVisibility(View.GONE);
        vh.downloadButton.setVisibility(View.VISIBLE);
    }

    private void showLoading(ViewHolder vh) {
        vh.thumbnail.setTag(1);
        vh.loadingBar.setVisibility(View.VISIBLE);
        vh.downloadButton.setVisibility(View.GONE);
    }

    /**
     * Used for states 2 and 3, which both hide the button and the loading bar and differ only in
     * the tag.
     */
    private void showState(ViewHolder vh, int state) {
        vh.thumbnail.setTag(state);
        vh.loadingBar.setVisibility(View.GONE);
        vh.downloadButton.setVisibility(View.GONE);
    }

    /**
     * Tag 3 is trusted without touching the disk. Any other state counts as ready only if the
     * extra folder exists, and the tag is then moved to 2. Example: a cell bound as 0 whose folder
     * was unpacked after that bind returns true and becomes 2.
     */
    private boolean isReadyToUse(ViewHolder vh, PasterInfo info) {
        Object tag = vh.thumbnail.getTag();
        if (tag == null) {
            return false;
        } else if (tag.equals(3)) {
            return true;
        } else if (!TextUtils.isEmpty(info.extra) && FileUtils.fileExists(info.extra)) {
            if (!tag.equals(2)) {
                vh.thumbnail.setTag(2);
            }
            return true;
        }
        return false;
    }

    private boolean isNotDownloading(ViewHolder vh) {
        Object tag = vh.thumbnail.getTag();
        return tag == null || tag.equals(0);
    }

    private void startDownload(final PasterInfo pasterInfo, final ViewHolder holder) {
        // Measures the duration sent with the success or error report.
        final long startTime = System.currentTimeMillis();
        PasterReport.reportDownloadStickerStart(pasterType, pasterInfo.name, false);
        new PasterDownloader(pasterInfo).download(new PasterDownloader.DownloadCallback() {
            @Override
            public void onSuccess() {
                // Rebinding lets getView replace the loading state with state 2 or idle, based on
                // the extra folder that PasterDownloader fills in before posting success.
                notifyDataSetChanged();
                PasterReport.reportDownloadStickerSuccess(pasterType, pasterInfo.name, System.currentTimeMillis() - startTime, false);
                // pasterInfo.extra now names the unpacked folder, because the downloader writes it
                // into this same object.
                callback.onPasterSelected(pasterInfo.extra, pasterInfo.name);
                callback.onPasterReady();
            }

            @Override
            public void onError(int errorCode) {
                // The rebind moves the cell out of the loading state, since neither binding path
                // ever sets tag 1.
                notifyDataSetChanged();
                // 0: no network
                if (errorCode == 0) {
                    ToastUtil.showShortToast(context, R.string.g_network_error);
                }
                PasterReport.reportDownloadStickerError(pasterType, pasterInfo.name, System.currentTimeMillis() - startTime, errorCode, false);
                callback.onDataChanged();
            }
        });
    }

    /**
     * Stored as the row's tag, while the thumbnail view's own tag holds the state integer.
     */
    public class ViewHolder {
        public ImageView downloadButton;
        public ImageView thumbnail;
        public ProgressBar loadingBar;
    }

}
