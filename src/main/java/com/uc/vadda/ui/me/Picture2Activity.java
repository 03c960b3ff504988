/*
 * Shows a tapped image full screen with a zoom-out transition. The caller passes the image URL,
 * the on-screen Rect the image came from and its ScaleType. After layout, the PinchImageView
 * animates from that rectangle and a matching matrix until it fills itself, while a background
 * view fades in. The rectangle and matrix computed then are kept in fields, so finish() can play
 * the same animation in reverse and close the activity only when the fade-out ends.
 */
package com.uc.vadda.ui.me;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;

import com.uc.vadda.R;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.PinchImageView;

public class Picture2Activity extends Activity {
    private ObjectAnimator alphaAnimator;
    private PinchImageView pinchImage;
    private View           backgroundView;
    private Matrix         imageMatrix;
    /**
     * Thumbnail rectangle in the image view's coordinates. It is set in the posted runnable and
     * reused by finish().
     */
    private RectF          startRect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_picture2);

        Intent intent = getIntent();
        String imageUrl = intent.getStringExtra("image_url");
        final Rect imageRect = intent.getParcelableExtra("image_rect");
        final ImageView.ScaleType imageScale = (ImageView.ScaleType) intent
                .getSerializableExtra("image_scale");
        // The image is treated as a 60 dp square when computing rectangles; width and height come
        // from the same value.
        int headerSize = 60;
        final int destWidth = DeviceUtils.dipToPx(headerSize, this);
        final int destHeight = DeviceUtils.dipToPx(headerSize, this);

        pinchImage = (PinchImageView) findViewById(R.id.pic);
        backgroundView = findViewById(R.id.background);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A cached large copy is shown at once. Otherwise the default header drawable fills in
        // until the sized load below completes.
        if (ImageLoaderManager.getInstance().isLargeImageCached(imageUrl)) {
            ImageLoaderManager.getInstance().displayLargeImageNoListener(imageUrl, pinchImage, ImageLoaderManager.buildOptions());
        } else {
            pinchImage.setImageResource(R.drawable.image_default_header);
        }
        // Always requests the image at a square the size of the screen width in pixels.
        ImageLoaderManager.getInstance().displayImageSized(imageUrl, pinchImage, metrics.widthPixels, metrics.widthPixels, ImageLoaderManager.buildOptions());

        // Posted so it runs after layout, when getWidth, getHeight and getGlobalVisibleRect return
        // real values.
        pinchImage.post(new Runnable() {
            @Override
            public void run() {
                try {
                    pinchImage.setAlpha(1.0f);

                    alphaAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha", 0f, 1f);
                    alphaAnimator.setDuration(200);
                    alphaAnimator.start();

                    Rect rect = new Rect();
                    pinchImage.getGlobalVisibleRect(rect);
                    // Shifts the caller's rect into the view's space vertically only; for example,
                    // a thumbnail top of 300 with the view starting at 75 becomes 225.
                    imageRect.top -= rect.top;
                    imageRect.bottom -= rect.top;
                    startRect = new RectF(imageRect);
                    RectF endRect = new RectF(0, 0, pinchImage.getWidth(), pinchImage.getHeight());
                    // Snaps to the thumbnail rectangle with a 0 ms animation, then expands to the
                    // whole view over 200 ms.
                    pinchImage.animateToRect(startRect, 0);
                    pinchImage.animateToRect(endRect, 200);

                    RectF displayRect = new RectF();
                    // displayRect is where a destWidth by destHeight image sits inside the
                    // thumbnail under its scale type. contentRect is where it sits inside the full
                    // view under FIT_CENTER. computeMatrix fills imageMatrix from the pair.
                    PinchImageView.ImageTransformUtil.computeRect(new RectF(imageRect), destWidth, destHeight, imageScale, displayRect);
                    RectF contentRect = new RectF();
                    PinchImageView.ImageTransformUtil.computeRect(new RectF(0, 0, pinchImage.getWidth(), pinchImage.getHeight()), destWidth, destHeight, ImageView.ScaleType.FIT_CENTER, contentRect);

                    imageMatrix = new Matrix();
                    PinchImageView.ImageTransformUtil.computeMatrix(contentRect, displayRect, imageMatrix);
                    // Applied instantly, then animated to an identity Matrix over the same 200 ms
                    // as the rect animation.
                    pinchImage.animateToMatrix(imageMatrix, 0);
                    pinchImage.animateToMatrix(new Matrix(), 200);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        pinchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the click sound explicitly before the animated finish.
                pinchImage.playSoundEffect(SoundEffectConstants.CLICK);

                finish();
            }
        });
    }

    @Override
    public void finish() {
        try {
            // While the fade is running, the call is ignored and the activity stays open; a tap
            // during the opening 200 ms is one example.
            if (null == alphaAnimator || !alphaAnimator.isRunning()) {
                // Fades from the background's current alpha, so a partly faded background
                // continues smoothly down to 0.
                alphaAnimator = ObjectAnimator.ofFloat(backgroundView, "alpha", backgroundView.getAlpha(), 0f);
                alphaAnimator.setDuration(200);
                alphaAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The real finish happens only here. overridePendingTransition(0, 0) drops
                        // the system exit animation because the custom one has already played.
                        Picture2Activity.super.finish();
                        overridePendingTransition(0, 0);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                alphaAnimator.start();

                // Plays the opening in reverse: back to the thumbnail rectangle and the starting
                // matrix over the same 200 ms as the fade.
                pinchImage.animateToRect(startRect, 200);
                pinchImage.animateToMatrix(imageMatrix, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
