/*
 * Builds a state-dependent rounded background for a view from RoundTextView styleable attributes.
 * init reads the gradient colours, stroke widths and colours, corner radius and circle flag into
 * fields, falling back to app colours and zero widths. attachTo turns these into five
 * left-to-right GradientDrawables, registers them in a StateListDrawable and sets that list as the
 * view's background. init must run before attachTo. setCornerRadius and setCircle with true need
 * attachTo to have run first, because they change the drawables that attachTo creates.
 */
package com.uc.vadda.widgets.round;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.uc.vadda.R;

public class RoundDrawableHelper implements RoundHelper {
    private float cornerRadius = 0;
    private int normalStartColor, normalEndColor;
    private int pressedStartColor, pressedEndColor;
    private int selectedStartColor, selectedEndColor;
    private int disabledStartColor, disabledEndColor;
    private int focusedStartColor, focusedEndColor;
    private int normalStrokeWidth, normalStrokeColor;
    private int pressedStrokeWidth, pressedStrokeColor;
    private int selectedStrokeWidth, selectedStrokeColor;
    private int disabledStrokeWidth, disabledStrokeColor;
    private int focusedStrokeWidth, focusedStrokeColor;
    private int[][] stateColors;
    private StateListDrawable stateDrawable;
    private GradientDrawable pressedDrawable, normalDrawable, selectedDrawable, disabledDrawable, focusedDrawable;
    /**
     * Flag for round ends, read from attributes and kept by setCircle. attachTo does not read it.
     */
    private boolean circle;

    @Override
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // State specs are matched in order, and the first match wins. Selected-and-pressed and
        // unselected-and-pressed both map to the pressed drawable, focused comes before selected,
        // plain enabled is normal, and not enabled is disabled. For example, an enabled, selected,
        // unfocused and unpressed view fails rows 0 and 1 and gets the selected drawable from row
        // 2.
        stateColors = new int[][] {
                new int[] { android.R.attr.state_enabled, android.R.attr.state_selected, android.R.attr.state_pressed },
                new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
                new int[] { android.R.attr.state_enabled, android.R.attr.state_selected },
                new int[] { android.R.attr.state_enabled, - android.R.attr.state_selected, android.R.attr.state_pressed },
                new int[] { android.R.attr.state_enabled },
                new int[] { - android.R.attr.state_enabled },
        };

        Resources res = context.getResources();
        try {
            // Attributes are read by raw index into the RoundTextView styleable, so each index
            // below must match that declared attribute order.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundTextView, defStyleAttr, 0);

            normalStartColor = a.getColor(10, res.getColor(R.color.app_red));
            normalEndColor=a.getColor(11, res.getColor(R.color.app_red));

            pressedStartColor = a.getColor(12, res.getColor(R.color.app_red_press));
            pressedEndColor = a.getColor(13, res.getColor(R.color.app_red_press));
            selectedStartColor = a.getColor(16, res.getColor(R.color.app_black_30_p));
            selectedEndColor = a.getColor(17, res.getColor(R.color.app_black_30_p));
            focusedStartColor = a.getColor(18, res.getColor(R.color.app_black_20_p));
            focusedEndColor = a.getColor(19, res.getColor(R.color.app_black_20_p));
            disabledStartColor = a.getColor(14, res.getColor(R.color.app_grey));
            disabledEndColor = a.getColor(15, res.getColor(R.color.app_grey));

            normalStrokeColor = a.getColor(5, res.getColor(R.color.transparent));
            // Stroke widths default to 0, which draws no border; getDimensionPixelOffset truncates
            // to whole pixels.
            normalStrokeWidth = a.getDimensionPixelOffset(0, 0);

            pressedStrokeColor = a.getColor(6, res.getColor(R.color.transparent));
            pressedStrokeWidth = a.getDimensionPixelOffset(1, 0);

            selectedStrokeColor = a.getColor(8, res.getColor(R.color.transparent));
            selectedStrokeWidth = a.getDimensionPixelOffset(3, 0);

            focusedStrokeColor = a.getColor(9, res.getColor(R.color.transparent));
            focusedStrokeWidth = a.getDimensionPixelOffset(4, 0);

            disabledStrokeColor = a.getColor(7, res.getColor(R.color.transparent));
            disabledStrokeWidth = a.getDimensionPixelOffset(2, 0);

            // getDimensionPixelSize rounds, and a nonzero dimension becomes at least 1 px.
            cornerRadius = a.getDimensionPixelSize(20, 0);
            circle = a.getBoolean(21, false);
            // If anything above throws, the empty catch leaves each field not yet read at 0, which
            // is a transparent colour and no radius, and the array is not recycled.
            a.recycle();
        } catch(Exception ex) {
        }
    }

    @Override
    public void attachTo(View view) {
        Drawable d = view.getBackground();
        // An existing StateListDrawable background is reused and these states are added after its
        // own, so its earlier states still match first. Any other background is replaced.
        if(d != null && d instanceof StateListDrawable) {
            stateDrawable = (StateListDrawable) d;
        } else {
            stateDrawable = new StateListDrawable();
        }

        // Each state gets a horizontal two-colour gradient; the equal default start and end
        // colours give a flat fill.
        normalDrawable = new GradientDrawable( GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{normalStartColor, normalEndColor });
        pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{pressedStartColor, pressedEndColor });
        selectedDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{ selectedStartColor, selectedEndColor });
        focusedDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ focusedStartColor, focusedEndColor });
        disabledDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{ disabledStartColor, disabledEndColor });

        normalDrawable.setCornerRadius(cornerRadius);
        pressedDrawable.setCornerRadius(cornerRadius);
        selectedDrawable.setCornerRadius(cornerRadius);
        focusedDrawable.setCornerRadius(cornerRadius);
        disabledDrawable.setCornerRadius(cornerRadius);

        // Strokes go on before the drawables are added to the state list.
        applyStrokes();

        // add states to stateListDrawabe
        stateDrawable.addState(stateColors[0], pressedDrawable);
        stateDrawable.addState(stateColors[1], focusedDrawable);
        stateDrawable.addState(stateColors[2], selectedDrawable);
        stateDrawable.addState(stateColors[3], pressedDrawable);
        stateDrawable.addState(stateColors[4], normalDrawable);
        stateDrawable.addState(stateColors[5], disabledDrawable);
        view.setBackgroundDrawable(stateDrawable);
    }

    private void applyStrokes() {
        applyStroke(normalDrawable, normalStrokeColor, normalStrokeWidth);
        applyStroke(pressedDrawable, pressedStrokeColor, pressedStrokeWidth);
        applyStroke(selectedDrawable, selectedStrokeColor, selectedStrokeWidth);
        applyStroke(focusedDrawable, focusedStrokeColor, focusedStrokeWidth);
        applyStroke(disabledDrawable, disabledStrokeColor, disabledStrokeWidth);

    }

    private void applyStroke(GradientDrawable gd, int color, int width) {
        // A dash width and gap of 0 give a solid line, and a width of 0 draws no stroke.
        gd.setStroke(width, color, 0f, 0f);
    }


    /**
     * Updates the stored radius and all five drawables in place; it requires the drawables created
     * by attachTo.
     */
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        normalDrawable.setCornerRadius(cornerRadius);
        pressedDrawable.setCornerRadius(cornerRadius);
        selectedDrawable.setCornerRadius(cornerRadius);
        focusedDrawable.setCornerRadius(cornerRadius);
        disabledDrawable.setCornerRadius(cornerRadius);
    }

    @Override
    public void setCircle(boolean circle, int height) {
        this.circle = circle;
        if(circle) {
            // Half the height turns the short sides into semicircles, for example a height of 48
            // px gives a radius of 24 px. Passing false keeps the current radius rather than going
            // back to the attribute value.
            setCornerRadius(height/2f);
        }
    }

    @Override
    public boolean isCircle() {
        return circle;
    }
}
