/*
 * Asks the user to rate the app once the day's like count passes a configured threshold. Like and
 * unlike events update a per-day counter in RatingStorage. checkAndShow then tests the threshold
 * and shows a dialog: the star button opens the app store, and the second line opens feedback. The
 * shown flag is stored before the dialog appears and stops later checks, however the dialog ends.
 * Each outcome is reported through RatingStats.
 */
package com.uc.vadda.rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.dialog.CommonDialogConfig;
import com.uc.vadda.ui.dialog.CommonDialogHelper;
import com.uc.vadda.util.DeviceUtils;

public class RatingPrompt {

    /**
     * Set when the star or feedback button is used, so the dismiss listener can tell those exits
     * from a plain close; it is reset at each show.
     */
    private boolean actionTaken = false;
    private RatingStorage storage;

    public RatingPrompt() {
        storage = new RatingStorage();
    }

    public void onVideoLiked() {
        storage.increaseLikeCount();
    }

    public void onVideoUnliked() {
        storage.decreaseLikeCount();
    }

    public void checkAndShow(Activity activity) {
        if(shouldShow(activity)) {
            showDialog(activity);
        }
    }

    private boolean shouldShow(Context context) {
        boolean ret = false;
        // Example: with five_stars_praise at 5, the sixth like of a day is the first to pass,
        // since the count must exceed the threshold. A value of 0 or less turns the prompt off,
        // and without the Play Store there is no prompt.
        if(!storage.isDialogShown()) {
            int praisePoint = AppConfig.getInt("five_stars_praise");
            if (praisePoint > 0 && storage.getLikeCount() > praisePoint && DeviceUtils.isPlayStoreInstalled(context)) {
                ret = true;
            }
        }
        return ret;
    }

    private void showDialog(final Activity activity) {
        // Marked before showing, so even a dismissed dialog is not offered again.
        storage.markDialogShown();
        RatingStats.logShow();
        actionTaken = false;
        Dialog dialog = CommonDialogHelper.create(activity);
        CommonDialogConfig config = buildDialog(activity, dialog);
        CommonDialogHelper.apply(dialog, config);
        dialog.show();
    }

    private CommonDialogConfig buildDialog(final Context context, final Dialog dialog) {
        return new CommonDialogConfig.Builder().setCloseButtonShow(true).setCloseButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }).setBgImageShow(true).setBgImage("drawable://2130838105")
                .setContentShow(true).setContent(context.getResources().getString(R.string.rating_dialog_desc))
                .setYesButtonShow(true).setYesButtonText(context.getResources().getString(R.string.rating_dialog_yes_button_text)).setYesTextSize(DeviceUtils.dipToPx(16.0F, context))
                .setYesButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        NavigationUtils.openAppStore(context);
                        RatingStats.logStar();
                        actionTaken = true;
                    }
                }).setNoButtonShow(false).setSecondLineShow(true)
                .setSecondLineText(context.getResources().getString(R.string.rating_dialog_no_button_text)).setSecondTextSize(DeviceUtils.dipToPx(14.0F, context))
                .setSecondTextColor(context.getResources().getColor(R.color.app_black)).setSecondButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        NavigationUtils.openFeedback(context);
                        RatingStats.logSuggest();
                        actionTaken = true;
                    }
                }).setCancelable(true).setCancelTouchOutside(true).setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The close button, back key and a touch outside all end here without
                        // setting actionTaken, so they log a close.
                        if (!actionTaken) {
                            RatingStats.logClose();
                        }
                    }
                }).build();
    }

}
