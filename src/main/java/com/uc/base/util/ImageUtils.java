/*
 * Bitmap helpers. loadBitmap fetches an image through ImageLoaderManager and reports it through a
 * callback. makeRoundedBitmap center-crops a bitmap to a target aspect ratio, shrinks it if it is
 * larger than the target, and draws it with rounded corners into a new bitmap. A loaded bitmap can
 * be passed straight to makeRoundedBitmap.
 */
package com.uc.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.util.BitmapUtils;
import com.uc.vadda.util.ImageLoaderManager;

public class ImageUtils {
    public interface BitmapCallback<T> {
        void onResult(T t);
    }

    /**
     * 抓住一张bitmap
     */
    public static void loadBitmap(String url, final BitmapCallback<Bitmap> callback) {
        // A failed load gives the callback null, and a null callback is tolerated. Start and
        // cancel events are ignored, so a cancelled load never calls back.
        ImageLoaderManager.getInstance().loadImageDirect(url, ImageLoaderManager.buildArgbOptions(),
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (callback != null) {
                            callback.onResult(loadedImage);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
    }

    public static Bitmap makeRoundedBitmap(Bitmap bitmap, float outputWidth, float outputHeight, float radius,
                                           boolean recycle) {
        if (bitmap == null) {
            return null;
        }

        try {
            int intrinsicWidth = bitmap.getWidth();
            int intrinsicHeight = bitmap.getHeight();
            // Example: a 1000x500 source with a 200x200 output gives expectAspect 1 and
            // intrinsicAspect 2, so the else branch runs. fitWidth = 500 and clip = 250, keeping
            // the middle 500x500. Since height 500 > 200, it is scaled by 0.4 to 200x200.
            float expectAspect = outputWidth / outputHeight;
            float intrinsicAspect = intrinsicWidth / (float) intrinsicHeight;
            Bitmap targetBitmap;

            // The source is relatively taller than the target, so it keeps its full width and
            // loses equal strips from top and bottom.
            if (intrinsicAspect < expectAspect) {
                float fitHeight = intrinsicWidth / expectAspect;
                // clip is truncated to an int, so the crop can be up to a pixel taller than the
                // exact fit.
                int clip = (int) ((intrinsicHeight - fitHeight) / 2);
                targetBitmap = BitmapUtils.createBitmap(bitmap, 0, clip, intrinsicWidth, intrinsicHeight - 2 * clip);

                // Only shrinks; a source narrower than the output keeps its pixel size.
                if (intrinsicWidth > outputWidth) {
                    Matrix matrix = new Matrix();
                    float scale = outputWidth / intrinsicWidth;
                    matrix.postScale(scale, scale);
                    Bitmap scaledBitmap = BitmapUtils.createBitmap(targetBitmap, 0, 0, targetBitmap.getWidth(),
                            targetBitmap.getHeight(), matrix, true);
                    // The unscaled crop is no longer needed once the scaled copy exists.
                    targetBitmap.recycle();
                    targetBitmap = scaledBitmap;
                } else {
                    // With no upscaling, the radius shrinks by the factor the image will be
                    // stretched when shown. For example, a 100px-wide source for a 200px output
                    // turns radius 20 into 10.
                    radius = radius / (outputWidth / intrinsicWidth);
                }
            } else {
                // Equal or wider aspect: the full height is kept and equal strips are trimmed left
                // and right.
                float fitWidth = intrinsicHeight * expectAspect;
                int clip = (int) ((intrinsicWidth - fitWidth) / 2);
                Bitmap tempBitmap = BitmapUtils.createBitmap(bitmap, clip, 0, intrinsicWidth - 2 * clip, intrinsicHeight);
                if (intrinsicHeight > outputHeight) {
                    Matrix matrix = new Matrix();
                    float scale = outputHeight / intrinsicHeight;
                    matrix.postScale(scale, scale);
                    targetBitmap = BitmapUtils.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(),
                            tempBitmap.getHeight(), matrix, true);
                    tempBitmap.recycle();
                } else {
                    targetBitmap = tempBitmap;
                    radius = radius / (outputHeight / intrinsicHeight);
                }
            }

            // Same size and config as the cropped image; its pixels are drawn into this new
            // bitmap, so targetBitmap can be recycled afterward.
            Bitmap resultBitmap = Bitmap.createBitmap(targetBitmap.getWidth(),
                    targetBitmap.getHeight(),
                    targetBitmap.getConfig());

            if (radius > 0) {
                Canvas canvas = new Canvas(resultBitmap);
                Paint paint = new Paint();
                // The shader paints the cropped pixels through the rounded rectangle, cutting the
                // corners with antialiasing. CLAMP matters only outside the bitmap, which the rect
                // never reaches.
                BitmapShader shader = new BitmapShader(targetBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                paint.setAntiAlias(true);
                RectF rectF = new RectF(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());
                canvas.drawRoundRect(rectF, radius, radius, paint);
            } else {
                new Canvas(resultBitmap).drawBitmap(targetBitmap, 0, 0, null);
            }

            targetBitmap.recycle();

            // The input is recycled only on request, and only after all drawing from it is done.
            if (recycle) {
                bitmap.recycle();
            }

            return resultBitmap;
        } catch (Exception e) {
            return null;
        }
    }

}
