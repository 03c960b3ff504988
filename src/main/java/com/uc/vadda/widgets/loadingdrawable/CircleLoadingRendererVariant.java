/*
 * Renders exactly as CircleLoadingRenderer does and only passes the context through.
 */
package com.uc.vadda.widgets.loadingdrawable;

import android.content.Context;

public class CircleLoadingRendererVariant extends CircleLoadingRenderer {

	public CircleLoadingRendererVariant(Context context) {
		super(context);
	}
}
