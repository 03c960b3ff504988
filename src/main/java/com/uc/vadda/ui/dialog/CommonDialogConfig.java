/*
 * Holds the on/off switches, texts, text styling and listeners for a common dialog, gathered
 * through the nested Builder and frozen into a CommonDialogConfig by build(). The Builder starts
 * with every section hidden, every text empty, both cancel flags true and the style ints at
 * sentinel values. Each setter returns the same Builder, so calls can be chained. The config
 * copies every Builder field once in its constructor and exposes only package-private getters.
 * Code in the same package, such as CommonDialogHelper.apply, reads them to decide which dialog
 * parts to show and how to style and wire them.
 */
package com.uc.vadda.ui.dialog;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

/**
 * A read-only snapshot with no setters, so changing a dialog's settings means another Builder pass
 * and a new build() call.
 */
public class CommonDialogConfig {
    private boolean closeButtonShow = false;
    private View.OnClickListener closeButtonListener;
    private boolean bgImageShow = false;
    private String bgImage = "";
    private boolean titleShow = false;
    private String title = "";
    private boolean contentShow = false;
    private String content = "";
    private boolean yesButtonShow = false;
    private String yesButtonText = "";
    /**
     * Text sizes are later applied as pixels. The Builder's Integer.MAX_VALUE default is copied
     * here unchanged and tells CommonDialogHelper to keep the layout's own size.
     */
    private int yesTextSize;
    private int yesTextColor;
    private View.OnClickListener yesButtonListener;
    private boolean noButtonShow = false;
    private String noButtonText = "";
    private int noTextSize;
    private int noTextColor;
    private View.OnClickListener noButtonListener;
    private boolean secondLineShow = false;
    private String secondLineText = "";
    private int secondTextSize;
    private int secondTextColor;
    private View.OnClickListener secondButtonListener;

    private DialogInterface.OnShowListener showListener;
    private DialogInterface.OnDismissListener dismissListener;
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * Both flags go straight to Dialog.setCancelable and Dialog.setCanceledOnTouchOutside, and
     * both default to true in the Builder.
     */
    private boolean cancelable;
    private boolean cancelTouchOutside;

    /**
     * Package-private, so configs come from Builder.build(). Primitive and String values are
     * copied at this moment, so later setter calls on the same Builder do not alter a config
     * already built; listener objects are shared by reference.
     */
    CommonDialogConfig(Builder builder) {
        closeButtonShow = builder.closeButtonShow;
        closeButtonListener = builder.closeButtonListener;

        bgImageShow = builder.bgImageShow;
        bgImage = builder.bgImage;

        titleShow = builder.titleShow;
        title = builder.title;

        contentShow = builder.contentShow;
        content = builder.content;

        yesButtonShow = builder.yesButtonShow;
        yesButtonText = builder.yesButtonText;
        yesTextSize = builder.yesTextSize;
        yesTextColor = builder.yesTextColor;
        yesButtonListener = builder.yesButtonListener;

        noButtonShow = builder.noButtonShow;
        noButtonText = builder.noButtonText;
        noTextSize = builder.noTextSize;
        noTextColor = builder.noTextColor;
        noButtonListener = builder.noButtonListener;

        secondLineShow = builder.secondLineShow;
        secondLineText = builder.secondLineText;
        secondTextSize = builder.secondTextSize;
        secondTextColor = builder.secondTextColor;
        secondButtonListener = builder.secondButtonListener;

        showListener = builder.showListener;
        dismissListener = builder.dismissListener;
        cancelListener = builder.cancelListener;
        cancelable = builder.cancelable;
        cancelTouchOutside = builder.cancelTouchOutside;
    }

    boolean isCloseButtonShow() {
        return closeButtonShow;
    }

    View.OnClickListener getCloseButtonListener() {
        return closeButtonListener;
    }

    boolean isBgImageShow() {
        return bgImageShow;
    }

    String getBgImage() {
        return bgImage;
    }

    boolean isTitleShow() {
        return titleShow;
    }

    String getTitle() {
        return title;
    }

    boolean isContentShow() {
        return contentShow;
    }

    String getContent() {
        return content;
    }

    boolean isYesButtonShow() {
        return yesButtonShow;
    }

    String getYesButtonText() {
        return yesButtonText;
    }

    int getYesTextSize() {
        return yesTextSize;
    }

    int getYesTextColor() {
        return yesTextColor;
    }

    View.OnClickListener getYesButtonListener() {
        return yesButtonListener;
    }

    boolean isNoButtonShow() {
        return noButtonShow;
    }

    String getNoButtonText() {
        return noButtonText;
    }

    int getNoTextSize() {
        return noTextSize;
    }

    int getNoTextColor() {
        return noTextColor;
    }

    View.OnClickListener getNoButtonListener() {
        return noButtonListener;
    }

    boolean isSecondLineShow() {
        return secondLineShow;
    }

    String getSecondLineText() {
        return secondLineText;
    }

    int getSecondTextSize() {
        return secondTextSize;
    }

    int getSecondTextColor() {
        return secondTextColor;
    }

    View.OnClickListener getSecondButtonListener() {
        return secondButtonListener;
    }

    DialogInterface.OnShowListener getShowListener() {
        return showListener;
    }

    DialogInterface.OnDismissListener getDismissListener() {
        return dismissListener;
    }

    DialogInterface.OnCancelListener getCancelListener() {
        return cancelListener;
    }

    boolean isCancelable() {
        return cancelable;
    }

    boolean isCancelTouchOutside() {
        return cancelTouchOutside;
    }

    /**
     * Lists only the show flags and the two cancel flags; texts, sizes, colors and listeners are
     * left out, so it reports which parts a dialog will display.
     */
    @Override
    public String toString() {
        return "[common dialog config"
                + "\n close button show " + closeButtonShow
                + ", bg image show " + bgImageShow
                + ", title show " + titleShow
                + ", content show " + contentShow
                + ", yes button show " + yesButtonShow
                + ", no button show " + noButtonShow
                + ", is cancelable " + cancelable
                + ", is cancel touch outside " + cancelTouchOutside;
    }

    /**
     * Each setter stores one value and returns this, as in new
     * Builder().setTitleShow(true).setTitle("Hi").build(). Text is kept apart from its show flag,
     * so setTitle alone does not make the title visible.
     */
    public static class Builder {
        private boolean closeButtonShow = false;
        private View.OnClickListener closeButtonListener;
        private boolean bgImageShow = false;
        private String bgImage = "";
        private boolean titleShow = false;
        private String title = "";
        private boolean contentShow = false;
        private String content = "";
        private boolean yesButtonShow = false;
        private String yesButtonText = "";
        /**
         * Integer.MAX_VALUE stands for "not set". CommonDialogHelper applies a size only when the
         * value differs from it, so a size left at this default keeps whatever the layout defines.
         */
        private int yesTextSize = Integer.MAX_VALUE;
        private int yesTextColor = -1;
        private View.OnClickListener yesButtonListener;
        private boolean noButtonShow = false;
        private String noButtonText = "";
        private int noTextSize = Integer.MAX_VALUE;
        /**
         * The same sentinel is used for colors: a color still equal to Integer.MAX_VALUE is not
         * applied, and the button keeps its layout color.
         */
        private int noTextColor = Integer.MAX_VALUE;
        private View.OnClickListener noButtonListener;
        private boolean secondLineShow = false;
        private String secondLineText = "";
        private int secondTextSize = Integer.MAX_VALUE;
        private int secondTextColor = Integer.MAX_VALUE;
        private View.OnClickListener secondButtonListener;

        private DialogInterface.OnShowListener showListener;
        private DialogInterface.OnDismissListener dismissListener;
        private DialogInterface.OnCancelListener cancelListener;
        /**
         * With these defaults the user can dismiss the dialog with Back or a touch outside, unless
         * the caller turns them off.
         */
        private boolean cancelable = true;
        private boolean cancelTouchOutside = true;

        public Builder setCloseButtonShow(boolean closeButtonShow) {
            this.closeButtonShow = closeButtonShow;
            return this;
        }

        public Builder setCloseButtonListener(View.OnClickListener closeButtonListener) {
            this.closeButtonListener = closeButtonListener;
            return this;
        }

        public Builder setBgImageShow(boolean bgImageShow) {
            this.bgImageShow = bgImageShow;
            return this;
        }

        public Builder setBgImage(String bgImage) {
            this.bgImage = bgImage;
            return this;
        }

        public Builder setTitleShow(boolean titleShow) {
            this.titleShow = titleShow;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentShow(boolean contentShow) {
            this.contentShow = contentShow;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setYesButtonShow(boolean yesButtonShow) {
            this.yesButtonShow = yesButtonShow;
            return this;
        }

        /**
         * Null or empty text is ignored rather than stored, so the earlier value stays. For
         * example, setYesButtonText("OK") followed by setYesButtonText("") leaves "OK", and with
         * no earlier call the text stays "".
         */
        public Builder setYesButtonText(String yesButtonText) {
            if (!TextUtils.isEmpty(yesButtonText)) {
                this.yesButtonText = yesButtonText;
            }
            return this;
        }

        public Builder setYesTextSize(int textSize) {
            this.yesTextSize = textSize;
            return this;
        }

        public Builder setYesButtonListener(View.OnClickListener yesButtonListener) {
            this.yesButtonListener = yesButtonListener;
            return this;
        }

        public Builder setNoButtonShow(boolean noButtonShow) {
            this.noButtonShow = noButtonShow;
            return this;
        }

        /**
         * Same guard as the yes text: null or "" keeps the current no-button text.
         */
        public Builder setNoButtonText(String noButtonText) {
            if (!TextUtils.isEmpty(noButtonText)) {
                this.noButtonText = noButtonText;
            }
            return this;
        }

        public Builder setNoButtonListener(View.OnClickListener noButtonListener) {
            this.noButtonListener = noButtonListener;
            return this;
        }

        public Builder setSecondLineShow(boolean secondLineShow) {
            this.secondLineShow = secondLineShow;
            return this;
        }

        /**
         * Null or empty text is skipped here as well, leaving the second-line text at its previous
         * value.
         */
        public Builder setSecondLineText(String secondLineText) {
            if (!TextUtils.isEmpty(secondLineText)) {
                this.secondLineText = secondLineText;
            }
            return this;
        }

        /**
         * The value is applied with TypedValue.COMPLEX_UNIT_PX, so 36 means 36 pixels on any
         * screen density. Passing Integer.MAX_VALUE brings back "leave unchanged".
         */
        public Builder setSecondTextSize(int textSize) {
            this.secondTextSize = textSize;
            return this;
        }

        public Builder setSecondTextColor(int secondTextColor) {
            this.secondTextColor = secondTextColor;
            return this;
        }

        public Builder setSecondButtonListener(View.OnClickListener secondButtonListener) {
            this.secondButtonListener = secondButtonListener;
            return this;
        }

        public Builder setDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelTouchOutside(boolean cancelTouchOutside) {
            this.cancelTouchOutside = cancelTouchOutside;
            return this;
        }

        /**
         * Each call creates a new, separate config from the Builder's current values, so one
         * Builder can produce several configs.
         */
        public CommonDialogConfig build() {
            return new CommonDialogConfig(this);
        }
    }
}
