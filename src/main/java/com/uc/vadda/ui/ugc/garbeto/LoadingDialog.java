/*
 * Builds its view in code in onCreate and keeps the message and percentage in fields, so
 * setMessage and setProgress may be called before the dialog is shown. apply copies the fields
 * into the views once they exist.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal wait dialog with a spinner, a message and a percentage for long media work.
 */
public class LoadingDialog extends Dialog {
    private TextView messageView;
    private TextView progressView;
    private CharSequence message;
    /**
     * -1, or any negative value, hides the percentage; it starts hidden.
     */
    private int progress = -1;

    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key and outside taps cannot dismiss it; only code can.
        setCancelable(false);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xCC000000);
        root.addView(new ProgressBar(getContext()));
        messageView = new TextView(getContext());
        messageView.setTextColor(Color.WHITE);
        progressView = new TextView(getContext());
        progressView.setTextColor(Color.WHITE);
        root.addView(messageView);
        root.addView(progressView);
        setContentView(root);
        // Pushes values set before creation into the new views.
        apply();
    }

    private void apply() {
        // The views are null until onCreate, so earlier calls only store the values.
        if (messageView != null) {
            messageView.setText(message);
            // E.g. 45 shows as "45%".
            progressView.setText(progress >= 0 ? progress + "%" : "");
        }
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        apply();
    }

    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }

    /**
     * Percent done, 0..100.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        apply();
    }
}
