/*
 * An EditText that shows bracketed emoji codes such as "[cry]" as inline images and makes copy,
 * cut and paste act on whole codes. setText swaps in a spannable from EmojiUtils whenever the text
 * holds a known code. The context-menu override lets the platform act first; then, if any bracket
 * is present, it re-runs setText after a paste or rewrites the clipboard after a copy or cut. Copy
 * and cut use the last non-empty selection recorded by onSelectionChanged, and the bracket scans
 * widen that range outward to code boundaries.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.emoji;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

public class EmojiEditText extends EditText {
    /**
     * Bounds of the most recent non-empty selection, -1 until the user selects a range. They
     * outlive the selection, so they still describe the range after a cut collapses it.
     */
    private int selStart = -1;
    private int selEnd = -1;

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The platform handles the item first. For copy and cut, the raw selection is already on
        // the clipboard (and for cut, already removed) when the handling below runs.
        boolean consumed = super.onTextContextMenuItem(id);
        if (containsEmojiCode()) {
            if (id == android.R.id.paste) {
                // Pasted text enters the editable without going through setText, so its codes stay
                // plain. Rebuilding the text turns them into images and puts the cursor back at
                // its old index.
                refreshText();
                consumed = true;
            } else if (id == android.R.id.copy) {
                copySelection();
                consumed = true;
            } else if (id == android.R.id.cut) {
                cutSelection();
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        String content = text.toString();
        if (EmojiUtils.containsEmoji(content)) {
            super.setText(EmojiUtils.toEmojiSpannable(getContext(), getTextSize(), content), type);
        } else {
            super.setText(text, type);
        }
    }

    private void refreshText() {
        int index = getSelectionStart();
        setText(getText().toString());
        setSelection(index);
    }

    private void copySelection() {
        ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads back what the platform just copied and uses its brackets to tell whether either
        // end cut through a code. Example: in "hi[cry]yo", selecting 3..7 copies "ry]y"; the start
        // scan finds '[' at 2 and the end stays at 7, so "[cry]y" is copied instead.
        String clipData = manager.getPrimaryClip().getItemAt(0).getText().toString();
        int start = findEmojiStart(clipData, getText().toString());
        int end = findEmojiEnd(clipData, getText().toString());
        ClipData clip = ClipData.newPlainText("copy", getText().toString().substring(start, end));
        manager.setPrimaryClip(clip);
    }

    private void cutSelection() {
        int index = getSelectionStart();
        ClipboardManager manager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        String clipData = manager.getPrimaryClip().getItemAt(0).getText().toString();
        // The platform has already removed the selection, so the clip is put back at selStart.
        // This rebuilds the text as it was, so the same scans run on the original positions.
        String text = new StringBuilder(getText().toString()).insert(selStart, clipData).toString();
        int start = findEmojiStart(clipData, text);
        int end = findEmojiEnd(clipData, text);
        ClipData clip = ClipData.newPlainText("cut", new StringBuilder(text).substring(start, end));
        manager.setPrimaryClip(clip);
        // The widened range is deleted, and the cursor returns to where the cut left it, clamped
        // to the new length.
        String newText = new StringBuilder(text).delete(start, end).toString();
        setText(newText);
        if (index < getText().toString().length()) {
            setSelection(index);
        } else {
            setSelection(getText().toString().length());
        }
    }

    private int findEmojiStart(String clipData, String text) {
        int start = clipData.indexOf("[");
        int end = clipData.indexOf("]");
        int index;
        // When the clip's first '[' comes before its first ']', the start stays at selStart. With
        // no '[' found backwards before an earlier ']' it also stays at selStart.
        if (start >= end || start == -1) {
            for (int i = selStart; i >= 0; i--) {
                if (text.charAt(i) == '[') {
                    index = i;
                    return index;
                }
                if (text.charAt(i) == ']' && i < selStart) {
                    break;
                }
            }
        }
        index = selStart;
        return index;
    }

    private int findEmojiEnd(String clipData, String text) {
        int start = clipData.lastIndexOf("[");
        int end = clipData.lastIndexOf("]");
        int index;
        // Returns the index just past the nearest ']' at or after selEnd with no '[' before it, or
        // selEnd when none.
        if (start >= end || end == -1) {
            for (int i = selEnd; i < text.length(); i++) {
                if (text.charAt(i) == ']') {
                    index = i + 1;
                    return index;
                }
                if (text.charAt(i) == '[') {
                    break;
                }
            }
        }
        index = selEnd;
        return index;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // A collapsed cursor does not overwrite the bounds, so they keep the last real range.
        if (selStart != selEnd) {
            this.selStart = selStart;
            this.selEnd = selEnd;
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    private boolean containsEmojiCode() {
        String content = getText().toString();
        // Any lone bracket counts, even one that forms no known code; this test only gates the
        // clipboard handling.
        return content.contains("[") || content.contains("]");
    }
}
