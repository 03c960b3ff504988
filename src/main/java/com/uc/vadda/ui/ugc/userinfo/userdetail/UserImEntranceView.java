/*
 * Chat entrance row that inflates its own layout and keeps its text label. collapse hides the
 * label and shrinks the row to a 32dp square, while expand shows the label and gives the row a
 * weighted share of the width. The profile screen expands this row while collapsing the follow
 * widget, and the reverse.
 */
package com.uc.vadda.ui.ugc.userinfo.userdetail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.util.DeviceUtils;

public class UserImEntranceView extends LinearLayout {

    private TextView label;

    public UserImEntranceView(Context context) {
        this(context, null);
    }

    public UserImEntranceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserImEntranceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflated with this view as root, so the layout's children become direct children of this
        // row.
        LayoutInflater.from(getContext()).inflate(R.layout.ugc_userinfo_im_entrance, this);
        label = (TextView) findViewById(R.id.tv_im_entrance_text);
    }

    public void collapse() {
        label.setVisibility(GONE);

        int height = DeviceUtils.dipToPx(32f, getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(height, height);
        // Unlike the follow widget's collapse, no left margin is set.
        setLayoutParams(lp);
    }

    public void expand() {
        label.setVisibility(VISIBLE);

        // Width 0 and weight 1 fill the leftover space in the parent row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1f;
        setLayoutParams(lp);
    }
}
