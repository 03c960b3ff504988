/*
 * Draws a mask over a host view, either a filled rounded rectangle in one color or a bitmap
 * resource scaled to the view's size. init reads styled attributes into the corner radii, the mask
 * type, a color or a resource id, and an alpha. onSizeChanged builds the scaled bitmap for the
 * bitmap type, and draw paints whichever mask the type selects. Decoded resource bitmaps are
 * shared by every instance through a static map of weak references keyed by resource id.
 */
package com.uc.vadda.widgets.maskview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.uc.vadda.R;
import com.uc.vadda.util.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MaskDelegateImpl implements MaskDelegate {

	/**
	 * Corner radii in pixels; if the single corner radius attribute is present, it overrides all
	 * four.
	 */
	private float radiusTopLeft;
	private float radiusBottomLeft;
	private float radiusTopRight;
	private float radiusBottomRight;

	private int maskType;
	/**
	 * MIN_VALUE is the fallback when no color attribute is set, so draw still fills with it; only
	 * an explicit 0 skips the fill.
	 */
	private int color = Integer.MIN_VALUE;
	private int resId;
	private Bitmap maskBitmap;

	private RectF dstRect;
	private Rect srcRect;

	private Paint paint;
	private Path path;

	private int viewWidth;
	private int viewHeight;
	private Bitmap sourceBitmap;
	/**
	 * Opacity as a percent; only values in [0, 100) change the paint, so the default of 100 leaves
	 * the paint opaque.
	 */
	private float alpha = 100;
	private float cornerRadius;
	/**
	 * Keyed by the resource id as a string; entries are never removed here, only replaced when the
	 * referent was cleared or recycled.
	 */
	private static Map<String, WeakReference<Bitmap>> sBitmapCache = new HashMap<String, WeakReference<Bitmap>>();

	@Override
	public void init(final Context context, final AttributeSet attrs, final int defStyle) {
		// Any exception while reading attributes is swallowed and the defaults stay, but the paint
		// and geometry objects below are still created.
		try {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskView);
			if (a != null) {
				// Attributes are read by index within the MaskView styleable; a corner that is not
				// set defaults to 0.
				radiusTopLeft = a.getDimensionPixelSize(0, 0);
				radiusBottomLeft = a.getDimensionPixelSize(1, 0);
				radiusTopRight = a.getDimensionPixelSize(2, 0);
				radiusBottomRight = a.getDimensionPixelSize(3, 0);
				if (a.hasValue(4)) {
					cornerRadius = a.getDimensionPixelSize(4, 0);
					radiusTopLeft = cornerRadius;
					radiusBottomLeft = cornerRadius;
					radiusTopRight = cornerRadius;
					radiusBottomRight = cornerRadius;
				}

				// Type 0 reads a color and any other value reads a resource id; draw treats only
				// type 1 as the bitmap mask.
				maskType = a.getInt(8, 0);
				if (maskType == 0) {
					color = a.getColor(5, color);
				} else {
					resId = a.getResourceId(6, 0);
				}
				alpha = a.getFloat(7, alpha);

				// The TypedArray must not be used after this, so every attribute is read first.
				a.recycle();
			}
		} catch (Exception e) {}

		paint = new Paint();
		paint.setAntiAlias(true);
		// Example: alpha 50 gives a paint alpha of 255 * 50 / 100 = 127.5, which truncates to 127.
		if (alpha < 100 && alpha >= 0) {
			paint.setAlpha((int)(255 * alpha / 100));
		}

		// Created once here and reused on every frame; onSizeChanged and draw rely on init having
		// run first.
		srcRect = new Rect();
		dstRect = new RectF();
		path = new Path();
	}

	@Override
	public void onSizeChanged(Resources res, int w, int h, int oldw, int oldh) {
		// An unchanged size returns early, so the mask bitmap is rebuilt only on a real resize.
		if (viewWidth == w && viewHeight == h) {
			return;
		}

		viewWidth = w;
		viewHeight = h;

		if (maskType == 1) {
			int maskResId = resId;
			try {
				if (maskResId != 0) {
					// the decoded source is shared between views through a weak cache
					if (sourceBitmap == null) {
						// Once this instance holds a source bitmap, it keeps it across resizes; a
						// lookup or decode happens again only if the earlier decode left it null.
						String bitmapKey = String.valueOf(resId);
						WeakReference<Bitmap> reference = sBitmapCache.get(bitmapKey);
						if (reference != null) {
							sourceBitmap = reference.get();
						}
						// A cleared weak reference or a recycled bitmap falls through to a fresh
						// decode, and the fresh bitmap replaces the cache entry.
						if (sourceBitmap == null || sourceBitmap.isRecycled()) {
							try {
								sourceBitmap = BitmapFactory.decodeResource(res, resId);
								sBitmapCache.put(bitmapKey, new WeakReference<Bitmap>(sourceBitmap));
							} catch (OutOfMemoryError e) {}
						}
					}

					if (sourceBitmap == null) {
						maskBitmap = null;
					} else {
						// Builds a rounded copy for the new size; cornerRadius is set only by the
						// single corner attribute, so per-corner radii do not shape bitmap masks.
						Bitmap maskTemp = BitmapUtils.createRoundedBitmap(sourceBitmap, w, h, (int) cornerRadius, 15);
						// The source rect spans the whole copy and the destination spans the whole
						// view, so draw stretches the copy to w by h.
						srcRect.set(0, 0, maskTemp.getWidth(), maskTemp.getHeight());
						dstRect.set(0, 0, w, h);
						try {
							// The mask for the previous size is recycled before the new one takes
							// its place, which frees its pixels.
							if (maskBitmap != null && !maskBitmap.isRecycled()) {
								maskBitmap.recycle();
								maskBitmap = null;
							}
						} catch (Exception e) {}
						maskBitmap = maskTemp;
					}
				}
			} catch (Exception e) {}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Bitmap type draws the prepared mask; until onSizeChanged has produced one, nothing is
		// drawn.
		if (maskType == 1) {	
			if (maskBitmap != null && !maskBitmap.isRecycled()) {
				canvas.drawBitmap(maskBitmap, srcRect, dstRect, paint);
			}
		} else {
			// Color 0 means no fill; otherwise the path is rebuilt from the current size and radii
			// on every frame.
			if (color != 0)  {
				paint.setColor(color);
				// rounded rectangle, clockwise from the top center
				path.reset();
				path.moveTo(viewWidth / 2, 0);
				// A positive radius turns its corner into a quarter arc inside a square twice the
				// radius wide, and a zero radius leaves a sharp corner. Example: width 100 with a
				// top-right radius of 10 draws a line to x 90, then an arc in the box 80..100 by
				// 0..20 from -90 to 0 degrees.
				if (radiusTopRight > 0) {
					path.lineTo(viewWidth - radiusTopRight, 0);
					path.arcTo(new RectF(viewWidth - 2 * radiusTopRight, 0, viewWidth, 2 * radiusTopRight), -90, 90);
				} else {
					path.lineTo(viewWidth, 0);
				}
				if (radiusBottomRight > 0) {
					path.lineTo(viewWidth, viewHeight - radiusBottomRight);
					path.arcTo(new RectF(viewWidth - 2 * radiusBottomRight, viewHeight - 2 * radiusBottomRight, viewWidth, viewHeight),
							0, 90);
				} else {
					path.lineTo(viewWidth, viewHeight);
				}
				if (radiusBottomLeft > 0) {
					path.lineTo(radiusBottomLeft, viewHeight);
					path.arcTo(new RectF(0, viewHeight - 2 * radiusBottomLeft, 2 * radiusBottomLeft, viewHeight), 90, 90);
				} else {
					path.lineTo(0, viewHeight);
				}
				if (radiusTopLeft > 0) {
					path.lineTo(0, 2 * radiusTopLeft);
					path.arcTo(new RectF(0, 0, 2 * radiusTopLeft, 2 * radiusTopLeft), 180, 90);
				} else {
					path.lineTo(0, 0);
				}
				path.close();	
				canvas.drawPath(path, paint);
			}
		}
	}
}
