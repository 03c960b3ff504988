/*
 * Drives the recorder, the duet recorder, the editors, the drafts screen and the album tab through
 * the intents the app's navigation builds. Each started intent is taken from Robolectric and used
 * to build the next activity. There is no camera, codec or GL surface here, so the tests reach
 * private fields through `field` and call by hand the listeners the media library would call.
 * `controllerOf` finds the `RecordController` held by the recorder's `RecordFragment`. Posts,
 * drafts and settings that the tests write are removed or reset in finally blocks or before the
 * asserts, so later tests do not see them.
 */
package com.uc.vadda.ui.ugc.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garbeto.media.controller.IRecordListener;
import com.garbeto.media.facade.record.RecordCallback2;
import com.garbeto.media.facade.record.RecordController;
import com.garbeto.media.facade.record.RecordSegment;
import com.garbeto.media.facade.record.RenderCameraView;
import com.garbeto.media.render.PreviewRenderer;
import com.garbeto.media.render.VideoTexturePlayer;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.DraftVideoInfo;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.core.ugc.UgcVideoInfo;
import com.uc.vadda.core.ugc.UgcVideoInfoCache;
import com.uc.vadda.core.ugc.VideoInfo;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.edit.LFVideoDuetActivity;
import com.uc.vadda.ui.ugc.edit.LFVideoEditActivity;
import com.uc.vadda.ui.ugc.edit.bubble.BubbleState;
import com.uc.vadda.ui.ugc.paster.PasterBitmapUtil;
import com.uc.vadda.ui.ugc.paster.PasterPaths;
import com.uc.vadda.ui.ugc.local.VideoDraftActivity;
import com.uc.vadda.util.SharedPrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The recorder, the duet recorder and the editors, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class RecordEntryTest {

    /**
     * Follows the home screen's record button through the recorder and the editor to a queued
     * post. The post's result must pass back to the recorder, which then finishes in turn.
     */
    @Test
    public void recordButtonLeadsThroughRecorderAndEditorToAPost() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            // `idle` runs the main looper's pending tasks, so the home screen's posted layout and
            // visibility changes are in place before the button is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            View record = home.get().findViewById(R.id.ivRecord);
            // Which of the two record buttons is visible depends on the home layout, so the one a
            // user could see is the one clicked.
            if (record.getVisibility() != View.VISIBLE) {
                record = home.get().findViewById(R.id.ivNavRecord);
            }
            record.performClick();
            // `getNextStartedActivity` takes the intent the click started; building the recorder
            // from it gives the recorder the same extras the app passes.
            Intent open = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(VideoRecordActivity.class.getName(), open.getComponent().getClassName());
            ActivityController<VideoRecordActivity> recorder = Robolectric.buildActivity(VideoRecordActivity.class, open).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The lookup only confirms that the recorder's layout is in place. The take itself is
            // handed to the editor directly below, since nothing here can record one.
            assertTrue(recorder.get().findViewById(R.id.record_next) != null);

            // A 4096-byte file of zeros serves as the recorded take; the last assertion compares
            // the posted video's size with it.
            File take = new File(RuntimeEnvironment.getApplication().getFilesDir(), "take.mp4");
            try (FileOutputStream out = new FileOutputStream(take)) {
                out.write(new byte[4096]);
            }
            // Called as the recorder calls it after a take, with from set to "record", so the
            // post's `mFrom` must read "record".
            NavigationUtils.openVideoEdit(recorder.get(), new VideoInfo(take.getPath(), true, "", false, -1, 0,
                    null, null, null, null, 0, "0", null, "1", "1", null), "record", 1, "home_btm");
            Intent edit = shadowOf(recorder.get()).getNextStartedActivity();
            final ActivityController<LFVideoEditActivity> editor = Robolectric.buildActivity(LFVideoEditActivity.class, edit).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The login comes after the editor is open and just before the post; the cache is then
            // read for the current user, so the post lands under this user.
            env.login("robot-asha");
            editor.get().findViewById(R.id.ugc_edit_post).performClick();
            // Posting finishes the editor, possibly after work off the click, so the test polls
            // `isFinishing` instead of checking once.
            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    return editor.get().isFinishing();
                }
            });
            final List<UgcVideoInfo> posted = new ArrayList<>();
            // The post may sit in the user's temp list or cached list, so each poll adds both, and
            // the first read with anything in it ends the wait.
            StandIns.await(new Callable<Boolean>() {
                public Boolean call() {
                    posted.addAll(UgcVideoInfoCache.getInstance().getTempForCurrentUser());
                    posted.addAll(UgcVideoInfoCache.getInstance().getCachedForCurrentUser());
                    return !posted.isEmpty();
                }
            });
            assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());
            // the post closes the recorder too, passing the result on to whoever opened it
            shadowOf(recorder.get()).receiveResult(edit, Activity.RESULT_OK, null);
            assertTrue(recorder.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(recorder.get()).getResultCode());
            assertEquals("record", posted.get(0).mFrom);
            assertTrue(new File(posted.get(0).videoPath).length() > take.length());
            // the queued post would be sent again by the services of later tests
            UgcVideoInfoCache.getInstance().removeTemp(posted.get(0));
            // Both lists are cleared because the post could be in either.
            UgcVideoInfoCache.getInstance().removeCached(posted.get(0));
            // The controllers are taken down in the reverse order of their creation.
            editor.pause().stop().destroy();
            recorder.pause().stop().destroy();
            home.pause().stop().destroy();
        } finally {
            // the home feed's auto-play mark would outlive the test in the app's settings
            AppConfig.putBoolean("auto_play_video", false);
        }
    }

    /** A take left unfinished is offered back on the home screen, and restoring it records on from it. */
    @Test
    public void unfinishedTakeIsOfferedBackOnTheHomeScreen() throws Exception {
        try (StandIns env = new StandIns()) {
            // Gives the data directory 100000 total, free and available blocks in Robolectric's
            // file-system stats, so any free-space lookup the recorder makes finds room.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
            ActivityController<VideoRecordActivity> recorder = Robolectric.buildActivity(VideoRecordActivity.class).setup();
            // no camera here: the test reports one take as the camera's stream does
            RecordSegment take = new RecordSegment();
            take.path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "segment.mp4").getPath();
            try (FileOutputStream out = new FileOutputStream(take.path)) {
                out.write(new byte[4096]);
            }
            // `lastSegment` and `recordListener` are private to `RecordController`. `lastSegment`
            // is set before the listener calls, so the take is in place when `onStop` reports the
            // end of recording.
            RecordController controller = controllerOf(recorder.get());
            field(RecordController.class, "lastSegment").set(controller, take);
            IRecordListener stream = (IRecordListener) field(RecordController.class, "recordListener").get(controller);
            // `onFirstVideo` then `onStop` report a take as begun and then ended, in that order.
            stream.onFirstVideo();
            stream.onStop();
            // the app goes to the background and is ended there: the recorder never releases its takes
            recorder.pause().stop();

            // A fresh `MainActivity`, built while the first recorder is only stopped, must find
            // the unfinished take and show the restore prompt as its latest dialog.
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            // The negative button restores the take: its click starts the recorder, and the next
            // line builds that recorder from the intent.
            prompt.getButton(Dialog.BUTTON_NEGATIVE).performClick();
            ActivityController<VideoRecordActivity> again = Robolectric.buildActivity(VideoRecordActivity.class,
                    shadowOf(home.get()).getNextStartedActivity()).setup();
            // The restored recorder's first segment has the path of the take reported earlier, so
            // the take comes back by its file path.
            assertEquals(take.path, controllerOf(again.get()).getSegments().get(0).path);
            again.pause().stop().destroy();
            home.pause().stop().destroy();
            // This recorder is destroyed only after the takes have been read back by the restored
            // one.
            recorder.destroy();
        } finally {
            // `pre_key_record_state` lives in shared preferences across tests; setting it back to
            // 0 keeps this unfinished-take mark from reaching later home screens.
            SharedPrefsHelper.putInt("pre_key_record_state", 0);
        }
    }

    /** A sticker picked on the editor's panel is downloaded and laid over the video. */
    @Test
    public void stickerPickedInTheEditorLiesOverTheVideo() throws Exception {
        try (StandIns env = new StandIns()) {
            // The overlay directory gets 1000 blocks in the file-system stats, so the sticker
            // download finds room there.
            ShadowStatFs.registerStats(new File(PasterPaths.getOverlayDirectory()), 1000, 1000, 1000);
            ActivityController<Activity> from = Robolectric.buildActivity(Activity.class).setup();
            Activity recorder = from.get();
            File take = new File(RuntimeEnvironment.getApplication().getFilesDir(), "take.mp4");
            try (FileOutputStream out = new FileOutputStream(take)) {
                out.write(new byte[4096]);
            }
            NavigationUtils.openVideoEdit(recorder, new VideoInfo(take.getPath(), true, "", false, -1, 0,
                    null, null, null, null, 0, "0", null, "1", "1", null), "record", 1, "home_btm");
            // the list is fetched once a process, then read from a cache that a test's new files lack
            field(Class.forName("com.uc.vadda.ui.ugc.paster.Paster2DLoader"), "firstLoad").setBoolean(null, true);
            ActivityController<LFVideoEditActivity> editor = Robolectric.buildActivity(LFVideoEditActivity.class,
                    shadowOf(recorder).getNextStartedActivity()).setup();
            from.pause().stop().destroy();
            // the system hands the player's view its surface once it is drawn, which no hardware layer does here
            TextureView video = (TextureView) ((ViewGroup) editor.get().findViewById(R.id.playerView)).getChildAt(0);
            // Calls the player view's surface listener by hand, with a `SurfaceTexture` on texture
            // name 0 and the view's current size, as the system's callback would.
            video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), video.getWidth(), video.getHeight());
            // the list fetched as the editor opened reaches the panel when it is shown, as a user's tap comes later
            final Field firstLoad = field(Class.forName("com.uc.vadda.ui.ugc.paster.Paster2DLoader"), "firstLoad");
            // The loader turns `firstLoad` false once its fetch is done, so polling for false
            // waits for the list before the panel is opened.
            StandIns.await(() -> !firstLoad.getBoolean(null));
            editor.get().findViewById(R.id.btnPaster).performClick();
            final GridView grid = editor.get().findViewById(R.id.ugc_edit_paster_list);
            // The grid gets children only after its adapter has laid out the fetched stickers.
            StandIns.await(() -> grid.getChildCount() > 0);
            // Clicking the first sticker starts its download; a child on `paster_view` shows it
            // has been placed.
            grid.getChildAt(0).performClick();
            final ViewGroup layer = editor.get().findViewById(R.id.paster_view);
            StandIns.await(() -> layer.getChildCount() > 0);
            // Flushes the layout work still queued, so the layer has its size before it is
            // captured.
            shadowOf(Looper.getMainLooper()).idle();
            // the layer, sized to the video, is what the export takes as its watermark
            assertNotNull(PasterBitmapUtil.capture(layer));
            // Taking the editor through destroy releases its player before the scope closes.
            editor.pause().stop().destroy();
        }
    }

    /** Music picked, its volume lowered, a filter and a cover caption chosen in the editor are kept in the saved draft, which the drafts screen reopens in the editor. */
    @Test
    public void editorChoicesAreKeptInTheSavedDraft() throws Exception {
        try (StandIns env = new StandIns()) {
            // The draft is saved for the logged-in user, and the drafts screen reads it back later
            // in this test.
            env.login("robot-asha");
            ActivityController<Activity> from = Robolectric.buildActivity(Activity.class).setup();
            Activity album = from.get();
            File take = new File(RuntimeEnvironment.getApplication().getFilesDir(), "take.mp4");
            Files.write(take.toPath(), new byte[4096]);
            // the take's first frame, which the editor makes its cover, as the device's retriever gives it
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(take.getPath()), 0, Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888));
            NavigationUtils.openVideoEdit(album, new VideoInfo(take.getPath(), true, "", false, -1, 0,
                    null, null, null, null, 0, "0", null, "1", "1", null), "album", 1, "home_btm");
            ActivityController<LFVideoEditActivity> editor = Robolectric.buildActivity(LFVideoEditActivity.class,
                    shadowOf(album).getNextStartedActivity()).setup();
            from.pause().stop().destroy();
            LFVideoEditActivity screen = editor.get();
            // `tempCoverPath` is private. The wait until the file it names is non-empty shows the
            // cover was written before any choice is made.
            String cover = (String) field(LFVideoEditActivity.class, "tempCoverPath").get(screen);
            StandIns.await(() -> new File(cover).length() > 0);
            // as VideoMusicActivity and LFVideoCoverActivity hand their choices back
            File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
            Files.write(song.toPath(), new byte[1024]);
            // `btnMusic` starts the music picker. The picker's answer is then delivered against
            // that same intent, with the path and title extras the editor reads.
            screen.findViewById(R.id.btnMusic).performClick();
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("music_path", song.getPath()).putExtra("music_title", "Song"));
            BubbleState caption = new BubbleState();
            // Only `fontPath` is set, and the saved draft's `bubbleState` is checked against it.
            caption.fontPath = "Hello";
            screen.findViewById(R.id.ugc_edit_video_cover_image_preview).performClick();
            // The cover picker's answer carries a frame time of 1000 ms and the caption's
            // `BubbleState`.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("key_param_image_time", 1000L).putExtra("key_param_bubble_state", caption));
            // `btnMoreUp` opens the board that holds the music volume bar.
            screen.findViewById(R.id.btnMoreUp).performClick();
            SeekBar music = screen.findViewById(R.id.ugc_edit_music_weight);
            // A single DPAD_LEFT key step on the `SeekBar` lowers the music weight; the saved
            // draft must then hold 0.95 as its music volume.
            music.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            // the volume board slides in, and its down button slides it out and away
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The down button closes the volume board; the second idle lets its slide-out end
            // before visibility is checked.
            screen.findViewById(R.id.ugc_edit_music_down).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.GONE, screen.findViewById(R.id.ugc_edit_music_volume_board).getVisibility());
            screen.findViewById(R.id.btnFilter).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView filters = screen.findViewById(R.id.recyclerViewFilter);
            // The filter at adapter position 2 is picked, so the draft's `filterIndex` must be 2.
            filters.findViewHolderForAdapterPosition(2).itemView.performClick();
            screen.findViewById(R.id.btnSavePanel).performClick();
            UgcDraftService drafts = ServiceLocator.get(UgcDraftService.class);
            // The draft is saved apart from the click, so the test polls until the draft service
            // lists one.
            StandIns.await(() -> !drafts.getDrafts().isEmpty());
            DraftVideoInfo draft = drafts.getDrafts().get(0);
            // Drafts stay in the service after the test, so the finally block removes this one
            // whatever fails.
            try {
                assertEquals(song.getPath(), draft.musicPath);
                assertEquals(0.95f, draft.musicVolume, 0.001f);
                assertEquals(2, draft.filterIndex);
                assertEquals("Hello", draft.bubbleState.fontPath);
                // the drafts screen opens it in the editor again, as a draft
                ActivityController<VideoDraftActivity> list = Robolectric.buildActivity(VideoDraftActivity.class).setup();
                GridView grid = list.get().findViewById(R.id.ugc_draft_gallery_media);
                // The first cell is built straight from the adapter and clicked, which starts the
                // editor on that draft.
                grid.getAdapter().getView(0, null, grid).performClick();
                ActivityController<LFVideoEditActivity> again = Robolectric.buildActivity(LFVideoEditActivity.class,
                        shadowOf(list.get()).getNextStartedActivity()).setup();
                // `btnDelDraft` is shown when the editor is opened on a draft, and `musicPath`
                // read back shows the music came with it.
                assertEquals(View.VISIBLE, again.get().findViewById(R.id.btnDelDraft).getVisibility());
                assertEquals(song.getPath(), field(LFVideoEditActivity.class, "musicPath").get(again.get()));
                again.pause().stop().destroy();
                list.pause().stop().destroy();
            } finally {
                drafts.removeDraft(draft);
                editor.pause().stop().destroy();
            }
        }
    }

    /** The duet recorder's More board opens; a duet take, once combined, opens the duet editor, whose post is uploaded as a duet of the source video, with the title typed or none; the closed recorder leaves the source video stopped. */
    @Test
    public void duetTakeIsPostedAsADuetOfItsSource() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<Activity> from = Robolectric.buildActivity(Activity.class).setup();
            Activity detail = from.get();
            File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "source.mp4");
            // A real clip file is copied in so the player has an MP4 on disk. The retriever
            // metadata below gives its size, rotation and length: 720×1280, no rotation, 1000 ms.
            Files.copy(new File("stubs/server/files/2001.mp4").toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // the clip as the device's retriever reads it
            DataSource clip = DataSource.toDataSource(source.getPath());
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
            // Opens the duet recorder on video id 2001, the id each post must later carry as
            // `mergeVideoId`.
            NavigationUtils.openDuetRecord(detail, source.getPath(), "2001", "", "", "", "", 1, "test");
            ActivityController<VideoDoubleRecordActivity> recorder = Robolectric.buildActivity(VideoDoubleRecordActivity.class,
                    shadowOf(detail).getNextStartedActivity()).setup();
            from.pause().stop().destroy();
            // More opens its board (speed, timer, mix sound) over the recorder
            recorder.get().findViewById(R.id.ugc_record_more_down).performClick();
            // A second of looper time lets the board's opening run before its visibility is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, recorder.get().findViewById(R.id.video_record_double_more_dialog).getVisibility());
            File take = new File(RuntimeEnvironment.getApplication().getFilesDir(), "duet.mp4");
            Files.write(take.toPath(), new byte[4096]);
            // no camera or codec here: the combined take is reported as the recorder reports it
            ((RecordCallback2) field(VideoDoubleRecordActivity.class, "recordStateListener").get(recorder.get())).onFinish(take.getPath());
            // This one intent builds a fresh duet editor on each pass of the loop below.
            Intent edit = shadowOf(recorder.get()).getNextStartedActivity();
            env.login("robot-asha");
            // posted untitled, then again with a title typed in the title box
            for (String typed : new String[] {"", "Two of us"}) {
                // The take is written anew on each pass, so the second editor starts from the same
                // 4096 bytes as the first.
                Files.write(take.toPath(), new byte[4096]);
                final ActivityController<LFVideoDuetActivity> editor = Robolectric.buildActivity(LFVideoDuetActivity.class, edit).setup();
                // The untitled pass skips the title box, so its post carries an empty title.
                if (!typed.isEmpty()) {
                    editor.get().findViewById(R.id.btnEditTitle).performClick();
                    Dialog box = ShadowDialog.getLatestDialog();
                    ((TextView) box.findViewById(R.id.ugc_title_input_msg)).setText(typed);
                    // The typed title is taken when the box closes; `idle` runs what the dismissal
                    // posts before the post button is pressed.
                    box.dismiss();
                    shadowOf(Looper.getMainLooper()).idle();
                }
                editor.get().findViewById(R.id.ugc_edit_post).performClick();
                final List<UgcVideoInfo> posted = new ArrayList<>();
                // The post may be in the temp or cached list, so each poll adds both until one
                // read holds something.
                StandIns.await(() -> {
                    posted.addAll(UgcVideoInfoCache.getInstance().getTempForCurrentUser());
                    posted.addAll(UgcVideoInfoCache.getInstance().getCachedForCurrentUser());
                    return !posted.isEmpty();
                });
                // The post is removed before the asserts, so a failing check still leaves no
                // queued post for later tests.
                UgcVideoInfoCache.getInstance().removeTemp(posted.get(0));
                UgcVideoInfoCache.getInstance().removeCached(posted.get(0));
                assertEquals("2001", posted.get(0).mergeVideoId);
                // An untitled post must carry the empty string as its title, not null.
                assertEquals(typed, posted.get(0).title);
                editor.pause().stop().destroy();
            }
            // the source video, started as the preview's surface starts it (there is no GL here), stops for good with the recorder
            RenderCameraView preview = recorder.get().findViewById(R.id.ugc_record_preview);
            // Reflection walks from the preview's renderer to its `VideoTexturePlayer` and then to
            // that player's `MediaPlayer`, the one that plays the source clip.
            MediaPlayer player = (MediaPlayer) field(VideoTexturePlayer.class, "mediaPlayer").get(field(PreviewRenderer.class, "player").get(preview.getRenderer()));
            // `ShadowMediaPlayer` prepares only a data source it has media info for: here 1000 ms
            // long with a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(clip, new ShadowMediaPlayer.MediaInfo(1000, 0));
            player.setDataSource(source.getPath());
            player.prepareAsync();
            // `prepareAsync` followed by `idle` runs the prepared callback, after which the player
            // must be playing.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(player.isPlaying());
            recorder.pause().stop().destroy();
            // `END` is the shadow player's state after release, so the wait shows that destroying
            // the recorder released the source player.
            StandIns.await(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.END);
        }
    }

    /** A draft too short to edit opens the recorder with its take, to be recorded on from. */
    @Test
    public void shortDraftOpensTheRecorderWithItsTake() throws Exception {
        try (StandIns env = new StandIns()) {
            DraftVideoInfo draft = new DraftVideoInfo();
            draft.path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "draft.mp4").getPath();
            Files.write(new File(draft.path).toPath(), new byte[2048]);
            // A duration of 2000 ms makes the draft too short for the editor, so clicking it opens
            // the recorder instead.
            draft.duration = 2000;
            UgcDraftService drafts = ServiceLocator.get(UgcDraftService.class);
            // The draft is saved before the drafts screen is built, so the screen's grid lists it
            // at position 0.
            drafts.saveDraft(draft);
            try {
                ActivityController<VideoDraftActivity> list = Robolectric.buildActivity(VideoDraftActivity.class).setup();
                GridView grid = list.get().findViewById(R.id.ugc_draft_gallery_media);
                grid.getAdapter().getView(0, null, grid).performClick();
                ActivityController<VideoRecordActivity> recorder = Robolectric.buildActivity(VideoRecordActivity.class,
                        shadowOf(list.get()).getNextStartedActivity()).setup();
                assertEquals(draft.path, controllerOf(recorder.get()).getSegments().get(0).path);
                // The timer reads "2", the draft's 2000 ms in whole seconds.
                assertEquals("2", ((TextView) recorder.get().findViewById(R.id.record_time)).getText().toString());
                recorder.pause().stop().destroy();
                list.pause().stop().destroy();
            } finally {
                // Removed in finally so the draft does not appear in later tests' draft lists.
                drafts.removeDraft(draft);
            }
        }
    }

    /** The album tab lists each clip on the phone once, from whatever folder it is in; one too short is refused with its message. */
    @Test
    public void albumTabListsEachClipOnce() throws Exception {
        try (StandIns env = new StandIns()) {
            // The three clips sit in two folders, DCIM and Download, so the album must gather them
            // across folders.
            File camera = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/a.mp4");
            File downloads = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Download/b.mp4");
            File shortClip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Download/c.mp4");
            for (File clip : new File[] {camera, downloads, shortClip}) {
                clip.getParentFile().mkdirs();
                Files.write(clip.toPath(), new byte[1024]);
            }
            // the phone's media store, as it answers the album's query for videos
            MatrixCursor rows = new MatrixCursor(new String[] {"_data", "_display_name", "date_added", "_id", "duration"});
            // Rows run in falling `date_added` (2, 1, 0). c.mp4 lasts 2000 ms against 5000 for the
            // others, and it is the one clicked at position 2 below.
            rows.addRow(new Object[] {camera.getPath(), "a.mp4", 2L, 1L, 5000});
            rows.addRow(new Object[] {downloads.getPath(), "b.mp4", 1L, 2L, 5000});
            rows.addRow(new Object[] {shortClip.getPath(), "c.mp4", 0L, 3L, 2000});
            // The provider answers every `MediaStore` query with this same cursor, whatever the
            // uri, projection or order asked for.
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
                public boolean onCreate() { return true; }
                public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return rows; }
                public String getType(Uri uri) { return null; }
                public Uri insert(Uri uri, ContentValues values) { return null; }
                public int delete(Uri uri, String selection, String[] args) { return 0; }
                public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
            });
            ActivityController<VideoRecordActivity> recorder = Robolectric.buildActivity(VideoRecordActivity.class).setup();
            recorder.get().findViewById(R.id.btn_local_album).performClick();
            RecyclerView album = recorder.get().findViewById(R.id.album_list);
            StandIns.await(() -> album.getAdapter().getItemCount() > 0);
            // Three items for three rows: each clip is listed once, though the files sit in two
            // folders.
            assertEquals(3, album.getAdapter().getItemCount());
            // The third item's holder exists only once the list has laid it out, so the test waits
            // for it before clicking.
            StandIns.await(() -> album.findViewHolderForAdapterPosition(2) != null);
            album.findViewHolderForAdapterPosition(2).itemView.performClick();
            assertEquals(recorder.get().getString(R.string.ugc_album_select_too_short_tips), ShadowToast.getTextOfLatestToast());
            // A refused clip starts no activity, so no started intent is left.
            assertNull(shadowOf(recorder.get()).getNextStartedActivity());
            recorder.pause().stop().destroy();
        }
    }

    /** The album tab still lists the clips after the screen is built again (a rotation). */
    @Test
    public void albumTabListsClipsAfterRotation() throws Exception {
        try (StandIns env = new StandIns()) {
            File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/a.mp4");
            clip.getParentFile().mkdirs();
            Files.write(clip.toPath(), new byte[1024]);
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
                public boolean onCreate() { return true; }
                public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                    // as a database cursor, it can't be read once closed
                    MatrixCursor rows = new MatrixCursor(new String[] {"_data", "_display_name", "date_added", "_id", "duration"}) {
                        @Override
                        public int getCount() {
                            if (isClosed()) {
                                throw new IllegalStateException("closed");
                            }
                            return super.getCount();
                        }
                    };
                    rows.addRow(new Object[] {clip.getPath(), "a.mp4", 1L, 1L, 5000});
                    return rows;
                }
                public String getType(Uri uri) { return null; }
                public Uri insert(Uri uri, ContentValues values) { return null; }
                public int delete(Uri uri, String selection, String[] args) { return 0; }
                public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
            });
            ActivityController<VideoRecordActivity> recorder = Robolectric.buildActivity(VideoRecordActivity.class).setup();
            // The first instance must have filled its list before `recreate`, so the rotation
            // happens after a load.
            StandIns.await(() -> ((RecyclerView) recorder.get().findViewById(R.id.album_list)).getAdapter().getItemCount() > 0);
            // `recreate` destroys the screen and builds it again from its saved state, as a
            // rotation does.
            recorder.recreate();
            RecyclerView album = recorder.get().findViewById(R.id.album_list);
            StandIns.await(() -> album.getAdapter().getItemCount() > 0);
            assertEquals(1, album.getAdapter().getItemCount());
            recorder.pause().stop().destroy();
        }
    }

    /** Music the picker hands back with a start point plays from there while recording. */
    @Test
    public void pickedMusicStartsWhereThePickerSetIt() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<VideoRecordActivity> recorder = Robolectric.buildActivity(VideoRecordActivity.class).setup();
            recorder.get().findViewById(R.id.record_music).performClick();
            // as VideoMusicActivity hands the choice back
            shadowOf(recorder.get()).receiveResult(shadowOf(recorder.get()).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("music_path", "/sdcard/music.mp3").putExtra("music_start_time", 5000));
            // Pressing record hands the start point to the controller. The 5000 sent as an int
            // extra must be held as the long 5000 in `startPosition`.
            recorder.get().findViewById(R.id.record_button).performClick();
            assertEquals(5000L, field(RecordController.class, "startPosition").get(controllerOf(recorder.get())));
            recorder.pause().stop().destroy();
        }
    }

    /** A volume key while the timer counts cancels the count, and no take starts. */
    @Test
    public void volumeKeyDuringTheCountCancelsIt() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<VideoRecordActivity> recorder = Robolectric.buildActivity(VideoRecordActivity.class).setup();
            recorder.get().findViewById(R.id.record_countdown).performClick();
            recorder.get().findViewById(R.id.record_button).performClick();
            // The volume key arrives while the count runs, before the looper is let go.
            recorder.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            // Four seconds of looper time lets any pending count end, so a take would show in the
            // speed field had the key not cancelled it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // a take sets the controller's speed from the speed row
            assertEquals(0f, field(RecordController.class, "speed").get(controllerOf(recorder.get())));
            recorder.pause().stop().destroy();
        }
    }

    /** A count that ends after the user has left the recorder starts no take. */
    @Test
    public void countEndingAfterLeavingStartsNoTake() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<VideoRecordActivity> recorder = Robolectric.buildActivity(VideoRecordActivity.class).setup();
            recorder.get().findViewById(R.id.record_countdown).performClick();
            recorder.get().findViewById(R.id.record_button).performClick();
            // The pause comes right after the count starts, so the count ends after the user has
            // left.
            recorder.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(0f, field(RecordController.class, "speed").get(controllerOf(recorder.get())));
            recorder.stop().destroy();
        }
    }

    /** A duet count that ends after the user has left the duet recorder starts no take. */
    @Test
    public void duetCountEndingAfterLeavingStartsNoTake() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<Activity> from = Robolectric.buildActivity(Activity.class).setup();
            DataSource clip = DataSource.toDataSource("/sdcard/source.mp4");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
            ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
            NavigationUtils.openDuetRecord(from.get(), "/sdcard/source.mp4", "2001", "", "", "", "", 1, "test");
            ActivityController<VideoDoubleRecordActivity> recorder = Robolectric.buildActivity(VideoDoubleRecordActivity.class,
                    shadowOf(from.get()).getNextStartedActivity()).setup();
            // The 3-second count is picked, and the four seconds idled below outlast it while the
            // screen is paused.
            recorder.get().findViewById(R.id.radioButtonCountdown3s).performClick();
            recorder.get().findViewById(R.id.ugc_record_start).performClick();
            recorder.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // The duet screen keeps its `RecordController` in its own private `recorder` field,
            // not in a fragment, so `controllerOf` can't find it.
            assertEquals(0f, field(RecordController.class, "speed").get(field(VideoDoubleRecordActivity.class, "recorder").get(recorder.get())));
            // The bottom controls are still shown after the count would have ended.
            assertEquals(View.VISIBLE, recorder.get().findViewById(R.id.ugc_record_btn_bottom_container).getVisibility());
            recorder.stop().destroy();
            from.pause().stop().destroy();
        }
    }

    /** Music picked over the music the recorder opened with goes to the editor without the old music's hashtag. */
    @Test
    public void pickedMusicDropsThePresetMusicsHashtag() throws Exception {
        try (StandIns env = new StandIns()) {
            // The recorder opens with preset music and its hashtag #food, as it would when opened
            // from a music page.
            ActivityController<VideoRecordActivity> recorder = Robolectric.buildActivity(VideoRecordActivity.class, new Intent()
                    .putExtra("music_path", "/sdcard/dhol.mp3").putExtra("music_title", "Dhol").putExtra("music_hashtag", "#food")).setup();
            recorder.get().findViewById(R.id.record_music).performClick();
            // A different song comes back from the picker, with no hashtag extra.
            shadowOf(recorder.get()).receiveResult(shadowOf(recorder.get()).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("music_path", "/sdcard/song.mp3").putExtra("music_title", "Song"));
            ((RecordCallback2) field(RecordController.class, "listener").get(controllerOf(recorder.get()))).onFinish("/sdcard/take.mp4");
            // The `onFinish` call above reports a finished take, and the recorder starts the
            // editor. That intent's "bundle" extra holds the `VideoInfo` under "record_video".
            VideoInfo info = shadowOf(recorder.get()).getNextStartedActivity().getBundleExtra("bundle").getParcelable("record_video");
            assertEquals("Song", info.musicTitle);
            assertNull(info.musicTag);
            recorder.pause().stop().destroy();
        }
    }

    /** A recorder recreated from its saved state (as after rotation) holds one record tab and one album tab. */
    @Test
    public void recreatedRecorderKeepsOneOfEachTab() throws Exception {
        try (StandIns env = new StandIns()) {
            ActivityController<VideoRecordActivity> recorder = Robolectric.buildActivity(VideoRecordActivity.class).setup();
            recorder.recreate();
            // The restored screen must hold two fragments, one record tab and one album tab, with
            // none added a second time after the restore.
            assertEquals(2, recorder.get().getSupportFragmentManager().getFragments().size());
            recorder.pause().stop().destroy();
        }
    }

    /**
     * Looks up a field declared on owner itself, not an inherited one, and opens it to reflection;
     * an absent name throws `NoSuchFieldException` and fails the calling test.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Scans the recorder's fragments and returns the private `recorder` field of the first
     * `RecordFragment` found; with no such fragment, the `AssertionError` fails the test.
     */
    private static RecordController controllerOf(VideoRecordActivity screen) throws Exception {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecordFragment) {
                return (RecordController) field(RecordFragment.class, "recorder").get(fragment);
            }
        }
        throw new AssertionError("no record tab");
    }
}
