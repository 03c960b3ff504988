/*
 * Maps an integer style to a renderer: 1 gives CircleLoadingRenderer, 2 gives its variant, and 0
 * or any other value gives TvLoadingRenderer.
 */
package com.uc.vadda.widgets.loadingdrawable;

import android.content.Context;

public class LoadingRendererFactory {

	public static LoadingRenderer create(Context context, int renderer) {
		LoadingRenderer loadingRenderer;
		switch (renderer) {
			default:
			case 0:
				loadingRenderer = new TvLoadingRenderer(context);
				break;
			case 1:
				loadingRenderer = new CircleLoadingRenderer(context);
				break;
			case 2:
				loadingRenderer = new CircleLoadingRendererVariant(context);
				break;
		}
		return loadingRenderer;
	}
}
