/*
 * Runs the record screen. onCreateView inflates the layout, routes every button to onClick and
 * builds the RecordController in initRecorder; earlier takes are restored there from a draft in
 * the intent or from shared preferences. The recorder reports back through recordListener, which
 * drives the record button's text, the timer, the tab bar, the saved record state and, once
 * segments are combined, the editor. onResume hooks falcon into RecordManager's texture
 * transformer and frame callback, and onPause removes those hooks again. Because recorder is
 * created only in onCreateView, the lifecycle and click methods rely on that having run first.
 */
package com.uc.vadda.ui.ugc.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.record.RecordCallback2;
import com.garbeto.media.facade.record.RecordConfig;
import com.garbeto.media.facade.record.RecordController;
import com.garbeto.media.facade.record.RecordSegment;
import com.garbeto.media.facade.record.RenderCameraView;
import com.garbeto.media.shortvideo.record.RecordManager;
import com.uc.falcon.FalconManager;
import com.uc.vadda.R;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.RecordVideoInfo;
import com.uc.vadda.core.ugc.VideoInfo;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.garbeto.FilterItem;
import com.uc.vadda.ui.ugc.local.LocalAlbumFragment;
import com.uc.vadda.ui.ugc.garbeto.MediaConstants;
import com.uc.vadda.ui.ugc.paster.PasterPanel;
import com.uc.vadda.ui.ugc.record.countdown.CountdownHelper;
import com.uc.vadda.ui.ugc.record.countdown.CountdownParams;
import com.uc.vadda.ui.ugc.record.countdown.CountdownView;
import com.uc.vadda.ui.ugc.widget.FilterView;
import com.uc.vadda.ui.ugc.widget.RecordSpeedView;
import com.uc.vadda.util.SharedPrefsHelper;

import java.util.Collections;

/**
 * The record tab of VideoRecordActivity: camera preview, takes recorded in segments at the chosen
 * speed (with the chosen music, filter, beauty and 3D sticker), the last segment deletable, and
 * "next" joining the segments and opening the editor.
 */
public class RecordFragment extends Fragment implements View.OnClickListener {
    /** Request code of the music picker. */
    private static final int REQUEST_EDIT = 1;
    /**
     * Request code for the music picker. onActivityResult reads the chosen track only for this
     * code with RESULT_OK and non-null data.
     */
    private static final int REQUEST_MUSIC = 2;
    /** Countdown choices in seconds, as the recorder's more board offers them. */
    private static final int[] COUNTDOWNS = {0, 3, 10};

    /**
     * The host hides its tab bar while a take is being recorded.
     */
    public interface RecordCallback {
        void hideTabBar();

        void showTabBar();
    }

    private RecordCallback callback;
    private String topicTitle;
    private String refer;
    private String musicPath;
    private String musicTitle;
    private String musicHashtag;
    private String musicAuthor;
    private long musicStartTime;
    /**
     * Sent to the editor as the music id. It stays -1 unless the picker returns one, and the
     * picker result also falls back to -1.
     */
    private int musicId = -1;

    private RecordController recorder;
    private RenderCameraView previewView;
    private RecordSpeedView speedView;
    private FilterView filterView;
    private PasterPanel pasterPanel;
    private TextView recordButton;
    private TextView timeText;
    private View deleteButton;
    private View nextButton;
    private FilterType filterType = FilterType.NONE;
    private boolean beautyOn = true;
    /**
     * Null until a sticker is chosen, then the sticker's name or "" once the sticker is cleared;
     * passed to the editor with the take.
     */
    private String effectName;
    /**
     * Index into COUNTDOWNS, always kept in range by the modulo in onClick.
     */
    private int countdownIndex;
    private TextView countdownButton;
    private ViewGroup rootView;
    /**
     * Tracks the countdown overlay so a second press of record can dismiss it instead of starting
     * a take.
     */
    private final CountdownHelper countdownHelper = new CountdownHelper();

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }

    public void setMusicInfo(String musicPath, String musicTitle, String musicHashtag,
                             String musicAuthor, long musicStartTime) {
        this.musicPath = musicPath;
        this.musicTitle = musicTitle;
        this.musicHashtag = musicHashtag;
        this.musicAuthor = musicAuthor;
        this.musicStartTime = musicStartTime;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ugc_fragment_record, container, false);
        rootView = (ViewGroup) root;
        countdownButton = (TextView) root.findViewById(R.id.record_countdown);
        previewView = (RenderCameraView) root.findViewById(R.id.record_preview);
        speedView = (RecordSpeedView) root.findViewById(R.id.record_speed);
        filterView = (FilterView) root.findViewById(R.id.record_filter_view);
        recordButton = (TextView) root.findViewById(R.id.record_button);
        timeText = (TextView) root.findViewById(R.id.record_time);
        deleteButton = root.findViewById(R.id.record_delete);
        nextButton = root.findViewById(R.id.record_next);
        int[] clickable = {R.id.record_button, R.id.record_delete, R.id.record_next, R.id.record_switch_camera,
                R.id.record_beauty, R.id.record_filter, R.id.record_music, R.id.record_sticker,
                R.id.record_countdown};
        for (int id : clickable) {
            root.findViewById(id).setOnClickListener(this);
        }
        filterView.setFilterViewListener(new FilterView.FilterViewListener() {
            @Override
            public void onHideStart() {
            }

            @Override
            public void onFilterSelected(FilterItem item) {
                // The chosen filter is kept as well as applied, because openEditor sends its index
                // on to the editor.
                filterType = item.type;
                recorder.setFilter(filterType);
            }
        });
        pasterPanel = new PasterPanel(getActivity(), root.findViewById(R.id.record_sticker_panel), 1);
        pasterPanel.setListener(new PasterPanel.PasterPanelListener() {
            @Override
            public void onHideStart() {
            }

            @Override
            public void onPasterSelected(String path, String name) {
                // An empty or null path clears the sticker; see applyEffect.
                applyEffect(path, name);
            }
        });
        // Must come before updateButtons, which reads the recorder's duration to decide whether
        // delete and next show.
        initRecorder();
        updateButtons();
        return root;
    }

    private void initRecorder() {
        MetaDataBuilder.getInstance().reset();
        int[] previewSize = VideoConfigHelper.getPreviewSize(getActivity());
        // The resolution takes the helper's two preview entries in swapped order; the camera
        // starts facing front.
        RecordConfig config = new RecordConfig.Builder().setResolution(previewSize[1], previewSize[0])
                .setCameraFacing(RecordConfig.CameraFacing.FRONT).build();
        recorder = new RecordController(getActivity());
        recorder.setCameraListener(new com.garbeto.media.facade.record.RecordCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(int errorCode) {
                Toast.makeText(getActivity(), R.string.lf_ugc_record_camera_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPause() {
            }
        });
        recorder.setRecordConfig(config);
        recorder.setRenderView(previewView);
        recorder.setBeautyEnabled(beautyOn);
        recorder.setMirrored(false);
        recorder.setConfiguration(VideoConfigHelper.createVideoConfig(getActivity(), false).build());
        // From here on every recording event reaches recordListener.
        recorder.setListener(recordListener);
        recorder.setMinDuration(MediaConstants.RECORD_MIN_DURATION);
        recorder.setDurationLimit(MediaConstants.RECORD_MAX_DURATION);
        // takes left unfinished (the home screen offers them back), or a draft too short to edit
        // (NavigationUtils.openVideoRecordFromDraft), are recorded on from
        Bundle bundle = getActivity().getIntent().getBundleExtra("bundle");
        // A draft passed in the launching intent's "bundle" extra wins over takes saved in
        // preferences; only one of the two is restored.
        DraftVideoInfo draft = bundle == null ? null : (DraftVideoInfo) bundle.getParcelable("draft_video");
        // The draft becomes a single segment carrying its path and duration, so recording
        // continues after it.
        if (draft != null) {
            RecordSegment take = new RecordSegment();
            take.path = draft.path;
            take.duration = draft.duration;
            recorder.restoreSegments(Collections.singletonList(take));
        } else if (SharedPrefsHelper.getInt("pre_key_record_state", 0) == 1) {
            RecordVideoInfo info = RecordVideoInfo.fromJson(SharedPrefsHelper.getString("pre_key_record_info", "{}"));
            if (info != null) {
                recorder.restoreSegments(info.clips);
            }
        }
        // Shows whole seconds of what was restored, for example 4500 ms shows "4"; with nothing
        // restored it shows "0".
        timeText.setText(String.valueOf(recorder.getCurrentDuration() / 1000));
    }

    /**
     * Keeps the takes so far where the home screen's restore prompt reads them; with none left,
     * or once they are joined for the editor, nothing is left to restore.
     */
    private void saveRecordState(boolean finished) {
        // Writes the current segment list every time, and the state flag decides whether the home
        // screen treats it as restorable. Example: deleting the only take leaves an empty list, so
        // the state is 0.
        RecordVideoInfo info = new RecordVideoInfo();
        info.clips = recorder.getSegments();
        SharedPrefsHelper.putString("pre_key_record_info", RecordVideoInfo.toJson(info));
        SharedPrefsHelper.putInt("pre_key_record_state", finished || info.clips.isEmpty() ? 0 : 1);
    }

    private final RecordCallback2 recordListener = new RecordCallback2() {
        @Override
        public void onStart() {
            // While a take runs, the record button reads "pause", and a press of it then calls
            // pauseRecording in onClick.
            recordButton.setText(R.string.ugc_record_pause);
            if (callback != null) {
                callback.hideTabBar();
            }
        }

        @Override
        public void onProgress(long mSecond) {
            // The timer shows whole seconds of the total recorded so far, for example 7800 ms
            // shows "7".
            timeText.setText(String.valueOf(mSecond / 1000));
        }

        @Override
        public void onFinish(String path) {
            // Reached after combineSegments, from either the next button or the maximum duration.
            // The state is saved as finished first, so nothing is offered for restore once the
            // editor opens.
            saveRecordState(true);
            openEditor(path);
        }

        @Override
        public void onStop(boolean hasData) {
            recordButton.setText(R.string.ugc_record_start);
            updateButtons();
            // Each paused take is saved as unfinished, so leaving now keeps the takes for the
            // restore prompt.
            saveRecordState(false);
        }

        @Override
        public void onMinDurationReached() {
            // The next button becomes enabled at this point, since updateButtons checks
            // isMinDurationReached.
            updateButtons();
        }

        @Override
        public void onError(int error) {
            Toast.makeText(getActivity(), R.string.lf_ugc_record_camera_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onMaxDurationReached() {
            // At the limit, the take is paused and the segments are joined straight away, so
            // onFinish opens the editor without the user pressing next.
            recorder.pauseRecording();
            recorder.combineSegments();
        }

        @Override
        public void onSegmentsCleared() {
            // The tab bar hidden in onStart is shown again only here, once no takes remain.
            timeText.setText("0");
            updateButtons();
            if (callback != null) {
                callback.showTabBar();
            }
        }

        @Override
        public void onFailed(int error) {
            Toast.makeText(getActivity(), R.string.lf_ugc_edit_process_error, Toast.LENGTH_SHORT).show();
        }
    };

    private void updateButtons() {
        // Delete shows whenever any recorded time exists; next is enabled only after the minimum
        // duration, and onClick checks that condition again.
        boolean hasTake = recorder != null && recorder.getCurrentDuration() > 0;
        deleteButton.setVisibility(hasTake ? View.VISIBLE : View.GONE);
        nextButton.setEnabled(recorder != null && recorder.isMinDurationReached());
    }

    /**
     * A path of null clears the sticker; others are loaded by falcon (files need the file://
     * prefix).
     */
    private void applyEffect(String path, String name) {
        // effectName becomes "" when the sticker is cleared, and otherwise the name the panel
        // supplied.
        effectName = TextUtils.isEmpty(path) ? "" : name;
        if (!TextUtils.isEmpty(path) && !path.startsWith("assets://")) {
            FalconManager.setEffect("file://" + path);
        } else {
            FalconManager.setEffect(TextUtils.isEmpty(path) ? null : path);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // falcon is initialised on every resume because onPause releases it.
        FalconManager.init(getActivity().getApplicationContext());
        RecordManager.getInstance().setTransformer(new RecordManager.Transformer() {
            @Override
            public int transform(int texture) {
                // Each rendered texture goes through falcon at the recorder's current size, and
                // the texture falcon returns is the one drawn and recorded.
                return FalconManager.processTexture(RecordManager.getInstance().getWidth(),
                        RecordManager.getInstance().getHeight(), texture);
            }
        });
        // each camera frame goes to face detection, which runs while the sticker needs faces
        RecordManager.getInstance().setFrameCallback(new RecordManager.FrameCallback() {
            @Override
            public void onFrame(byte[] data, int width, int height, int rotation) {
                FalconManager.detectFaces(data, width, height, rotation);
            }
        });
        // The preview view resumes before the recorder starts its preview into it.
        previewView.onResume();
        recorder.startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A take still running is paused so it ends as a segment, and recordListener's onStop then
        // saves it.
        if (recorder.isRecording()) {
            recorder.pauseRecording();
        }
        previewView.onPause();
        // The hooks are cleared before FalconManager.release, so RecordManager no longer calls
        // into falcon after it is released.
        RecordManager.getInstance().setTransformer(null);
        RecordManager.getInstance().setFrameCallback(null);
        FalconManager.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            // Null checks here cover a fragment destroyed before onCreateView built the recorder
            // and panel.
            recorder.release();
        }
        if (pasterPanel != null) {
            pasterPanel.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.record_button) {
            // A press pauses a running take; otherwise it cancels a showing countdown, starts a
            // countdown when one is chosen, or starts a take at once, in that order of priority.
            if (recorder.isRecording()) {
                recorder.pauseRecording();
            } else if (countdownHelper.isShowing()) {
                countdownHelper.dismiss();
            } else if (COUNTDOWNS[countdownIndex] > 0) {
                showCountdown(COUNTDOWNS[countdownIndex]);
            } else {
                startTake();
            }
        } else if (id == R.id.record_countdown) {
            countdownIndex = (countdownIndex + 1) % COUNTDOWNS.length;
            // The label shows the newly chosen seconds through the formatted string resource.
            countdownButton.setText(getString(R.string.ugc_record_countdown, COUNTDOWNS[countdownIndex]));
        } else if (id == R.id.record_delete) {
            // Deleting is ignored during a take. Afterwards the state is saved, and the timer and
            // buttons are recomputed from the shorter total.
            if (!recorder.isRecording()) {
                recorder.deleteLastSegment();
                saveRecordState(false);
                timeText.setText(String.valueOf(recorder.getCurrentDuration() / 1000));
                updateButtons();
            }
        } else if (id == R.id.record_next) {
            // Joining runs only between takes and past the minimum; the joined file arrives in
            // recordListener's onFinish.
            if (!recorder.isRecording() && recorder.isMinDurationReached()) {
                recorder.combineSegments();
            }
        } else if (id == R.id.record_switch_camera) {
            recorder.switchCamera();
        } else if (id == R.id.record_beauty) {
            beautyOn = !beautyOn;
            recorder.setBeautyEnabled(beautyOn);
            // The beauty button is shown as selected while beauty is off.
            v.setSelected(!beautyOn);
        } else if (id == R.id.record_filter) {
            filterView.animateLayout();
        } else if (id == R.id.record_music) {
            // The picker is given the maximum record duration and REQUEST_MUSIC, and its choice
            // returns through onActivityResult.
            NavigationUtils.openMusicPicker(getActivity(), MediaConstants.RECORD_MAX_DURATION, REQUEST_MUSIC, refer);
        } else if (id == R.id.record_sticker) {
            pasterPanel.show();
        }
    }

    private void startTake() {
        // A press after the limit has been reached does nothing.
        if (recorder.isMaxDurationReached()) {
            return;
        }
        // With music chosen, every take sets the source, the start offset and music mode again
        // before it starts.
        if (!TextUtils.isEmpty(musicPath)) {
            recorder.setSourcePath(musicPath);
            recorder.setStartPosition(musicStartTime);
            recorder.setMusicMode(true);
        }
        // The speed is read per take, so segments can differ in speed.
        recorder.setSpeed(speedView.getSpeed());
        recorder.startRecording();
    }

    /**
     * Counts down over the preview, then starts the take; a second press of record cancels it.
     */
    private void showCountdown(int seconds) {
        CountdownParams params = new CountdownParams();
        params.activity = getActivity();
        params.maxCount = seconds;
        params.container = rootView;
        params.scaleEndSize = 4;
        params.layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.callback = new CountdownView.CountdownCallback() {
            @Override
            public void onCountdownFinish() {
                // A countdown that ends after the fragment has left the resumed state does not
                // start a take, since onPause has stopped the preview.
                if (isResumed()) {
                    startTake();
                }
            }

            @Override
            public void onCountdownCancel() {
            }
        };
        countdownHelper.show(params);
    }

    private void openEditor(String path) {
        // The editor receives the filter as its index in string form and beauty as "1" or "0"; the
        // reply comes back under REQUEST_EDIT.
        String filters = String.valueOf(filterType.getIndex());
        VideoInfo info = new VideoInfo(path, true, topicTitle, !TextUtils.isEmpty(musicPath), musicId, 0,
                musicTitle, musicAuthor, musicHashtag, musicPath, musicStartTime, filters, null,
                beautyOn ? "1" : "0", "1", effectName);
        NavigationUtils.openVideoEdit(getActivity(), info, "record", REQUEST_EDIT, refer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MUSIC && resultCode == Activity.RESULT_OK && data != null) {
            musicPath = data.getStringExtra("music_path");
            // The start time is read as an int extra and defaults to 0. The hashtag is cleared,
            // since the picker supplies none.
            musicStartTime = data.getIntExtra("music_start_time", 0);
            musicTitle = data.getStringExtra("music_title");
            musicHashtag = null;
            musicAuthor = data.getStringExtra("music_author");
            musicId = data.getIntExtra("music_id", -1);
        } else if ((requestCode == REQUEST_EDIT || requestCode == LocalAlbumFragment.REQUEST_CROP) && resultCode == Activity.RESULT_OK) {
            // the editor or the album's crop screen posted: the recorder passes that on and closes
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * The volume keys start and pause a take, like the record button.
     */
    public void handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Routed through onClick, so the countdown and pause rules of the record button apply
            // to the volume keys too.
            onClick(recordButton);
        }
    }

    /**
     * Back closes an open panel first, then leaves the recorder.
     */
    public void onBackPressed() {
        // The sticker panel is checked before the filter view, and the activity closes only when
        // neither is showing.
        if (pasterPanel.isShowing()) {
            pasterPanel.hide();
        } else if (filterView.isShowing()) {
            filterView.dismiss(true);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
