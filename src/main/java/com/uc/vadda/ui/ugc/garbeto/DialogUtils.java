/*
 * Shows a message-only AlertDialog from a custom layout, with an optional positive and negative
 * button, each added only when it has both a non-empty label and a listener.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.uc.vadda.R;

public class DialogUtils {

	public static void showDialog(Context context, String msg, String ok,
			DialogInterface.OnClickListener okListener) {
		// An empty label with a null listener fails the negative-button check, so this variant
		// shows at most the one positive button.
		showDialogWithNegativeButton(context, msg, ok, okListener, "", null);
	}

	public static void showDialogWithNegativeButton(Context context,
			String msg, String ok, DialogInterface.OnClickListener okListener,
			String cancel, DialogInterface.OnClickListener cancelListener) {
		ContextThemeWrapper ctw;
		// From API 11 the dialog uses the Holo light dialog theme without an action bar; older
		// devices get the plain light theme without a title bar.
		if (Build.VERSION.SDK_INT >= 11) {
			ctw = new ContextThemeWrapper(context,
					android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		} else {
			ctw = new ContextThemeWrapper(context,
					android.R.style.Theme_Light_NoTitleBar);
		}
		// The message layout is inflated with the caller's context, while the dialog frame is
		// built from the themed wrapper.
		View view = LayoutInflater.from(context).inflate(
				R.layout.lf_alert_dialog_view, null);
		TextView message = (TextView) view
				.findViewById(R.id.alertdialog_message);
		message.setText(msg);

		AlertDialog.Builder adb = new AlertDialog.Builder(ctw);
		adb.setView(view);
		if (!ok.equals("") && okListener != null) {
			adb.setPositiveButton(ok, okListener);
		}
		if (!cancel.equals("") && cancelListener != null) {
			adb.setNegativeButton(cancel, cancelListener);
		}
		adb.show();
	}
}
