/*
 * A horizontal layout that inflates a radio group of five speed buttons and keeps a speed factor
 * in step with the checked button. Checking a button sets the factor and logs an analytics event
 * with the button's position. setSpeed goes the other way and checks the matching button. Touches
 * that reach the layout itself are consumed.
 */
package com.uc.vadda.ui.ugc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;

public class RecordSpeedView extends LinearLayout {

    private RadioGroup speedGroup;

    /**
     * Starts at 1 so the standard button is checked during construction. Selections through the
     * radio group only ever set 1/3, 1/2, 1, 2 or 3, but setSpeed accepts any value.
     */
    private float speed = 1;

    public RecordSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public RecordSpeedView(Context context) {
        this(context, null);
    }

    public RecordSpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.lf_ugc_publish_record_speed, this, true);
        speedGroup = (RadioGroup) findViewById(R.id.radioGroupSpeed);
        speedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Defaults to 2, the standard position. An unrecognised id is therefore logged as
                // standard while speed keeps its previous value.
                int modeItem = 2;
                if (checkedId == R.id.radioButtonVerySlow) {
                    speed = 1f / 3f;
                    modeItem = 0;
                } else if (checkedId == R.id.radioButtonSlow) {
                    speed = 1f / 2f;
                    modeItem = 1;
                } else if (checkedId == R.id.radioButtonStandard) {
                    speed = 1;
                    modeItem = 2;
                } else if (checkedId == R.id.radioButtonQuick) {
                    speed = 2;
                    modeItem = 3;
                } else if (checkedId == R.id.radioButtonVeryQuick) {
                    speed = 3;
                    modeItem = 4;
                }
                // One event per check change, carrying the current user id from the draft service
                // and the 0–4 position of the button, ordered from slowest to quickest.
                Analytics.getInstance().logEvent("ugc_video_generate",
                        "action", "speed_mode_click",
                        "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(),
                        "mode_item", modeItem);
            }
        });
        // Runs after the listener is attached, so the button for the initial speed of 1 is checked
        // through the same path as a user selection.
        checkSelectedSpeed();
        // Returning true consumes every touch that reaches this layout, so those events do not
        // fall through to views behind the speed panel.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * Exact float comparison matches because the listener and this method use the same constant
     * expressions, 1f / 3f and 1f / 2f. Any other value leaves the current check unchanged.
     */
    private void checkSelectedSpeed() {
        if (speedGroup != null) {
            if (speed == 3) {
                speedGroup.check(R.id.radioButtonVeryQuick);
            } else if (speed == 2) {
                speedGroup.check(R.id.radioButtonQuick);
            } else if (speed == 1) {
                speedGroup.check(R.id.radioButtonStandard);
            } else if (speed == 1f / 2f) {
                speedGroup.check(R.id.radioButtonSlow);
            } else if (speed == 1f / 3f) {
                speedGroup.check(R.id.radioButtonVerySlow);
            }
        }
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Checking a different button here also fires the change listener, which reassigns speed and
     * logs an event.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        checkSelectedSpeed();
    }

}
