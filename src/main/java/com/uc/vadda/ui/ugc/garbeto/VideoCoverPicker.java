/*
 * A horizontal strip for choosing a video cover frame. setVideoPath reads the clip's duration and
 * starts a frame extractor for selectNum frames. Each extracted frame is saved as a JPEG in a
 * cache folder and sent through FrameHandler to the thread that built the view, where it is added
 * to the strip's adapter. A VideoCoverPickIndicator over the strip reports the drag distance,
 * which is turned into a time in the clip and passed to the PickTimeListener. release stops the
 * extractor and deletes the cache folder in the background.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garbeto.media.facade.frame.FrameExtractor;
import com.garbeto.media.facade.frame.FrameListener;
import com.garbeto.media.facade.frame.FrameSourceFactory;
import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.edit.VideoCoverPickIndicator;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoCoverPicker extends RelativeLayout {
    /**
     * Number of frames and strip cells; it stays 10 unless changed with setSelectNum.
     */
    private int selectNum = 10;

    private Context context;

    private CoverFrameAdapter adapter;

    private FrameExtractor frameExtractor;

    private String cachePath;
    private long videoDuration;

    /**
     * Last drag distance of the indicator, as reported by its listener or set through setCurrent.
     */
    private float currentPosition;

    private FrameHandler frameHandler;

    /**
     * Width of one strip cell in pixels, used both by the layout and by the time formula.
     */
    private int itemWidth;

    private PickTimeListener pickTimeListener;

    private FrameListener frameListener = new FrameListener() {
        @Override
        public void onFrameExtracted(Bitmap bitmap, long timestamp, int index) {
            String path = saveFrame(bitmap, cachePath, timestamp);
            VideoEditInfo info = new VideoEditInfo();
            info.path = path;
            info.time = timestamp;
            Message msg =
                    frameHandler.obtainMessage(FrameHandler.FRAME_IN);
            msg.obj = info;
            frameHandler.sendMessage(msg);
        }

        @Override
        public void onFinished() {

        }
    };

    public VideoCoverPicker(Context context) {
        this(context, null);
    }

    public VideoCoverPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCoverPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        int padding = DensityUtil.dipToPx(getContext(), 7.0F);
        // The strip fills the screen width minus 50 dp, split into selectNum cells that are 16:9
        // tall. For example, a 1080 px screen at density 3 gives (1080 − 150) / 10 = 93 px cells,
        // 93 * 16 / 9 = 165 px high, and a strip width of 93 * 10 + 2 * 21 = 972 px.
        itemWidth = (DensityUtil.getScreenWidth(context) - DensityUtil.dipToPx(context, 50.0F)) / selectNum;
        int itemHeight = itemWidth * 16/9;
        View.inflate(context, R.layout.lf_layout_cover_picker, this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        params.width = itemWidth * selectNum + padding * 2;
        params.height = itemHeight;
        recyclerView.setLayoutParams(params);
        adapter = new CoverFrameAdapter(context, itemWidth, itemHeight);
        recyclerView.setAdapter(adapter);
        // The handler is created here, so it uses the Looper of the thread running the
        // constructor, and frame messages are handled on that thread.
        frameHandler = new FrameHandler(this);
        VideoCoverPickIndicator pickIndicator = (VideoCoverPickIndicator) findViewById(R.id.chooseBg);
        ViewGroup.LayoutParams iParams = pickIndicator.getLayoutParams();
        iParams.width = itemWidth * selectNum + padding * 2;
        iParams.height = itemHeight;
        pickIndicator.setLayoutParams(iParams);
        pickIndicator.setSize(itemWidth, itemHeight, padding);
        VideoCoverPickIndicator.PositionListener listener = new VideoCoverPickIndicator.PositionListener() {
            @Override
            public void onPositionChanged(float distance) {
                currentPosition = distance;
                if (pickTimeListener != null) {
                    // Maps the drag distance linearly onto the clip, with the travel range being
                    // the view's inner width minus one cell. For example, with a duration of 10000
                    // ms, an inner width of 700 px and itemWidth 70, a distance of 315 gives 10000
                    // * 315 / 630 = 5000 ms. The result is truncated to a long.
                    long time = (long)((videoDuration * distance) / (getWidth() - getPaddingLeft() - getPaddingRight() - itemWidth));
                    pickTimeListener.onPickTime(time);
                }
            }
        };
        pickIndicator.setPositionListener(listener);
    }

    public float getCurrent() {
        return currentPosition;
    }

    /**
     * Stores the value and also forwards it to the indicator view.
     */
    public void setCurrent(float current) {
        currentPosition = current;
        VideoCoverPickIndicator pickIndicator = (VideoCoverPickIndicator) findViewById(R.id.chooseBg);
        pickIndicator.setCurrent(current);
    }

    public void setSelectNum(int num) {
        // The value is only stored. The cell layout built in the constructor keeps the old count
        // until setItemHeight rebuilds it, and setVideoPath reads it for the frame count, so call
        // this before both.
        selectNum = num;
    }

    /**
     * 设置缩略图条的显示高度
     *
     * @param height 高度，单位dp
     */
    public void setItemHeight(int height) {
        // Rebuilds the strip with the given height in dp and a new adapter. Frames already added
        // to the old adapter are no longer shown, so call this before setVideoPath. Unlike
        // initView, the cell height here does not follow 16:9.
        int padding = DensityUtil.dipToPx(getContext(), 7.0F);
        int itemHeight = DeviceUtils.dipToPx(height, getContext());
        itemWidth = (DensityUtil.getScreenWidth(context) - DensityUtil.dipToPx(context, 50.0F)) / selectNum;
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        params.width = itemWidth * selectNum + padding * 2;
        params.height = itemHeight;
        recyclerView.setLayoutParams(params);
        adapter = new CoverFrameAdapter(context, itemWidth, itemHeight);
        recyclerView.setAdapter(adapter);

        VideoCoverPickIndicator pickIndicator = (VideoCoverPickIndicator) findViewById(R.id.chooseBg);
        ViewGroup.LayoutParams iParams = pickIndicator.getLayoutParams();
        iParams.width = itemWidth * selectNum + padding * 2;
        iParams.height = itemHeight;
        pickIndicator.setLayoutParams(iParams);
        pickIndicator.setSize(itemWidth, itemHeight, padding);
    }


    public void setVideoPath(String path) {
        try {
            cachePath = getCachePath(context);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The duration metadata is in milliseconds. A missing value gives 0, which also makes
            // every picked time 0.
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            videoDuration = TextUtils.isEmpty(duration) ? 0 : Long.valueOf(duration);
            frameExtractor = FrameSourceFactory.create(path);
            frameExtractor.setFrameCount(selectNum);
            frameExtractor.setFrameListener(frameListener);
            frameExtractor.start();
        } catch (Throwable e) {
            // Any failure, including checked exceptions from the retriever, reaches the caller
            // unwrapped.
            throw VideoCoverPicker.<RuntimeException>sneakyThrow(e);
        }
    }

    public void setPickTimeListener(PickTimeListener pickTimeListener) {
        this.pickTimeListener = pickTimeListener;
    }

    public void release() {
        // Needs an earlier setVideoPath, since that is where frameExtractor and cachePath are set.
        frameExtractor.release();
        // The folder is deleted on a new thread, so the file I/O stays off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteFile(new File(cachePath), false);
            }
        }).start();
    }

    /**
     * Static and holding only a WeakReference, so queued frame messages do not keep the view
     * alive. Messages that arrive after the view is collected, or before an adapter exists, are
     * dropped.
     */
    private static class FrameHandler extends Handler {
        private static final int FRAME_IN = 0;
        private final WeakReference<VideoCoverPicker> pickerRef;

        FrameHandler(VideoCoverPicker picker) {
            pickerRef = new WeakReference<>(picker);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoCoverPicker picker = pickerRef.get();
            if (picker != null) {
                switch (msg.what) {
                    case FRAME_IN:
                        if (picker.adapter != null) {
                            VideoEditInfo info = (VideoEditInfo) msg.obj;
                            picker.adapter.addItem(info);
                        }
                        break;
                }
            }
        }
    }

    /**
     * A null bitmap writes nothing. File names combine wall-clock millis with the frame timestamp,
     * so frames from separate runs over the same clip do not overwrite each other. JPEG quality is
     * 75.
     */
    public static String saveFrame(Bitmap bitmap, String path, long currentTimeStamp) {
        if (bitmap == null) {
            return "";
        }
        File tmp = new File(path);
        if (!tmp.exists()){
            // mkdir creates only the last folder; in this class the path comes from getCachePath,
            // which has already made the parents with mkdirs.
            tmp.mkdir();
        }
        String fileName = System.currentTimeMillis() + "_" + currentTimeStamp + ".jpg";
        File file = new File(tmp, fileName);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    private static String getCachePath(Context context) {
        File cacheFile;
        // Uses the external storage root when it is mounted, otherwise the app's internal cache
        // directory, and then appends a fixed subfolder.
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            cacheFile = android.os.Environment.getExternalStorageDirectory();
        else
            cacheFile = context.getCacheDir();

        File file = new File(cacheFile.getAbsolutePath() + "/SopCast/EditVideo/");
        if (!file.exists()) {
            if (file.mkdirs()) {
            }
        }
        return file.getAbsolutePath();
    }

    // rethrows the given throwable unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public interface PickTimeListener {
        void onPickTime(long pickTime);
    }
}
