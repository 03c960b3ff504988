/*
 * Wraps AlertDialog and ProgressDialog creation for one Context, sending every two-button confirm
 * through build so all listeners get the same callback sequence. Variants layer extra hooks on
 * top: showKeyConfirmDialog adds show, key and cancel listeners, and showConfirmWithColor
 * recolours the positive button once it is shown. The static helpers need no instance and report
 * only a positive click or nothing. The one dialog an instance tracks is the progress spinner,
 * which showProgress replaces and dismissDialog clears.
 */
package com.uc.vadda.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

import com.uc.vadda.R;
import com.uc.vadda.widgets.dialog.MusicPopupDialog;

/**
 * Builds and shows the app's confirm, quit, logout, delete and progress dialogs for one screen.
 * A positive button reports onPositive and onConfirm, a negative one onNegative, onCancel and
 * onRestore; every dismissal reports onDismiss(true when the negative button closed it).
 */
public class DialogManager {

    private final Context context;
    /**
     * The only dialog this instance remembers; confirms are returned to the caller and not
     * tracked.
     */
    private Dialog progressDialog;

    public DialogManager(Context context) {
        this.context = context;
    }

    /**
     * Every method defaults to empty, so callers override only the events they need; build calls
     * them in fixed orders noted at its buttons.
     */
    public interface ActionListener {
        default void onConfirm() {
        }

        default void onCancel() {
        }

        default void onRestore() {
        }

        default void onPositive() {
        }

        default void onNegative() {
        }

        default void onDismiss(boolean byNegative) {
        }

        default void onCheckChanged(boolean checked) {
        }
    }

    /** An ActionListener that also hears the dialog's show, key, cancel and dismiss events. */
    public interface ShowKeyCancelListener extends ActionListener {
        default void onShow(DialogInterface dialog) {
        }

        /**
         * Returning false leaves the key to the dialog's default handling, so back still cancels
         * it.
         */
        default boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return false;
        }

        /**
         * Overloads the no-argument onCancel: this one fires when the dialog is cancelled by back
         * or an outside touch, not on the negative button, which dismisses without cancelling.
         */
        default void onCancel(DialogInterface dialog) {
        }

        default void onDismiss(DialogInterface dialog) {
        }

        default void onCheckedChanged(boolean checked) {
        }

        default void onChanged(boolean checked) {
        }

        default void onClose(boolean checked) {
        }
    }

    /**
     * These add no methods but restrict showLogoutConfirm and showDeleteConfirm to listeners
     * written for those dialogs.
     */
    public interface LogoutConfirmListener extends ActionListener {
    }

    public interface DeleteConfirmListener extends ActionListener {
    }

    public interface ClickListener {
        void onClick();
    }

    public Dialog showQuitConfirm(String message, ActionListener listener) {
        return showConfirmDialog(message, context.getString(R.string.g_confirm), context.getString(R.string.g_cancel), listener);
    }

    public Dialog showConfirmDialog(String message, String positive, String negative, ActionListener listener) {
        return show(build(null, message, positive, negative, listener));
    }

    public Dialog showConfirmWithListener(String message, String positive, String negative, ShowKeyCancelListener listener) {
        return showKeyConfirmDialog(message, positive, negative, listener);
    }

    /**
     * The listener must not be null: its show, key and cancel methods are called directly here,
     * and build adds its button and dismiss events.
     */
    public Dialog showKeyConfirmDialog(String message, String positive, String negative, final ShowKeyCancelListener listener) {
        AlertDialog dialog = build(null, message, positive, negative, listener);
        // Set before show, so onShow fires for this showing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                listener.onShow(d);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                return listener.onKey(d, keyCode, event);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel(d);
            }
        });
        return show(dialog);
    }

    /** A quit confirm whose listener also hears show, key and dismiss. */
    public Dialog showQuitConfirm(String message, ShowKeyCancelListener listener) {
        return showKeyConfirmDialog(message, context.getString(R.string.g_confirm), context.getString(R.string.g_cancel), listener);
    }

    /** A titled confirm whose positive button shows confirmText in the given colour. */
    public Dialog showConfirmWithColor(String title, String confirmText, final int color, ActionListener listener) {
        // Only the title is shown, with no message; the cancel label is always g_cancel.
        final AlertDialog dialog = build(title, null, confirmText, context.getString(R.string.g_cancel), listener);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The button only exists once the dialog is shown, which is why the colour is
                // applied in onShow and still null-checked.
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(color);
                }
            }
        });
        return show(dialog);
    }

    /** A notice with a title, a text and a closing button labelled tail. */
    public Dialog showDialog(String title, String content, String tail, DialogInterface.OnDismissListener onDismiss) {
        // The single button has no click listener, so it only dismisses; the caller learns of that
        // only through onDismiss, which may itself be null.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(tail, null)
                .create();
        dialog.setOnDismissListener(onDismiss);
        return show(dialog);
    }

    public Dialog showLogoutConfirm(LogoutConfirmListener listener) {
        return showConfirmDialog(context.getString(R.string.settings_logout_tips), context.getString(R.string.g_confirm),
                context.getString(R.string.g_cancel), listener);
    }

    public Dialog showDeleteConfirm(DeleteConfirmListener listener) {
        return showConfirmDialog(context.getString(R.string.g_delete_confirm_tips), context.getString(R.string.g_delete),
                context.getString(R.string.g_cancel), listener);
    }

    /** The bottom sheet of the edit screen's music: change it or delete it. */
    public Dialog showChangeMusic(MusicPopupDialog.MusicActionListener listener) {
        // Shown at once like the others; its actions go to the MusicActionListener, not to an
        // ActionListener.
        return show(new MusicPopupDialog(context, R.layout.dialog_music_change, listener));
    }

    public void showProgress(String message) {
        // Closes any earlier spinner first, since the field holds only one and an overwritten
        // spinner would stay on screen with nothing able to dismiss it.
        dismissDialog();
        // createLoadingDialog already shows the dialog, so no show call follows.
        progressDialog = createLoadingDialog(context, message);
    }

    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when it was not showing, so a second call does nothing.
        progressDialog = null;
    }

    /** Builds and shows a confirm: its positive button runs the listener, cancel just closes. */
    public static Dialog createConfirmDialog(Context context, String message, final ClickListener listener) {
        // Unlike build, no negative or dismiss events are reported: cancel closes with a null
        // listener, and only the positive click reaches the listener, which must not be null.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.g_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onClick();
                    }
                })
                .setNegativeButton(context.getString(R.string.g_cancel), null)
                .create();
        dialog.show();
        return dialog;
    }

    /** Shows a spinner that the back key can't close; a null message shows the loading text. */
    public static Dialog createLoadingDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message != null ? message : context.getString(R.string.g_loading));
        // Neither back nor an outside touch closes it; only dismissDialog or a dismiss on the
        // returned dialog does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    private AlertDialog build(String title, String message, String positive, String negative, final ActionListener listener) {
        // A one-element array lets the anonymous listeners share a mutable flag: the negative
        // click sets it and the later dismiss reads it.
        final boolean[] negativePressed = new boolean[1];
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Positive order: onPositive, then onConfirm, then the dialog's own
                        // dismiss gives onDismiss(false).
                        listener.onPositive();
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Set before the callbacks, so onDismiss(true) follows onNegative,
                        // onCancel and onRestore. Back or an outside touch skip the buttons and
                        // give onDismiss(false).
                        negativePressed[0] = true;
                        listener.onNegative();
                        listener.onCancel();
                        listener.onRestore();
                    }
                })
                .create();
        // Setting another dismiss listener on the returned dialog would replace this one and stop
        // the onDismiss reports.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onDismiss(negativePressed[0]);
                // Listeners with the DialogInterface overload also get the raw dismiss, after the
                // boolean one.
                if (listener instanceof ShowKeyCancelListener) {
                    ((ShowKeyCancelListener) listener).onDismiss(d);
                }
            }
        });
        return dialog;
    }

    /**
     * Shows and returns the same dialog so callers can keep it and dismiss it later.
     */
    private Dialog show(Dialog dialog) {
        dialog.show();
        return dialog;
    }
}
