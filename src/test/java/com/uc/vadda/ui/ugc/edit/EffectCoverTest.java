/*
 * Opens the editor's effect, cover and cut screens the way the editor does, calling
 * NavigationUtils from a bare activity. Each test then builds the started activity from the
 * recorded intent and drives it with touches and clicks, reading the outcome from its result
 * intent. clip writes a 4 KB file and registers a 10-second duration for it with
 * ShadowMediaMetadataRetriever, so screens that read the duration see ten seconds even though the
 * file holds no media. Each test runs inside a StandIns environment and destroys the screen it
 * built in a finally block.
 */
package com.uc.vadda.ui.ugc.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.core.ugc.VideoInfo;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.edit.bubble.BubbleState;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.uc.vadda.ui.ugc.StandIns;

/** The cut, effect and cover screens, opened as the editor opens them, hand back what the user chose. */
@RunWith(RobolectricTestRunner.class)
public class EffectCoverTest {

    /** A ten-second clip as the media retriever reports it. */
    private static String clip() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // 4096 zero bytes with no tracks, which the cut test relies on when the encoder stops.
            out.write(new byte[4096]);
        }
        // Keyed by this path's data source, so the duration applies only when the retriever opens
        // this same path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        return video.getPath();
    }

    private static void touch(View view, int action, float x) {
        // Down and event times are both 0 and y is fixed at 1; only the action and x change
        // between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
    }

    /** Drags the effect's range from where it starts (a fraction of the bar) a tenth of the bar on, taps Next and gives the result. */
    private static Intent dragRangeATenthOn(VideoEffectActivity effect, float from) {
        View bar = effect.findViewById(R.id.ugc_edit_effect_progressbar);
        // Lets layout and posted work run so the bar has a size before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        // the bar lays out its range when it is drawn
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        // 2 px past where the range starts, so the touch lands inside it: from 0.4 on a bar W wide
        // gives 0.4W + 2.
        float start = bar.getWidth() * from + 2;
        touch(bar, MotionEvent.ACTION_DOWN, start);
        // A tenth of the bar in whole pixels, since getWidth() / 10 is integer division.
        touch(bar, MotionEvent.ACTION_MOVE, start + bar.getWidth() / 10);
        touch(bar, MotionEvent.ACTION_UP, start + bar.getWidth() / 10);
        // Next finishes the screen with a result, read back through its shadow.
        effect.findViewById(R.id.ugc_edit_effect_next).performClick();
        return shadowOf(effect).getResultIntent();
    }

    /** Slow motion starts at 40%; dragging its range a tenth of the bar on moves it to 50%. */
    @Test
    public void slowMotionRangeDraggedAlongTheBar() throws Exception {
        try (StandIns env = new StandIns()) {
            Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
            NavigationUtils.openVideoEffect(editor, clip(), null, 0, 0, 0, -1, -1, false, 1f, 1f, "record", 3);
            // getNextStartedActivity returns the intent openVideoEffect started, so the screen
            // gets the same extras as when opened from the editor.
            ActivityController<VideoEffectActivity> effect = Robolectric.buildActivity(VideoEffectActivity.class,
                    shadowOf(editor).getNextStartedActivity()).setup();
            try {
                effect.get().findViewById(R.id.ugc_edit_effect_slow).performClick();
                Intent result = dragRangeATenthOn(effect.get(), 0.4f);
                assertEquals(3, result.getIntExtra("key_param_effect_type", 0));
                // The slow point moves from 40 to 50, the tenth that was dragged.
                assertEquals(50, result.getIntExtra("key_param_slow_point", -1));
            } finally {
                effect.pause().stop().destroy();
            }
        }
    }

    /** Reopened on a repeat chosen at 60%, the range is there, and dragging it a tenth on moves it to 70%. */
    @Test
    public void reopenedRepeatRangeDraggedFromItsPoint() throws Exception {
        try (StandIns env = new StandIns()) {
            Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
            NavigationUtils.openVideoEffect(editor, clip(), null, 0, 0, 1, 60, -1, false, 1f, 1f, "record", 3);
            ActivityController<VideoEffectActivity> effect = Robolectric.buildActivity(VideoEffectActivity.class,
                    shadowOf(editor).getNextStartedActivity()).setup();
            try {
                // 60 plus the dragged tenth gives 70.
                assertEquals(70, dragRangeATenthOn(effect.get(), 0.6f).getIntExtra("key_param_repeat_point", -1));
            } finally {
                effect.pause().stop().destroy();
            }
        }
    }

    /** Each start of the player (here a change to reverse) frames the video the same, one pixel out. */
    @Test
    public void playerFrameStaysPutAcrossStarts() throws Exception {
        try (StandIns env = new StandIns()) {
            Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
            NavigationUtils.openVideoEffect(editor, clip(), null, 0, 0, 0, -1, -1, false, 1f, 1f, "record", 3);
            ActivityController<VideoEffectActivity> effect = Robolectric.buildActivity(VideoEffectActivity.class,
                    shadowOf(editor).getNextStartedActivity()).setup();
            try {
                ViewGroup player = effect.get().findViewById(R.id.playerView);
                TextureView video = (TextureView) player.getChildAt(0);
                // The texture listener is called by hand, since no surface becomes available on
                // its own here; this starts the player and frames the video.
                video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), video.getWidth(), video.getHeight());
                shadowOf(Looper.getMainLooper()).idle();
                int margin = ((ViewGroup.MarginLayoutParams) player.getLayoutParams()).leftMargin;
                // A negative left margin means the frame reaches past the container's left edge.
                assertTrue(margin < 0);
                // Switching to reverse starts the player again, and the margin must come out the
                // same.
                effect.get().findViewById(R.id.ugc_edit_effect_backintime).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(margin, ((ViewGroup.MarginLayoutParams) player.getLayoutParams()).leftMargin);
            } finally {
                effect.pause().stop().destroy();
            }
        }
    }

    /** The frame picked on the strip is saved as the cover, and its time goes back to the editor. */
    @Test
    public void pickedFrameBecomesTheCover() throws Exception {
        try (StandIns env = new StandIns()) {
            String video = clip();
            // 140 px into the 280-px strip on a 320-dp screen: (140 - 7 - 19) / (320 - 50 - 38) of 10 s
            Bitmap frame = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
            // Frame times are in microseconds, so 4913 ms is registered as 4,913,000.
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), 4913 * 1000L, frame);
            File cover = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cover.jpg");
            Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
            NavigationUtils.openCoverPicker(editor, video, cover.getPath(), null, 0, null, 0, 0f, "record", true, false, 1);
            final ActivityController<LFVideoCoverActivity> picker = Robolectric.buildActivity(LFVideoCoverActivity.class,
                    shadowOf(editor).getNextStartedActivity()).setup();
            try {
                // A single down event at x 140 picks the time; no move or up follows.
                touch(picker.get().findViewById(R.id.chooseBg), MotionEvent.ACTION_DOWN, 140);
                picker.get().findViewById(R.id.ugc_album_crop_confirm).performClick();
                // Waits until the picker is finishing before reading its result.
                StandIns.await(new Callable<Boolean>() {
                    public Boolean call() {
                        return picker.get().isFinishing();
                    }
                });
                Intent result = shadowOf(picker.get()).getResultIntent();
                // 114 / 232 of 10,000 ms is about 4913.8, reported as 4913.
                assertEquals(4913, result.getLongExtra("key_param_image_time", -1));
                assertTrue(cover.length() > 0);
            } finally {
                picker.pause().stop().destroy();
            }
        }
    }

    /** Text written on the cover goes back to the editor as its bubble, and is drawn into the cover. */
    @Test
    public void coverTextGoesBackAsItsBubble() throws Exception {
        try (StandIns env = new StandIns()) {
            File cover = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cover.jpg");
            // A real JPEG is written first, so a change in its length shows the text was drawn
            // into the cover.
            try (FileOutputStream out = new FileOutputStream(cover)) {
                Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            long before = cover.length();
            ActivityController<Activity> editor = Robolectric.buildActivity(Activity.class).setup();
            NavigationUtils.openCoverPicker(editor.get(), clip(), cover.getPath(), null, 0, null, 0, 0f, "record", false, false, 1);
            ActivityController<LFVideoCoverActivity> picker = Robolectric.buildActivity(LFVideoCoverActivity.class,
                    shadowOf(editor.get()).getNextStartedActivity()).setup();
            // The editor activity is destroyed at once; nothing below reads it.
            editor.pause().stop().destroy();
            try {
                // the "say something" hint opens the text input with the first bubble style
                picker.get().findViewById(R.id.ugc_edit_cover_saysth_container).performClick();
                // The text input is the most recently shown dialog.
                Dialog input = ShadowDialog.getLatestDialog();
                ((EditText) input.findViewById(R.id.ugc_cover_input_msg)).setText("Hello");
                // After the text is set and the dialog dismissed, the main looper is idled so any
                // posted handling runs before Confirm.
                input.dismiss();
                shadowOf(Looper.getMainLooper()).idle();
                picker.get().findViewById(R.id.ugc_album_crop_confirm).performClick();

                BubbleState bubble = (BubbleState) shadowOf(picker.get()).getResultIntent().getSerializableExtra("key_param_bubble_state");
                // The typed text is carried back in the bubble's fontPath field.
                assertEquals("Hello", bubble.fontPath);
                assertTrue(cover.length() != before);
            } finally {
                picker.pause().stop().destroy();
            }
        }
    }

    /**
     * The editor's Cut opens the cut screen on its video. A range that leaves under 3 s is
     * refused; one that leaves 5 s goes to the encoder, which stops only at the tracks this byte
     * file lacks (no codec here). Undone and confirmed, the editor gets its video back.
     */
    @Test
    public void cutRangeReachesTheEncoderAndUndoneTheEditorKeepsItsVideo() throws Exception {
        try (StandIns env = new StandIns()) {
            // Registers space on external and data storage so StatFs queries on them report room.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
            String video = clip();
            ActivityController<Activity> from = Robolectric.buildActivity(Activity.class).setup();
            Activity recorder = from.get();
            NavigationUtils.openVideoEdit(recorder, new VideoInfo(video, true, "", false, -1, 0,
                    null, null, null, null, 0, "0", null, "1", "1", null), "record", 1, "home_btm");
            // Built from the intent openVideoEdit started.
            ActivityController<LFVideoEditActivity> editor = Robolectric.buildActivity(LFVideoEditActivity.class,
                    shadowOf(recorder).getNextStartedActivity()).setup();
            from.pause().stop().destroy();
            editor.get().findViewById(R.id.btnCutPanel).performClick();
            // The intent the Cut panel started is kept so the result can be delivered back to the
            // editor.
            Intent open = shadowOf(editor.get()).getNextStartedActivity();
            ActivityController<LFVideoCutActivity> cut = Robolectric.buildActivity(LFVideoCutActivity.class, open).setup();
            try {
                LFVideoCutActivity screen = cut.get();
                shadowOf(Looper.getMainLooper()).idle();
                // The seek bar is the first child of its layout.
                View bar = ((ViewGroup) screen.findViewById(R.id.id_seekBarLayout)).getChildAt(0);
                int width = bar.getWidth();
                // the right handle from 1.5 s to the end would cut the whole clip
                touch(bar, MotionEvent.ACTION_DOWN, width);
                touch(bar, MotionEvent.ACTION_MOVE, width);
                touch(bar, MotionEvent.ACTION_UP, width);
                screen.findViewById(R.id.ugc_edit_cut).performClick();
                // With the right handle at full width under 3 s would remain, so Cut shows the
                // minimum-time toast.
                assertEquals(screen.getString(R.string.ugc_cut_time_less_min), ShadowToast.getTextOfLatestToast());
                // halfway back along the bar: 0-5 s cut, 5 s left
                touch(bar, MotionEvent.ACTION_DOWN, width);
                touch(bar, MotionEvent.ACTION_MOVE, width / 2f);
                touch(bar, MotionEvent.ACTION_UP, width / 2f);
                // Dragging back to half the width cuts 0 to 5 s of the 10, shown as "5.0S".
                assertEquals("5.0S", ((TextView) screen.findViewById(R.id.ugc_cut_time_text)).getText().toString());
                screen.findViewById(R.id.ugc_edit_cut).performClick();
                // The 5 s range passes the time check and reaches the encoder, which stops on a
                // file without tracks.
                assertEquals(screen.getString(R.string.lf_ugc_album_crop_error_no_track), ShadowToast.getTextOfLatestToast());
                View undo = screen.findViewById(R.id.ugc_edit_return);
                undo.performClick();
                // Undo disables itself once used.
                assertFalse(undo.isEnabled());
                screen.findViewById(R.id.ugc_album_crop_confirm).performClick();

                Intent result = shadowOf(screen).getResultIntent();
                // After undo and confirm, the result still names the original clip while is_cutted
                // is true.
                assertEquals(video, result.getStringExtra("localPath"));
                assertTrue(result.getBooleanExtra("is_cutted", false));
                // Hands the result to the editor through its shadow, matched to the Cut intent.
                shadowOf(editor.get()).receiveResult(open, shadowOf(screen).getResultCode(), result);
            } finally {
                cut.pause().stop().destroy();
                editor.pause().stop().destroy();
            }
        }
    }
}
