/*
 * Presents the update prompt and a download progress dialog. showChoiceDialog builds a new common
 * dialog on every call, choosing either a forced layout (upgrade or exit, not cancelable) or an
 * optional one (upgrade or close, cancelable, with a dismiss callback). Each button dismisses the
 * dialog and then calls its DialogListener method. showProgressDialog creates one AlertDialog
 * holding a progress bar and keeps it in the dialog field, so later calls just show it again.
 * setProgress and dismissProgress act on that stored dialog only while it is showing.
 */
package com.uc.vadda.stats;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.uc.vadda.R;
import com.uc.vadda.ui.dialog.CommonDialogConfig;
import com.uc.vadda.ui.dialog.CommonDialogHelper;

class UpdateDialog {

    private ProgressBar progressBar;
    /**
     * Created by the first showProgressDialog call and reused afterwards. The force flag and
     * cancel listener from that first call stay in effect for every later call.
     */
    private Dialog dialog;

    /**
     * onUpdate, onLater and onExit are each called by their own button after it dismisses the
     * dialog. A dismiss listener that calls onDismiss is configured only for the optional dialog.
     * UpdateTask sets a handled flag in the button callbacks so that onDismiss can count only
     * dismissals not caused by a button.
     */
    interface DialogListener {
        void onUpdate();

        void onLater();

        void onExit();

        void onDismiss();
    }

    interface CancelListener {
        void onCancel();
    }

    void showChoiceDialog(final Activity activity,
            final boolean force,
            String appVer,
            final String content,
            final DialogListener listener) {
        // This local variable hides the progress-dialog field, so choice dialogs are never stored
        // and each call makes a new one.
        final Dialog dialog = CommonDialogHelper.create(activity);
        CommonDialogConfig config = force ? buildForceDialog(dialog, appVer, content, listener)
                : buildOptionalDialog(dialog, appVer, content, listener);
        CommonDialogHelper.apply(dialog, config);
        dialog.show();
    }

    void showProgressDialog(Activity activity,
                            final boolean force,
                            final CancelListener listener) {
        // Showing the stored dialog again keeps the inflated bar at its last value.
        if (dialog != null) {
            dialog.show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Downloading...");

        View view = LayoutInflater.from(activity).inflate(R.layout.update_progress, null);
        progressBar = (ProgressBar) view.findViewById(R.id.update_progress);
        builder.setView(view);

        // Only non-forced downloads get a Cancel button. In every case the dialog ignores back
        // presses and outside touches.
        if (!force) {
            builder.setNegativeButton(R.string.g_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses through the callback's DialogInterface. The field still holds the
                    // same dialog, so a later showProgressDialog shows it again.
                    dialog.dismiss();

                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        }

        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Ignored before the progress dialog exists or while it is hidden. Otherwise the 0–100 value
     * from FileDownloader is passed straight to the bar.
     */
    void setProgress(int progress) {
        if ((dialog == null) || (!dialog.isShowing())) {
            return;
        }

        progressBar.setProgress(progress);
    }

    /**
     * Dismisses only when the stored dialog exists and is showing, so calling it at other times
     * does nothing.
     */
    void dismissProgress() {
        if ((dialog == null) || (!dialog.isShowing())) {
            return;
        }

        dialog.dismiss();
    }

    /**
     * Forced variant: no close button, no cancel by back or by outside touch, and no dismiss
     * listener. The only choices are upgrade or exit.
     */
    private CommonDialogConfig buildForceDialog(final Dialog dialog,
            String appVer,
            String content,
            final DialogListener listener) {
        return new CommonDialogConfig.Builder()
                .setBgImageShow(true)
                .setTitleShow(true)
                .setTitle("VMate " + appVer)
                .setContentShow(true)
                .setContent(content)
                .setYesButtonShow(true)
                .setYesButtonText("UPGRADE")
                .setYesButtonListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        if (listener != null) {
                            listener.onUpdate();
                        }
                    }
                })
                .setNoButtonShow(true)
                .setNoButtonText("Exit")
                .setNoButtonListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        if (listener != null) {
                            listener.onExit();
                        }
                    }
                })
                .setCancelable(false)
                .setCancelTouchOutside(false)
                .build();
    }

    /**
     * Optional variant: adds a close button mapped to onLater and allows cancel by back but not by
     * outside touch. Its dismiss listener reports every dismissal to onDismiss.
     */
    private CommonDialogConfig buildOptionalDialog(final Dialog dialog,
            String appVer,
            String content,
            final DialogListener listener) {
        return new CommonDialogConfig.Builder()
                .setCloseButtonShow(true)
                .setCloseButtonListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        if (listener != null) {
                            listener.onLater();
                        }
                    }
                })
                .setBgImageShow(true)
                .setTitleShow(true)
                .setTitle("VMate " + appVer)
                .setContentShow(true)
                .setContent(content)
                .setYesButtonShow(true)
                .setYesButtonText("UPGRADE")
                .setYesButtonListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        if (listener != null) {
                            listener.onUpdate();
                        }
                    }
                })
                .setCancelable(true)
                .setCancelTouchOutside(false)
                .setDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                })
                .build();
    }
}
