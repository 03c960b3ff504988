/*
 * Wraps a platform DatePicker, with its calendar view hidden, in an AlertDialog that is built
 * again on every show call. The builder holds all settings and the last chosen date: the range
 * ends bound the picker, the date sets where it opens, and OK stores the picked day back into the
 * builder so the next show opens on it. Only the OK button reaches the listener. PickerColors,
 * shared with OptionsPickerView, tints the dialog's buttons.
 */
package com.uc.vadda.pickerview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker in a dialog: the user picks a day between the range's ends and the listener hears
 * the date on submit.
 */
public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View view);
    }

    private final Builder builder;
    /**
     * The last dialog shown, kept so that dismiss can close it.
     */
    private Dialog dialog;

    private TimePickerView(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        final DatePicker picker = new DatePicker(builder.context);
        picker.setCalendarViewShown(false);
        if (builder.startDate != null) {
            picker.setMinDate(builder.startDate.getTimeInMillis());
        }
        if (builder.endDate != null) {
            picker.setMaxDate(builder.endDate.getTimeInMillis());
        }
        // Falls back to now when no date was set. Calendar and DatePicker both count months from
        // 0, so the month passes through unchanged.
        Calendar date = builder.date != null ? builder.date : Calendar.getInstance();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        final AlertDialog alert = new AlertDialog.Builder(builder.context)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Calendar picked = Calendar.getInstance();
                        // Hour, minute and second are zeroed, so the time part starts at the
                        // beginning of the chosen day in the default time zone.
                        picked.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), 0, 0, 0);
                        // The builder outlives this dialog, so later show calls open on this day.
                        builder.date = picked;
                        // The DatePicker itself is passed as the view.
                        builder.listener.onTimeSelect(picked.getTime(), picker);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog = alert;
        alert.show();
        PickerColors.apply(alert, builder.submitColor, builder.cancelColor);
    }

    public void dismiss() {
        // Does nothing before the first show or once the dialog is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private Calendar date;
        private Calendar startDate;
        private Calendar endDate;
        private int submitColor;
        private int cancelColor;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        /**
         * Either end may be null to leave that side of the range open.
         */
        public Builder setRangeDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder setSubmitColor(int color) {
            submitColor = color;
            return this;
        }

        public Builder setCancelColor(int color) {
            cancelColor = color;
            return this;
        }

        /** Which of year, month and day show: the platform picker always shows all three. */
        public Builder setType(boolean[] type) {
            return this;
        }

        // The wheel's look (labels, cycling, offsets, visible rows, colours, spacing, host view
        // and dialog mode) belongs to the platform picker, which draws its own.
        public Builder setLabel(String year, String month, String day) {
            return this;
        }

        public Builder setCyclic(boolean cyclic) {
            return this;
        }

        public Builder setTextXOffset(int offset) {
            return this;
        }

        public Builder setItemsVisible(int count) {
            return this;
        }

        public Builder setLabelPosition(int position) {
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

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    /**
     * A colour of 0 counts as unset, since the builder's int fields start at 0, and the theme's
     * colour is kept. getButton returns the buttons only once the dialog has been shown, hence the
     * null checks and the calls made after show.
     */
    static class PickerColors {
        static void apply(AlertDialog dialog, int submitColor, int cancelColor) {
            Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (ok != null && submitColor != 0) {
                ok.setTextColor(submitColor);
            }
            if (cancel != null && cancelColor != 0) {
                cancel.setTextColor(cancelColor);
            }
        }
    }
}
