/*
 * Keeps one current control overlay and swaps it by view type. switchView returns the cached view
 * when the type is unchanged. Otherwise it removes the old view from the container, builds the one
 * matching 0, 1 or 3, and adds it.
 */
package com.uc.vadda.mediaplayer.control;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.uc.vadda.util.log.Logger;

public class ControlViewFactory {
	private static final String tag = ControlViewFactory.class.getSimpleName();
	private Context context;
	private int viewType = -1;
	private ControlView currentView = null;

	public ControlViewFactory(Context context) {
		this.context = context;
	}

	public ControlView switchView(int viewType, ViewGroup container) {
		Logger.logObject(tag, "setView");
		// Both the same type and an existing view are required, so the first call always builds
		// one.
		if (this.viewType == viewType && currentView != null)
			return currentView;
		this.viewType = viewType;

		// 移出原view
		if (currentView != null && container != null) {
			View view = currentView.getView();
			if (view != null)
				container.removeView(view);
		}
		// Any other type, such as 2, builds nothing; currentView then keeps the old object, which
		// is added back to the container below, and the new type is still recorded.
		switch (viewType) {
		case 0:
			currentView = new DefaultControlView(context);
			break;
		case 1:
			currentView = new AlternateControlView(context);
			break;
		case 3:
			currentView = new FullScreenControlView(context);
			break;
		}

		// 添加新view
		if (currentView != null && container != null) {
			View view = currentView.getView();
			if (view != null)
				container.addView(view);
		}

		return currentView;
	}
}
