/*
 * ImageView that shows a LoadingDrawable whose renderer comes from the integer at index 0 of the
 * LoadingView styleable, defaulting to 0. The animation starts when the view is attached and
 * visible, and stops when it is detached or hidden.
 */
package com.uc.vadda.widgets.loadingdrawable;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.uc.vadda.R;

public class LoadingView extends ImageView {
	private LoadingDrawable loadingDrawable;

	/**
	 * There are no attributes here, so nothing is shown until setLoadingRenderer is called.
	 */
	public LoadingView(Context context) {
		super(context);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributes(context, attrs);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		parseAttributes(context, attrs);
	}

	private void parseAttributes(Context context, AttributeSet attrs) {
		try {
			TypedArray typedArray =
					context.obtainStyledAttributes(attrs, R.styleable.LoadingView);
			int renderer = typedArray.getInt(0, 0);
			LoadingRenderer loadingRenderer = LoadingRendererFactory.create(context, renderer);
			setLoadingRenderer(loadingRenderer);
			typedArray.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLoadingRenderer(LoadingRenderer renderer) {
		loadingDrawable = new LoadingDrawable(renderer);
		setImageDrawable(loadingDrawable);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stop();
	}

	@Override
	public void setVisibility(int visibility) {
		// super runs first so that start sees the new visibility.
		super.setVisibility(visibility);
		if (visibility == VISIBLE) {
			start();
		} else {
			stop();
		}
	}

	public void start() {
		// Checks only this view's own visibility, not its parents'.
		if (loadingDrawable != null && getVisibility() == VISIBLE) {
			loadingDrawable.start();
		}
	}

	public void stop() {
		if (loadingDrawable != null) {
			loadingDrawable.stop();
		}
	}
}
