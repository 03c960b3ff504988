/*
 * On-screen wrapper for one sticker. It creates the delegate's ImageView and adds it to the
 * container. It applies move, scale and rotation to the view and keeps those values, so hit tests
 * and center reports match what is drawn. A shown flag gates the delegate's onShown and onHidden
 * calls, and isActiveAt checks the delegate's time window. getCenter and centerInParent use the
 * same container-center frame, so a stored center comes back unchanged.
 */
package com.uc.vadda.ui.ugc.paster;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.uc.vadda.util.log.Logger;

public class StickerItem {
      private final String tag = "sticker";
      private ImageView view;

      private Context context;
      private StickerContainer container;
      private StickerDelegate delegate;
      private StickerItem.OnRemoveListener removeListener;

      public StickerItem(Context context, StickerContainer container, StickerDelegate delegate, StickerItem.OnRemoveListener removeListener) {
          this.context = context;
          this.container = container;
          this.delegate = delegate;
          this.removeListener = removeListener;
    }

      public ImageView getView() {
          return this.view;
    }

      public void attach() {
        // The view must exist before the setters run, since they write to it. The view is tagged
        // with this item so code holding only the view can find it. show is posted so it runs
        // after addView, and bindSticker runs before the saved rotation is applied.
        view = this.delegate.createView(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(this.delegate.getWidth(), this.delegate.getHeight());
        this.view.setLayoutParams(lp);
        this.view.setTag(this);

        this.container.addView(view);
        view.post(new Runnable() {
            public void run() {
                show();
            }
        });

        this.delegate.bindSticker(this);
          setRotation(delegate.getRotation());
    }

      public void show() {
        // Repeated calls do nothing until hide clears the flag. Bringing the view to the front
        // puts it above the container's other children.
        if (!shown) {
            shown = true;
            view.bringToFront();
            delegate.onShown();
        }
    }
      private boolean shown;


      public void hide() {
        // Hiding applies only to a shown sticker whose file is downloaded. Otherwise the flag
        // stays set and onHidden, which lets the model save its layout, is not called.
        if (shown && isReady()) {
            shown = false;
              if (this.delegate != null) this.delegate.onHidden();
        }


    }

      public void destroy() {
        // Marks the item destroyed and removes its view. Unlike remove, it does not notify the
        // remove listener.
        destroyed = true;
        delegate.getIndex();
        if (this.container != null && this.view != null) this.container.removeView(this.view);
    }

      public boolean isReady() {
          return (this.delegate != null) && this.delegate.isDownloaded();
    }

      public boolean isDestroyed() {
          return destroyed;
    }

      private boolean destroyed;

      public boolean isActiveAt(long time) {
          long start = this.delegate.getStartTime();
          long duration = this.delegate.getDuration();
        // Both ends are inclusive: start 1000 and duration 2000 make the sticker active from 1000
        // through 3000.
        return ((time >= start) && (time <= (start + duration)));
    }

      public boolean isHidden() {
        return (!this.shown);
    }

      public boolean hitTest(float x, float y) {

          // Scaling is about the view's center, so each side grows by half the extra size; width
          // 100 at scale 1.5 gives 25. getLeft excludes translation, so it is added: left 200 with
          // translateX 10 gives l = 185.
          float factX = (this.getWidth() * this.scale - this.getWidth()) / 2.0f;
          float factY = (this.getHeight() * this.scale - this.getHeight()) / 2.0f;

          float l = this.view.getLeft() - factX + this.translateX;
          float t = this.view.getTop() - factY + this.translateY;
          float r = this.view.getRight() + factX + this.translateX;
          float b = this.view.getBottom() + factY + this.translateY;
        Logger.logObject("sticker", "shouldCapture x=" + x + " y=" + y + " left=" + l + " top=" + t + " right=" + r + " bottom=" + b);

        return x >= l && x <= r && y >= t && y <= b;
    }

      public float translateX = 0;
      public float translateY = 0;
      public float scale = 1F;
      public float rotation = 0;

      public void setOffset(float offsetX, float offsetY) {
          Logger.logObject("sticker", "moveSticker offsetScollX="+offsetX+" offsetScollY="+offsetY);
          // Kept in fields because hitTest and getCenter read these values rather than the view.
          this.translateX = offsetX;
          this.translateY = offsetY;
          this.view.setTranslationX(this.translateX);
          this.view.setTranslationY(this.translateY);
    }

      public void setScale(float scaleFactor) {
        Logger.logObject("sticker", "scaleSticker scaleFactor="+scaleFactor);
        this.scale = scaleFactor;

        this.view.setScaleX(this.scale);
        this.view.setScaleY(this.scale);
    }

      public void setRotation(float rotation) {
        Logger.logObject("sticker", "rotateSticker rotation="+rotation);
        this.rotation = rotation;
        this.view.setRotation(this.rotation);
    }

      public void centerInParent() {
        // Posted to the view's queue. The offset is the target center minus the parent's center;
        // target x 700 in a 1080-wide parent gives 160.
        this.view.post(new Runnable() {
            public void run() {
                int targetCenterX = delegate.getCenterX();
                int targetCenterY = delegate.getCenterY();

                int parentWidth = ((ViewGroup) view.getParent()).getWidth();
                int parentHeight = ((ViewGroup) view.getParent()).getHeight();



                setOffset(targetCenterX - (parentWidth / 2), targetCenterY - (parentHeight / 2));
            }
        });
    }

      public float getRotation() {
        return rotation;
    }

      public int getWidth() {
        return this.view.getWidth();
    }

      public int getHeight() {
        return this.view.getHeight();
    }

      public int getScaledWidth() {
        // The result is truncated: a 101-pixel view at scale 1.5 reports 151.
        return (int)(this.getWidth() * this.scale);
    }

      public int getScaledHeight() {
        return (int)(this.getHeight() * this.scale);
    }

      public float[] getCenter() {
          // Returns the container center shifted by the translation, the inverse of
          // centerInParent. An offset of 160 in a 1080-wide container gives 700. The result is
          // null while the container has no size.
          float width = this.container.getWidth();
          float height = this.container.getHeight();

          if (width == 0 || height == 0) {
            return null;
        } else {
              float[] center = new float[2];
              center[0] = width / 2 + this.translateX;
              center[1] = height / 2 + this.translateY;
            return center;
        }
    }

      public int getCenterY() {
          // Gives 0 when there is no view or the container has no size, which
          // ImagePasterModel.saveLayout treats as keeping the old value. Fractions are truncated.
          float[] center = getCenter();
        if (this.view == null || center == null) {
            return 0;
        } else {
              return (int)center[1];
        }
    }

      public int getCenterX() {
          float[] center = getCenter();
        if (this.view == null || center == null) {
            return 0;
        } else {
              return (int)center[0];
        }
    }


      public float getTranslateX() {
        return this.translateX;
    }

      public float getTranslateY() {
        return this.translateY;
    }

      public void remove() {
        // Destroys first, then tells the listener which delegate was removed.
        destroy();

        if (removeListener != null) removeListener.onRemoved(delegate);
    }

      public interface OnRemoveListener {
          void onRemoved(StickerDelegate delegate);
    }

      public interface StickerListener {
          void onSelected(StickerItem item);

          void onFinish();

          void onChange();

          void onCancel();

          void onRelease();

          boolean canHandle();

          /**
           * A sticker drag has begun and the delete region has just been shown.
           */
          void onDragStart();
    }
      public interface TouchFilter {
        boolean canTouch();
    }
}
