/*
 * Shows a full-screen input dialog for bubble text, with a live character counter, the filter from
 * installEmojiFilter and a row of style thumbnails. Each edit is pushed to the controller as it
 * happens. Any dismissal hands the trimmed text to the listener's onTextConfirmed, whether from a
 * container tap, a touch outside, cancelling or the soft keyboard closing. Tapping a thumbnail
 * marks it and calls onStyleSelected. The Dialog object is created once and reused, but each show
 * sets a fresh content view and attaches new listeners.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BubbleInputDialog {
    private Context context;
    private BubbleController controller;
    private BubbleInputListener callback;
    private Dialog dialog;
    private List<BubbleAdapter.BubbleViewHolder> holders;
    public BubbleInputDialog(Context context,BubbleController controller){
        this.context = context;
        this.controller = controller;
    }
    /**
     * Returns false before the first show, when no dialog exists yet.
     */
    public boolean isShowing(){
        return dialog != null? dialog.isShowing() : false;
    }
    /**
     * Holds the last measured visible window height; 0 means nothing has been measured yet for the
     * current show.
     */
    private int lastVisibleHeight = 0;
    public void show(final String text, int selectedType, final BubbleInputListener callback){
        controller.setKeepVisible(true);
        // Thumbnail click handlers read this field, while the dismiss listener below captures the
        // parameter of this same call.
        this.callback = callback;
        if(dialog == null) {
            dialog = new AlertDialog.Builder(context,R.style.InputDialogFullscreenNoDim).create();
        }
        dialog.setCancelable(true);

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // AlertDialog installs its own content when first shown, so the custom layout is set
        // afterwards to replace it.
        dialog.setContentView(R.layout.ugc_cover_input_dialog);
        Window window = dialog.getWindow();
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog's EditText raise the soft keyboard; the
        // input mode then shows the keyboard at once and resizes the content for it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        RelativeLayout container = (RelativeLayout) dialog.findViewById(R.id.ugc_cover_input_dialog_container);
        final TextView inputCount = (TextView) dialog.findViewById(R.id.ugc_cover_input_count);
        final EditText input = (EditText) dialog.findViewById(R.id.ugc_cover_input_msg);
        // Prefills only when isEmpty returns false; the counter shows 40 minus the length, e.g.
        // 12 characters leaves 28.
        if(!StringUtils.isEmpty(text)){
            input.setText(text);
            input.setSelection(text.length());
            int len = 40 - text.length();
            inputCount.setText(String.valueOf(len));
        }
        // Installed after setText, so the prefilled text does not pass through the filter.
        installEmojiFilter(input);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trims the text and turns carriage returns into spaces before counting; for
                // example, "  hi  " counts 2 and the counter shows 38.
                String content = s.toString().trim().replaceAll("[\\r]", " ");
                inputCount.setText(String.valueOf(40 - content.length()));
                // Updates the bubble live on every edit, before the text is confirmed.
                controller.setBubbleText(content);

            }
        });
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Runs on every kind of dismissal, so closing the dialog confirms the text whenever a
        // listener was given; this text is trimmed, but carriage returns are kept, unlike the live
        // text.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(callback != null) {
                    String content = input.getText().toString().trim();
                    callback.onTextConfirmed(content);
                }
            }
        });
        // Reset on each show, so the new dialog's first layout only records a baseline.
        lastVisibleHeight = 0;
        final FrameLayout contentLayout = (FrameLayout) dialog.findViewById(android.R.id.content);
        contentLayout.getChildAt(0).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentLayout.getChildAt(0).getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.bottom - r.top;
                // The first pass stores the baseline and an unchanged height returns early, so
                // only a change in visible height can dismiss the dialog.
                if (lastVisibleHeight == 0) {
                    lastVisibleHeight = visibleHeight;
                    return;
                }
                if (visibleHeight == lastVisibleHeight) {
                    return;
                }
                int rootViewHeight = contentLayout.getChildAt(0).getRootView().getHeight();
                // For example, with a root of 2000 px, a visible height of 1200 gives a diff of
                // 800, above 500, so the dialog stays; 1900 gives 100, below 500, so it dismisses.
                int heightDiff = rootViewHeight - visibleHeight;
                if ((heightDiff < (rootViewHeight / 4) ) ) {
                    // 被遮挡的高度小于根视图高度的1/4时，认为软键盘已收起
                    dialog.dismiss();
                }
                lastVisibleHeight = visibleHeight;
            }
        });
        // Runs after the callback field is set, so thumbnail taps reach this call's listener.
        populateStyles(selectedType);
    }

    /**
     * Adds one 42x42 dp thumbnail, with an 8 dp right margin, for each registry style in registry
     * order; the holders are built without an adapter and replaced on each show.
     */
    private void populateStyles(int selectedType) {
        LinearLayout list = (LinearLayout) dialog.findViewById(R.id.ugc_edit_cover_input_list);
        final List<DefaultBubbleStyle> styles = BubbleStyleRegistry.getAllStyles();
        holders = new ArrayList<>();
        for(int i=0;i < styles.size() ;i++){
            final View view = LayoutInflater.from(context).inflate(R.layout.ugc_item_bubble_bg,null,false);
            final BubbleAdapter.BubbleViewHolder holder = new BubbleAdapter.BubbleViewHolder(view);
            holder.bind(styles.get(i));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtil.dipToPx(context, 42),DisplayUtil.dipToPx(context, 42));
            params.rightMargin = DisplayUtil.dipToPx(context, 8);
            list.addView(view,params);
            holders.add(holder);
            // Marks the thumbnail whose type equals selectedType; if none matches, none starts
            // marked.
            if(selectedType == styles.get(i).getType()){
                holder.setSelected(true);
            }
            final DefaultBubbleStyle style = styles.get(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unmarking every holder first leaves exactly one thumbnail marked after a
                    // tap.
                    for(BubbleAdapter.BubbleViewHolder each : holders){
                        each.setSelected(false);
                    }
                    holder.setSelected(true);
                    if(callback != null){
                        callback.onStyleSelected(style);
                    }
                }
            });
        }

    }

    /**
     * The filter rejects a whole inserted chunk if any character in it falls in the pattern's
     * ranges: returning "" drops the chunk, and null keeps the source, so a paste containing one
     * such character inserts nothing.
     */
    public void installEmojiFilter(EditText editText) {
        InputFilter emojiFilter = new InputFilter() {
            Pattern emoji = Pattern.compile(
                    "[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]",
                    Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Matcher emojiMatcher = emoji.matcher(source);
                if (emojiMatcher.find()) {
                    return "";
                }
                return null;
            }
        };
        // Copies the existing filters into an array one slot longer, so filters already on the
        // field keep working.
        InputFilter[] filters = new InputFilter[editText.getFilters().length + 1];
        System.arraycopy(editText.getFilters(), 0, filters, 0, editText.getFilters().length);
        filters[editText.getFilters().length] = emojiFilter;
        editText.setFilters(filters);
    }

    /**
     * onStyleSelected fires on each thumbnail tap, and onTextConfirmed fires with the trimmed text
     * whenever the dialog is dismissed.
     */
    public interface BubbleInputListener{
        void onStyleSelected(DefaultBubbleStyle style);
        void onTextConfirmed(String content);
    }
}
