/*
 * Lets the user pick a cover frame from a video, optionally add a text bubble over it, and returns
 * the result to the caller. onCreate reads the intent extras, then loadResources decodes the
 * paster and filter lookup bitmaps, then initViews wires the frame picker, the preview view and
 * the bubble controller. Each picked time seeks the preview and is kept in imageTime. Confirming
 * runs generateCover, which regenerates the image through UgcDraftService when asked to and then
 * calls finishWithResult to draw the bubble onto the file and return extras. Back presses compare
 * the picker and bubble against the values received at launch to decide whether to ask before
 * leaving.
 */
package com.uc.vadda.ui.ugc.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.uc.vadda.util.StringUtils;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.frame.CoverFrameView;
import com.garbeto.media.utils.FileUtil;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.CoverLoader;
import com.uc.vadda.core.ugc.UgcCoreImpl;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.mediaplayer.network.ToastUtil;
import com.uc.vadda.ui.ugc.edit.bubble.BubbleController;
import com.uc.vadda.ui.ugc.edit.bubble.BubbleInputDialog;
import com.uc.vadda.ui.ugc.edit.bubble.BubbleLayoutStyle;
import com.uc.vadda.ui.ugc.edit.bubble.BubbleState;
import com.uc.vadda.ui.ugc.edit.bubble.DefaultBubbleStyle;
import com.uc.vadda.ui.ugc.garbeto.VideoCoverPicker;
import com.uc.vadda.ui.ugc.paster.PasterBitmapUtil;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.FileUtils;
import com.uc.vadda.player.blur.StackBlur;
import com.uc.vadda.util.log.Logger;

import java.io.File;

/**
 * Registered on its own BubbleController through setActionListener, so the controller calls
 * onBubbleSelected and onBubbleDeleted here.
 */
public class LFVideoCoverActivity extends BaseFragmentActivity implements BubbleController.BubbleActionListener {

    private Context appContext;
    private String videoPath;
    private String imagePath;
    private String fromSource;

    /**
     * Frame time sent to the preview's seekTo and to generateCover. It starts from the intent, is
     * replaced on every picker callback and is returned in the result.
     */
    private long imageTime;
    /**
     * Picker position received at launch, kept so onBackPressed can tell whether the user moved
     * the picker.
     */
    private float coverCurrent;
    private boolean isDuet;
    private boolean shouldGenerateImage; // 是否需要重新生成封面

    private CoverFrameView coverFrameView;
    private VideoCoverPicker coverPicker;

    /**
     * Stays null when the filter index is NONE or the asset fails to load, and likewise
     * pasterBitmap when no paster file is given.
     */
    private Bitmap lookupBitmap;
    private Bitmap pasterBitmap;
    private int filterIndex;
    private String pasterPath;
    private DialogManager loadingDialog;

    private BubbleController bubbleController;
    private BubbleInputDialog bubbleInputDialog;
    /**
     * Bubble placement from a previous edit, or null when the intent has none. When present it is
     * restored once the surface size is known, and the "say something" prompt starts hidden.
     */
    private BubbleState bubbleState;
    private View confirmButton;
    private View backButton;
    /**
     * Prompt shown while there is no bubble text. It is hidden on tap, on bubble selection or when
     * a state is restored, and shown again on delete or when confirmed text is empty.
     */
    private View saysthContainer;
    private ImageView saysthCursor;
    private AnimationDrawable cursorAnimation;

    private ImageView blurBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so these run ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lf_activity_video_cover);

        // The activity itself, used later for asset loading and toasts.
        appContext = this;
        loadingDialog = new DialogManager(this);

        videoPath = getIntent().getStringExtra("key_param_video_path");
        imagePath = getIntent().getStringExtra("key_param_image_path");
        imageTime = getIntent().getLongExtra("key_param_image_time", 0);
        fromSource = getIntent().getStringExtra("from");
        coverCurrent = getIntent().getFloatExtra("key_param_cover_current", 0);
        if (getIntent().hasExtra("key_param_bubble_state")) {
            bubbleState = (BubbleState) getIntent().getSerializableExtra("key_param_bubble_state");
        }

        isDuet = getIntent().getBooleanExtra("key_param_is_duet", false);
        // Defaults to true, so callers that omit the extra always get a regenerated image on
        // confirm.
        shouldGenerateImage = getIntent().getBooleanExtra("key_param_should_generate_image", true);

        if (getIntent().hasExtra("key_param_paster_path")) {
            pasterPath = getIntent().getStringExtra("key_param_paster_path");
        }
        // Defaults to the NONE index, in which case loadResources skips the lookup bitmap.
        filterIndex = getIntent().getIntExtra("key_param_filter_index", FilterType.NONE.getIndex());
        // Must run before initViews, which hands lookupBitmap and pasterBitmap to the
        // cover view. Either may stay null if its file or asset is absent or fails to load.
        loadResources();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both the picker and the preview are released here. They are assigned only in initViews,
        // which onCreate always reaches.
        coverPicker.release();
        coverFrameView.release();
    }

    @Override
    public void onBackPressed() {
        // Leaves at once only if nothing differs from launch: same picker position, bubble text
        // equal to the saved state's fontPath, same style width and the same transform. Otherwise
        // a quit confirmation is shown. Example: launched with no state and nothing typed gives
        // text "" and bText "", widths 0 and 0, and changed false, so the activity closes without
        // a dialog.
        String text = "";
        if (bubbleState != null) {
            text = bubbleState.fontPath;
        }
        String bText = bubbleController.getBubbleText() == null ? "" : bubbleController.getBubbleText();
        int bWidth = 0;
        if (bubbleState != null) {
            bWidth = bubbleState.width;
        }
        // A null style counts as width 0, which matches the 0 used when no state was received.
        int bRealWidth = bubbleController.getBubbleRenderer().getStyle() == null ? 0 : bubbleController.getBubbleRenderer().getStyle().getStyleWidth();
        boolean changed = false;
        // Translation, scale and rotation are compared as exact floats, and only when both a saved
        // state and a bubble view exist. Without a saved state, a moved bubble alone does not
        // count as a change.
        if (bubbleState != null && bubbleController.getBubbleView() != null) {
            changed = bubbleState.translationX != bubbleController.getBubbleView().getTranslationX() ||
                    bubbleState.translationY != bubbleController.getBubbleView().getTranslationY() ||
                    bubbleState.scale != bubbleController.getBubbleView().getScaleX() ||
                    bubbleState.rotation != bubbleController.getBubbleView().getRotation();
        }
        // fontPath may be null in a restored state, and equals would then fail, so it is
        // normalised to "".
        if (text == null) text = "";
        if (coverCurrent == coverPicker.getCurrent() && text.equals(bText) && bRealWidth == bWidth && changed == false) {
            super.onBackPressed();
        } else {
            Analytics.getInstance().logEvent(
                    "ugc_video_generate",
                    "action", "cover_exit_dialog_show",
                    "duet", isDuet ? 1 : 0,
                    "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid()
            );
            loadingDialog.showQuitConfirm(getString(R.string.ugc_cover_edit_quit), new DialogManager.ActionListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {
                    Analytics.getInstance().logEvent(
                            "ugc_video_generate",
                            "action", "cover_exit_sure",
                            "duet", isDuet ? 1 : 0,
                            "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid()
                    );
                    // Calls the superclass directly, because calling onBackPressed here would run
                    // this check again and reopen the dialog.
                    LFVideoCoverActivity.super.onBackPressed();
                }

                @Override
                public void onCheckChanged(boolean isChecked) {

                }
            });
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.id_iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes through onBackPressed so the back arrow gets the same unsaved-change
                // check as the system back key.
                onBackPressed();
            }
        });
        confirmButton = findViewById(R.id.ugc_album_crop_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is logged right after generateCover returns. Its status is 0 when no
                // frame time above zero has been chosen, else 1.
                generateCover();
                Analytics.getInstance().logEvent(
                        "ugc_video_generate",
                        "action", "confirm_cover_select",
                        "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                        "from", fromSource,
                        "duet", isDuet ? 1 : 0,
                        "status", imageTime <= 0 ? 0 : 1
                );
            }
        });
        coverPicker = (VideoCoverPicker) findViewById(R.id.coverPicker);
        coverPicker.setSelectNum(7);
        coverPicker.setItemHeight(56);
        coverPicker.setVideoPath(videoPath);
        // Each picked time moves the preview and is kept, so confirm uses the frame last shown.
        coverPicker.setPickTimeListener(new VideoCoverPicker.PickTimeListener() {
            @Override
            public void onPickTime(long pickTime) {
                coverFrameView.seekTo(pickTime);
                imageTime = pickTime;
            }
        });
        // Puts the picker back where the previous edit left it.
        coverPicker.setCurrent(coverCurrent);

        coverFrameView = (CoverFrameView) findViewById(R.id.videoCoverView);
        coverFrameView.setDataSource(videoPath);
        coverFrameView.setLookup(lookupBitmap);
        coverFrameView.setPaster(pasterBitmap, isDuet);
        // The size callback uses bubbleController, which is only created below, so this relies on the
        // surface not reporting a size before then.
        coverFrameView.setOnSurfaceListener(new CoverFrameView.SurfaceListener() {
            @Override
            public void onSurfaceReady() {
                // Once the GL surface exists, the preview jumps to the saved frame time, so it
                // opens on the chosen cover rather than the first frame.
                coverFrameView.seekTo(imageTime);
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                // The renderer width is set to the surface width before restoring, and
                // restoreBubble then places the saved bubble using the real surface width and
                // height.
                bubbleController.getBubbleRenderer().setWidth(width);
                // 恢复贴纸位置
                if (bubbleState != null) {
                    bubbleController.restoreBubble(bubbleState, width, height);
                }
            }
        });

        // Inflated without attaching, so setCoverView decides where it goes. The same container is
        // then given to BubbleController as the bubble's parent.
        ViewGroup coverContainer = (ViewGroup) LayoutInflater.from(getApplicationContext()).inflate(R.layout.ucg_cover_edit_layout, coverFrameView, false);
        coverFrameView.setCoverView(coverContainer);
        // Rounded 12dp clipping relies on outline APIs only present from API 21, so older devices
        // show square corners.
        if (Build.VERSION.SDK_INT >= 21) {
            coverContainer.setOutlineProvider(new RoundOutlineProvider(DisplayUtil.dipToPx(LFVideoCoverActivity.this, 12.0F)));
            coverContainer.setClipToOutline(true);
        }
        bubbleController = new BubbleController(getApplicationContext(), (RecyclerView) findViewById(R.id.coverTextBgList), coverContainer);
        bubbleController.setActionListener(this);

        bubbleInputDialog = new BubbleInputDialog(this, bubbleController);

        // Only the first GLSurfaceView child gets the 1dp padding, frame background and rounded
        // clip; the break stops the loop after it.
        for (int i = 0, count = coverFrameView.getChildCount(); i < count; i++) {
            View child = coverFrameView.getChildAt(i);
            if (child instanceof GLSurfaceView) {
                int padding = DensityUtil.dipToPx(LFVideoCoverActivity.this, 1.0F);
                coverFrameView.getChildAt(i).setPadding(padding, padding, padding, padding);
                coverFrameView.getChildAt(i).setBackgroundResource(R.drawable.video_cover_picker_preview_bg);
                if (Build.VERSION.SDK_INT >= 21) {
                    coverFrameView.getChildAt(i).setOutlineProvider(new RoundOutlineProvider(DisplayUtil.dipToPx(LFVideoCoverActivity.this, 12.0F)));
                    coverFrameView.getChildAt(i).setClipToOutline(true);
                }
                break;
            }
        }

        blurBackground = (ImageView) findViewById(R.id.ugc_cover_blur_bg);
        // The loader's callback may arrive off the main thread, so the blurred background is set
        // through runOnUiThread. A null bitmap leaves the background unset.
        CoverLoader.getInstance().loadCoverAsync(videoPath, new CoverLoader.Callback2() {
            @Override
            public void onBitmap(final Bitmap bitmap) {
                if (bitmap != null) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                blurBackground.setBackgroundDrawable(new BitmapDrawable(StackBlur.blur(bitmap, 10, 480, 854)));
                            }
                        });
                    } catch (Exception e) {
                        Logger.logTaggedWithThrowable(this, "error", e);
                    }

                }
            }
        });

        saysthContainer = findViewById(R.id.ugc_edit_cover_saysth_container);
        saysthContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the prompt selects the first bubble style and hides the prompt.
                bubbleController.selectFirstStyle();
                saysthContainer.setVisibility(View.GONE);
            }
        });
        saysthCursor = (ImageView) findViewById(R.id.ugc_edit_cover_saysth_cursor);
        saysthCursor.setBackgroundResource(R.drawable.ugc_edit_cover_cursor_anim);
        cursorAnimation = (AnimationDrawable) saysthCursor.getBackground();
        cursorAnimation.start();

        if (bubbleState != null) {
            saysthContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Each bitmap is loaded only when its input is present: a non-empty paster path whose file has
     * content, and a filter index other than NONE. Exceptions are swallowed, leaving the field as
     * it was, so a failed reload keeps any earlier bitmap.
     */
    private void loadResources() {
        if (!TextUtils.isEmpty(pasterPath) && FileUtils.hasContent(pasterPath)) {
            try {
                pasterBitmap = BitmapFactory.decodeFile(pasterPath);
            } catch (Exception e) {
            }
        }
        if (filterIndex != FilterType.NONE.getIndex()) {
            FilterType filterType = FilterType.getFilter(filterIndex);
            try {
                lookupBitmap = FileUtil.getImageFromAssetsFile(appContext, filterType.getPath());
            } catch (Exception e) {
            }
        }
    }

    private void generateCover() {
        // When regeneration is needed, the progress dialog stays up until the callback. On success
        // the activity finishes; on failure only the dialog is dismissed and a toast appears.
        if (shouldGenerateImage) {
            loadingDialog.showProgress(getString(R.string.ugc_edit_process));
            // The old file is deleted first so the path is rewritten by generateCover. If
            // that fails, the toast shows and the activity stays open.
            FileUtils.deleteFile(new File(imagePath));
            // Reloads the paster and lookup bitmaps from the same path and index before they are
            // passed to generateCover.
            loadResources();
            ServiceLocator.get(UgcDraftService.class).generateCover(videoPath,
                    imagePath, imageTime, true, pasterBitmap, lookupBitmap, isDuet, new UgcCoreImpl.CoverCallback() {
                        @Override
                        public void onCoverReady(Bitmap cover) {
                            loadingDialog.dismissDialog();
                            finishWithResult();
                        }

                        @Override
                        public void onCoverFailed() {
                            loadingDialog.dismissDialog();
                            ToastUtil.showLongToast(appContext, R.string.ugc_edit_cover_choose_error);
                        }
                    });
        } else {
            // With regeneration off, the existing file at imagePath is kept and only the bubble is
            // drawn on top of it.
            finishWithResult();
        }
    }

    private void finishWithResult() {
        // Sticker views are captured first so composeImage can layer them over the cover image
        // read from imagePath.
        Bitmap bitmap = PasterBitmapUtil.captureStickers(bubbleController.getStickerContainer());
        // The file is rewritten as JPEG at quality 100 only when the bubble has text. Otherwise
        // the cover on disk is left untouched.
        if (!StringUtils.isEmpty(bubbleController.getBubbleRenderer().getText())) {
            Bitmap result = bubbleController.getBubbleRenderer().composeImage(imagePath, bitmap);
            FileUtils.saveBitmap(Bitmap.CompressFormat.JPEG, 100, result, imagePath);
            result.recycle();
        }

        Intent intent = new Intent();
        intent.putExtra("key_param_image_path", imagePath);
        intent.putExtra("key_param_image_time", imageTime);
        // Returned so the next launch can pass it back as coverCurrent and restore the picker.
        intent.putExtra("key_param_cover_current", coverPicker.getCurrent());
        // A bubble state is attached only when there is text, so a caller that gets no state back
        // should treat the cover as having no bubble. fontPath is filled from getBubbleText, the
        // same value onBackPressed compares on the next launch.
        if (!StringUtils.isEmpty(bubbleController.getBubbleRenderer().getText())) {
            // 返回文字气泡属性
            BubbleState state = new BubbleState();
            state.fontPath = bubbleController.getBubbleText();
            state.width = bubbleController.getBubbleRenderer().getStyle().getStyleWidth();
            state.text = bubbleController.getBubbleRenderer().getStyle().toString();
            state.translationX = bubbleController.getBubbleView().getTranslationX();
            state.translationY = bubbleController.getBubbleView().getTranslationY();
            state.rotation = bubbleController.getBubbleView().getRotation();
            state.scale = bubbleController.getBubbleView().getScaleX();
            state.height = bubbleController.getBubbleRenderer().getStyle().getStyleHeight();
            intent.putExtra("key_param_bubble_state", state);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Ignored while the input dialog is already open, so repeated selections do not stack dialogs.
     * The current text and style are captured before the dialog opens.
     */
    @Override
    public void onBubbleSelected(final DefaultBubbleStyle item) {
        if (!bubbleInputDialog.isShowing()) {
            saysthContainer.setVisibility(View.GONE);
            final String previousText = bubbleController.getBubbleRenderer().getText();
            final BubbleLayoutStyle previousStyle = bubbleController.getBubbleRenderer().getStyle();
            bubbleInputDialog.show(previousText, item.getType(), new BubbleInputDialog.BubbleInputListener() {
                @Override
                public void onStyleSelected(DefaultBubbleStyle item) {
                    // Style changes from inside the dialog are applied to the bubble straight
                    // away.
                    bubbleController.applyBubbleStyle(item);
                }

                @Override
                public void onTextConfirmed(String newText) {
                    // These checks read the renderer's text before setBubbleText applies newText
                    // at the end of this callback.
                    boolean showControls = !StringUtils.isEmpty(bubbleController.getBubbleRenderer().getText());
                    // 恢复控件显示
                    bubbleController.updateControlVisibility(showControls);
                    if (!showControls) {
                        saysthContainer.setVisibility(View.VISIBLE);
                    }
                    if (bubbleController.getBubbleRenderer().getText() != null && !bubbleController.getBubbleRenderer().getText().equals(previousText)
                            || bubbleController.getBubbleRenderer().getStyle() == null || !bubbleController.getBubbleRenderer().getStyle().equals(previousStyle)) {

                    }
                    // Empty text resets the bubble's position, rotation and scale, so a later
                    // bubble starts from the default transform.
                    if (TextUtils.isEmpty(bubbleController.getBubbleRenderer().getText())) {
                        bubbleController.resetBubbleTransform();
                    }
                    bubbleController.setKeepVisible(false);

                    bubbleController.setBubbleText(newText);
                }
            });
        }
    }

    @Override
    public void onBubbleDeleted() {
        // With the bubble gone, the prompt is shown again so the user can add a new one.
        saysthContainer.setVisibility(View.VISIBLE);
    }
}
