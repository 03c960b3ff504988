/*
 * Builds a dialog from common_dialog_layout and fills it from a CommonDialogConfig. create() makes
 * a transparent, title-less Dialog with that layout, and apply() must run on a dialog built that
 * way. Each setup step finds its views by id in that layout and casts them without checks. apply()
 * shows or hides the close button, background image, title, content and three buttons, then wires
 * the dialog listeners and cancel behavior; the background step also picks the content panel's
 * corner shape.
 */
package com.uc.vadda.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.round.RoundTextView;

public class CommonDialogHelper {

    /**
     * Pass the result to apply() before showing it; until then, the views keep whatever the layout
     * declares.
     */
    public static Dialog create(Activity activity) {
        Dialog dialog = new Dialog(activity, R.style.DialogTransparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.common_dialog_layout);
        return dialog;
    }

    /**
     * View setup runs first, then listeners and cancel flags, and each step reads only its own
     * config fields. Applying another config to the same dialog resets visibilities and texts. It
     * keeps an old close-button listener or dialog listener wherever the new config has null.
     */
    public static void apply(Dialog dialog, CommonDialogConfig config) {
        setupCloseButton(dialog, config);
        setupBackground(dialog, config);
        setupTitle(dialog, config);
        setupContent(dialog, config);
        setupButtons(dialog, config);

        setupListeners(dialog, config);
        setupCancelable(dialog, config);
    }

    private static void setupCloseButton(Dialog dialog, CommonDialogConfig config) {
        ImageView closeBtn = (ImageView)dialog.findViewById(R.id.common_dialog_close_button);
        if (config.isCloseButtonShow()) {
            closeBtn.setVisibility(View.VISIBLE);
            // A null listener is skipped, so the button is visible but keeps any click handler it
            // already had.
            if (config.getCloseButtonListener() != null) {
                closeBtn.setOnClickListener(config.getCloseButtonListener());
            }
        }
        else {
            closeBtn.setVisibility(View.GONE);
        }
    }

    private static void setupBackground(Dialog dialog, CommonDialogConfig config) {
        ImageView imageView = (ImageView)dialog.findViewById(R.id.common_dialog_bg);
        if (config.isBgImageShow()) {
            imageView.setVisibility(View.VISIBLE);
            // The image view is made visible even when the URL is empty; in that case nothing is
            // loaded into it.
            if (!TextUtils.isEmpty(config.getBgImage())) {
                ImageLoaderManager.getInstance().displayImage(config.getBgImage(), imageView, DisplayImageOptions.createSimple());
            }
            // With the image shown, the content panel gets square top corners and rounded bottom
            // ones; without it, all four corners are rounded.
            showRoundedBackground(dialog);
        } else {
            imageView.setVisibility(View.GONE);
            showSquareBackground(dialog);
        }
    }

    private static void setupTitle(Dialog dialog, CommonDialogConfig config) {
        TextView textView = (TextView)dialog.findViewById(R.id.common_dialog_title);
        if (config.isTitleShow()) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(config.getTitle());
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private static void setupContent(Dialog dialog, CommonDialogConfig config) {
        TextView textView = (TextView)dialog.findViewById(R.id.common_dialog_content);
        if (config.isContentShow()) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(config.getContent());
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private static void setupButtons(Dialog dialog, CommonDialogConfig config) {
        RoundTextView yesButton = (RoundTextView) dialog.findViewById(R.id.common_dialog_first_line_yes_button);
        if (config.isYesButtonShow()) {
            yesButton.setVisibility(View.VISIBLE);
            yesButton.setText(config.getYesButtonText());
            // Integer.MAX_VALUE means the size was never set. Any other value is taken as raw
            // pixels, so 42 gives 42 px text on any screen.
            if (config.getYesTextSize() != Integer.MAX_VALUE){
                yesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.getYesTextSize());
            }
            if (config.getYesTextColor() != Integer.MAX_VALUE) {
                yesButton.setTextColor(config.getYesTextColor());
            }
            // Unlike the close button, the listener is set here even when it is null.
            yesButton.setOnClickListener(config.getYesButtonListener());
        } else {
            yesButton.setVisibility(View.GONE);
        }

        RoundTextView noButton = (RoundTextView) dialog.findViewById(R.id.common_dialog_first_line_no_button);
        if (config.isNoButtonShow()) {
            noButton.setVisibility(View.VISIBLE);
            noButton.setText(config.getNoButtonText());
            if (config.getNoTextSize() != Integer.MAX_VALUE) {
                noButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.getNoTextSize());
            }
            if (config.getNoTextColor() != Integer.MAX_VALUE) {
                noButton.setTextColor(config.getNoTextColor());
            }
            noButton.setOnClickListener(config.getNoButtonListener());
        } else {
            noButton.setVisibility(View.GONE);
        }

        TextView secondLineButton = (TextView) dialog.findViewById(R.id.common_dialog_second_line_no_button);
        if (config.isSecondLineShow()){
            secondLineButton.setVisibility(View.VISIBLE);
            secondLineButton.setText(config.getSecondLineText());
            if (config.getSecondTextSize() != Integer.MAX_VALUE) {
                secondLineButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.getSecondTextSize());
            }
            if (config.getSecondTextColor() != Integer.MAX_VALUE) {
                secondLineButton.setTextColor(config.getSecondTextColor());
            }
            secondLineButton.setOnClickListener(config.getSecondButtonListener());
        } else {
            secondLineButton.setVisibility(View.GONE);
        }
    }

    private static void setupListeners(Dialog dialog, CommonDialogConfig config) {
        // Only non-null listeners are installed, so a config without one does not clear a listener
        // already on the dialog.
        if (config.getShowListener() != null) {
            dialog.setOnShowListener(config.getShowListener());
        }
        if (config.getDismissListener() != null) {
            dialog.setOnDismissListener(config.getDismissListener());
        }
        if (config.getCancelListener() != null) {
            dialog.setOnCancelListener(config.getCancelListener());
        }
    }

    private static void setupCancelable(Dialog dialog, CommonDialogConfig config) {
        // Always applied, so the Builder defaults of true take effect when the caller sets
        // nothing.
        dialog.setCancelable(config.isCancelable());
        dialog.setCanceledOnTouchOutside(config.isCancelTouchOutside());
    }

    private static void showRoundedBackground(Dialog dialog) {
        setContentBackground(dialog, true);
    }

    private static void showSquareBackground(Dialog dialog) {
        setContentBackground(dialog, false);
    }

    /**
     * Builds a new white GradientDrawable on each call and sets it as the content layout's
     * background, replacing the one it had.
     */
    private static void setContentBackground(Dialog dialog, boolean boundBottomCorner) {
        View contentLayout = dialog.findViewById(R.id.common_dialog_content_layout);
        GradientDrawable shape = new GradientDrawable();

        // When true only the bottom corners are rounded, otherwise all four are
        if (!boundBottomCorner) {
            float radius = DensityUtil.dipToPx(dialog.getContext(), 12f);
            shape.setCornerRadius(radius);
        } else {
            float radius = DensityUtil.dipToPx(dialog.getContext(), 12f);
            // GradientDrawable reads the array as x/y radius pairs in the order top-left,
            // top-right, bottom-right, bottom-left, so the four leading zeros keep the top two
            // corners square.
            shape.setCornerRadii(new float[] { 0, 0, 0, 0, radius, radius, radius, radius });
        }
        shape.setColor(Color.WHITE);
        contentLayout.setBackgroundDrawable(shape);
    }
}
