/*
 * Shows two platform NumberPickers side by side in an AlertDialog. The left one lists options1.
 * The right one lists the inner list of options2 at the left one's index and is refilled every
 * time the left one turns. setPicker must be called before show, or show does nothing. The chosen
 * indexes are read from both pickers when OK is pressed, and the third index passed to the
 * listener is always 0.
 */
package com.uc.vadda.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.uc.vadda.pickerview.data.PickerViewData;

import java.util.List;

/**
 * A two-level options picker in a dialog (e.g. province, then its cities); the listener hears the
 * chosen indexes on submit.
 */
public class OptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    private final Builder builder;
    private List<T> options1;
    /**
     * Parallel to options1: the list at index i holds the second-level items for item i of
     * options1.
     */
    private List<? extends List<? extends T>> options2;
    private int selected1;
    private int selected2;

    private OptionsPickerView(Builder builder) {
        this.builder = builder;
    }

    public void setPicker(List<T> options1, List<? extends List<? extends T>> options2) {
        this.options1 = options1;
        this.options2 = options2;
    }

    /**
     * Negative indexes become 0; indexes that are too large are cut down to the last item in show.
     */
    public void setSelectedOptions(int option1, int option2) {
        selected1 = Math.max(option1, 0);
        selected2 = Math.max(option2, 0);
    }

    public void show() {
        if (options1 == null || options1.isEmpty()) {
            return;
        }
        Context context = builder.context;
        final NumberPicker first = new NumberPicker(context);
        final NumberPicker second = new NumberPicker(context);
        // Clearing the labels before changing the range lets the range grow past the old label
        // count without an index error.
        first.setDisplayedValues(null);
        first.setMinValue(0);
        first.setMaxValue(options1.size() - 1);
        first.setDisplayedValues(texts(options1));
        // For example, selected1 of 7 with four options shows index 3.
        first.setValue(Math.min(selected1, options1.size() - 1));
        fillSecond(second, first.getValue(), selected2);
        // A new first-level choice shows its own list from the top, dropping the earlier second
        // selection.
        first.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fillSecond(second, newVal, 0);
            }
        });
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // A weight of 1 with zero width gives each picker half the row, and the second picker gets
        // its own copy of the params.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        row.addView(first, half);
        row.addView(second, new LinearLayout.LayoutParams(half));
        final LinearLayout view = row;
        AlertDialog alert = new AlertDialog.Builder(context)
                .setView(row)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Runs only on OK; cancel just closes the dialog.
                        builder.listener.onOptionsSelect(first.getValue(), second.getValue(), 0, view);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        alert.show();
        // Colours are applied after show, once the dialog's buttons exist.
        TimePickerView.PickerColors.apply(alert, builder.submitColor, builder.cancelColor);
    }

    private void fillSecond(NumberPicker second, int firstIndex, int selected) {
        // With no inner list for that index (for example, options2 of size 3 and index 5) or an
        // empty one, the right picker shows one blank row and reports index 0.
        List<? extends T> items = options2 != null && firstIndex < options2.size() ? options2.get(firstIndex) : null;
        second.setDisplayedValues(null);
        second.setMinValue(0);
        if (items == null || items.isEmpty()) {
            second.setMaxValue(0);
            second.setDisplayedValues(new String[]{""});
            return;
        }
        second.setMaxValue(items.size() - 1);
        second.setDisplayedValues(texts(items));
        second.setValue(Math.min(selected, items.size() - 1));
    }

    /**
     * Items that are PickerViewData supply their own text. Any other item goes through
     * String.valueOf, so an Integer 5 shows as "5" and a null item as "null".
     */
    private static String[] texts(List<?> items) {
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            Object item = items.get(i);
            texts[i] = item instanceof PickerViewData ? ((PickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        return texts;
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private int submitColor;
        private int cancelColor;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setSubmitColor(int color) {
            submitColor = color;
            return this;
        }

        public Builder setCancelColor(int color) {
            cancelColor = color;
            return this;
        }

        // The wheel's look (labels, cycling, visible rows, offsets, first selection, host view,
        // colours, spacing and dialog mode) belongs to the platform pickers, which draw their own;
        // setSelectedOptions picks the first selection.
        public Builder setLabels(String label1, String label2) {
            return this;
        }

        public Builder setCyclic(boolean cyclic) {
            return this;
        }

        public Builder setItemsVisible(int count) {
            return this;
        }

        public Builder setTextXOffset(int offset) {
            return this;
        }

        public Builder setSelectedItem(int index) {
            return this;
        }

        public Builder setDecorView(ViewGroup decorView) {
            return this;
        }

        public Builder setBgColor(int color) {
            return this;
        }

        public Builder setTitleColor(int color) {
            return this;
        }

        public Builder setLineSpacing(float spacing) {
            return this;
        }

        public Builder setDialog(boolean dialog) {
            return this;
        }

        /**
         * The type parameter is fixed here by the caller, not by the builder.
         */
        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<T>(this);
        }
    }
}
