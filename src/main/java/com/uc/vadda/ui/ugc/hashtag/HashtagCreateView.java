/*
 * Builds the hashtag creation UI on an activity layout that is already inflated and passes user
 * actions to a HashtagViewListener. Each edit updates the remaining-character counter, resets the
 * valid and invalid indicators, and hands non-empty text to the listener. The presenter later
 * calls showValidTag, showInvalidTag, resetState or showNetworkError. The record button stays
 * disabled until a tag is shown as valid; clicking it opens the recorder with request code 1 and
 * then notifies the listener. A nested layout listener shifts the screen up when the keyboard
 * would cover the input area.
 */
package com.uc.vadda.ui.ugc.hashtag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.record.entry.EntryStyles;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.KeyboardUtils;
import com.uc.vadda.widgets.header.HeaderView;

/**
 * 话题创建页的界面View逻辑
 **/
public class HashtagCreateView implements View.OnClickListener {
    private Context context;
    private String initialTag;

    private View mainContainer;
    private HeaderView header;
    private EditText editText;
    private View startButton;
    private TextView countText;
    private HashtagViewListener listener;

    private InputFilter lengthFilter;
    private InputFilter filters[];
    private View validIndicator;
    private View invalidTips;

    private View creatorView;

    /**
     * The context must be the activity whose content view is already set, because setupViews casts
     * it and finds views in it.
     */
    public HashtagCreateView(Context context, String initialTag) {
        this.context = context;
        this.initialTag = initialTag;
        setupViews();
    }

    public void setListener(HashtagViewListener listener) {
        this.listener = listener;
    }

    private void setupViews() {
        final Activity activity = (Activity) context;
        mainContainer = activity.findViewById(R.id.main_container);
        header = (HeaderView) activity.findViewById(R.id.header_view);
        header.setTitleRes(R.string.ugc_hash_tag_create_title);
        header.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        editText = (EditText) activity.findViewById(R.id.hash_tag_edit);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    // The counter shows how many of the 25 allowed characters are left; 10 typed
                    // characters show 15.
                    int leftCount = 25 - s.length();
                    countText.setText(String.valueOf(leftCount));
                }

                // Both branches reset first, so a valid state from the previous text never stays
                // active; empty text is not sent for validation.
                if (TextUtils.isEmpty(s)) {
                    resetState();
                } else {
                    resetState();
                    if (listener != null) {
                        listener.onTagChanged(s.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The length filter enforces the same 25-character cap that the counter counts down from.
        filters = new InputFilter[1];
        lengthFilter = new InputFilter.LengthFilter(25);
        filters[0] = lengthFilter;
        editText.setFilters(filters);
        editText.setCursorVisible(true);
        editText.requestFocus();

        countText = (TextView) activity.findViewById(R.id.hash_tag_name_count);
        countText.setText(String.valueOf(25));

        startButton = activity.findViewById(R.id.hash_tag_start_record);
        // Disabled until showValidTag enables it.
        startButton.setEnabled(false);
        startButton.setOnClickListener(this);

        Analytics.getInstance().logEvent("ugc_video",
                "action", "show_create_hashtag",
                "entry_style", EntryStyles.getHashtagBgStyle(),
                "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                "refer", "Hashtag_create");

        validIndicator = activity.findViewById(R.id.hash_tag_valid);
        invalidTips = activity.findViewById(R.id.fl_hashtag_invalid_tips);

        creatorView = activity.findViewById(R.id.hash_tag_creator);
        // Keeps the creator area above the soft keyboard by moving the whole container.
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutAdjuster(activity, mainContainer, creatorView));

        if (!TextUtils.isEmpty(initialTag)) {
            // setText runs the text watcher above, so the counter updates for the initial tag; the
            // cursor is then placed at the end of the tag.
            editText.setText(initialTag);
            editText.setSelection(initialTag.length());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hash_tag_start_record:
                KeyboardUtils.hideKeyboard(editText, context);
                if (startButton.isEnabled()) {
                    // The tag is passed with a leading "#"; request code 1 is the code
                    // HashtagCreateActivity waits for before it closes itself.
                    NavigationUtils.openVideoRecordForTopic((Activity) context, "#" + editText.getText(), "Hashtag_create", 1);
                    // 创建Hashtag, 录制一个hashtag视频
                    Analytics.getInstance().logEvent("ugc_video",
                            "action", "click_create_hashtag",
                            "entry_style", EntryStyles.getHashtagBgStyle(),
                            "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                            "refer", "Hashtag_create");
                    if (listener != null) {
                        listener.onRecordClick();
                    }
                }
                break;
        }
    }

    public void showValidTag(String tag) {
        // Ignores empty tags and results for text the user has since changed.
        if (TextUtils.isEmpty(tag) || !tag.equals(editText.getText().toString())) {
            return;
        }
        startButton.setEnabled(true);
        validIndicator.setVisibility(View.VISIBLE);
        invalidTips.setVisibility(View.INVISIBLE);
    }

    public void showInvalidTag(String tag) {
        if (TextUtils.isEmpty(tag) || !tag.equals(editText.getText().toString())) {
            return;
        }
        // The tips switch between VISIBLE and INVISIBLE, so they keep their space, while the
        // indicator uses GONE.
        startButton.setEnabled(false);
        validIndicator.setVisibility(View.GONE);
        invalidTips.setVisibility(View.VISIBLE);
    }

    public void resetState() {
        startButton.setEnabled(false);
        validIndicator.setVisibility(View.GONE);
        invalidTips.setVisibility(View.INVISIBLE);
    }

    public void showNetworkError() {
        Toast.makeText(context, R.string.g_network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Implemented by the presenter; onTagChanged receives each non-empty edit, and onRecordClick
     * follows a click on an enabled record button.
     */
    public interface HashtagViewListener {
        void onTagChanged(String tag);

        void onRecordClick();
    }

    /**
     * 调整话题创建View位置，避免被键盘遮挡
     */
    private static class GlobalLayoutAdjuster implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * absoluteRect and loc are reused across layout passes; height is the full display height
         * read at construction.
         */
        private Rect absoluteRect = new Rect();
        private int[] loc = new int[2];
        private int height;
        private View parent = null;
        private View child = null;
        private int etPadding;

        public GlobalLayoutAdjuster(Context context,
                                    View parent,
                                    View child) {
            this.parent = parent;
            this.child = child;
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            height = wm.getDefaultDisplay().getHeight();
            // Extra gap of 2 dp kept between the child's bottom and the visible area.
            etPadding = DeviceUtils.dipToPx(2.0F, context);
        }

        @Override
        public void onGlobalLayout() {
            // 获取顶层窗口的可见区域, 包括键盘部分(键盘如果存在的话)
            child.getWindowVisibleDisplayFrame(absoluteRect);
            child.getLocationInWindow(loc);
            // Bottom of the child in window coordinates, plus the padding.
            int editRealBottom = loc[1] + child.getHeight() + etPadding;

            // 创建区域被遮挡时整体上移
            if (absoluteRect.bottom < editRealBottom) {
                // Moves the parent up by the overlap: a visible bottom of 1200 and a child bottom
                // of 1350 give a translation of -150.
                parent.setTranslationY(absoluteRect.bottom - editRealBottom);
            } else if (absoluteRect.bottom == height) {
                // The translation is cleared only when the visible area reaches the full display
                // height; other cases leave the previous translation in place.
                parent.setTranslationY(0);
            }
        }
    }
}
