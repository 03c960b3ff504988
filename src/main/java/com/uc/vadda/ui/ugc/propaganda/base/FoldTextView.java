/*
 * Shows rules text that folds to two lines when it runs longer, with an icon that toggles between
 * the folded and full views. The constructor records a height threshold, and setText clears the
 * measured flag. The next onLayout then compares the laid-out text height with that threshold and
 * either folds the text or hides the icon. Each fold or unfold is reported to the PropagandaView
 * callback, if one is set.
 */
package com.uc.vadda.ui.ugc.propaganda.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.propaganda.entrance.PropagandaView;

public class FoldTextView extends LinearLayout {
    private TextView rulesText;
    private ImageView expandIcon;
    private int collapsedHeight = 0;
    private int overflowHeight = 0;
    private boolean measured = false;
    private boolean collapsed = false;
    private PropagandaView callback;

    public FoldTextView(Context context) {
        this(context, null);
    }

    public FoldTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutInflater.from(context).inflate(R.layout.propaganda_fold_text, this);
        rulesText = (TextView) findViewById(R.id.tv_propaganda_rules);
        expandIcon = (ImageView) findViewById(R.id.iv_propaganda_rules_expand);

        // Measures the text as inflated with an unbounded height; collapsedHeight doubles that
        // height to get the threshold that onLayout folds at.
        rulesText.measure(0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        collapsedHeight = 2 * rulesText.getMeasuredHeight();

        rulesText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);

        expandIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The collapsed flag decides the next click. collapse() sets it and expand() clears
                // it.
                if (collapsed) {
                    expand();
                } else {
                    collapse();
                }
            }
        });
    }

    public void setViewCallback(PropagandaView viewCallback) {
        this.callback = viewCallback;
    }

    public void setText(String text) {
        // Lifts the line limit before setting new text, so the next layout sees the full height
        // rather than a two-line height left by an earlier fold; clearing measured then makes
        // onLayout re-run the fold check.
        rulesText.setMaxLines(100);
        rulesText.setText(text);

        measured = false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!measured) {
            // The icon is made visible before the check, and its height is subtracted so
            // overflowHeight approximates the text's own height; for example, a 130 px layout with
            // a 30 px icon gives 100, which folds when collapsedHeight is 80.
            showExpandIcon();
            overflowHeight = (b - t) - expandIcon.getHeight();
            // Setting measured before collapse() matters: collapse changes maxLines, which lays
            // the view out again, and the check must not run a second time on the folded height.
            measured = true;

            if (overflowHeight > collapsedHeight) {
                collapse();
            } else {
                hideExpandIcon();
            }
        }
    }

    /**
     * Two-line state. The callback, if set, gets onRulesCollapsed(true).
     */
    private void collapse() {
        collapsed = true;
        rulesText.setMaxLines(2);
        expandIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.propaganda_rules_expand));

        if (callback != null) {
            callback.onRulesCollapsed(true);
        }
    }

    /**
     * 100-line state. The callback, if set, gets onRulesCollapsed(false).
     */
    private void expand() {
        collapsed = false;
        rulesText.setMaxLines(100);
        expandIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.propaganda_rules_close));

        if (callback != null) {
            callback.onRulesCollapsed(false);
        }
    }

    private void hideExpandIcon() {
        expandIcon.setVisibility(GONE);
    }

    private void showExpandIcon() {
        expandIcon.setVisibility(VISIBLE);
    }
}
