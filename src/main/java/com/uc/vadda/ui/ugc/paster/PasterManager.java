/*
 * Keeps the stickers placed on a preview and converts their geometry between view pixels and a
 * 640-unit reference square. addPaster, addPasterWithTiming and addPasterFromDescriptor build a
 * PasterData from a descriptor and wrap it in an ImagePasterModel kept in pasterList.
 * getDescriptors converts back only the PasterData objects given to addPasterData. setViewSize
 * must be called with non-zero sizes before any conversion, since both directions scale by or
 * divide by the view size.
 */
package com.uc.vadda.ui.ugc.paster;

import java.util.ArrayList;
import java.util.List;

public class PasterManager {

  private PasterDataSource source;

  /**
   * Side of the reference square, in the units used for descriptor sizes and centers.
   */
  private static int defaultSize = 640;

  private List<StickerDelegate> pasterList = new ArrayList<>();

  /**
   * The add methods do not put data here; a sticker is exported by getDescriptors only after its
   * data is passed to addPasterData, and removePaster drops it from both lists.
   */
  private List<PasterData> pasterDataList = new ArrayList<>();

  private int viewWidth;//预览视图尺寸

  private int viewHeight;

  private int minViewSide;

  public PasterManager(PasterDataSource source) {
    this.source = source;
  }

  public List<StickerDelegate> getPasterList() {
    return pasterList;
  }

  public void addPasterData(PasterData data) {
    pasterDataList.add(data);
  }

  public void removePaster(StickerDelegate sticker) {
    pasterList.remove(sticker);
    pasterDataList.remove(sticker.getData());
  }

  public StickerDelegate addPaster(String sid) {
    return addPasterWithTiming(sid, 0, 0);
  }

  public StickerDelegate addPasterWithTiming(String sid, long placeStart, long duration) {
    StickerDelegate model = null;
    DynamicImage dynamic = source.getItem(sid, DynamicImage.class);
    // An unknown sid returns null and adds nothing.
    if (dynamic != null) {
      PasterDescriptor descriptor = new PasterDescriptor();
      dynamic.fillPasterDescriptor(descriptor);
      // Zero keeps the source timing. Example: placeStart 2000 with duration 3000 gives start 2000
      // and end 5000, while duration 0 keeps the source end even when the start has moved.
      if (placeStart != 0) {
        descriptor.startTime = placeStart;
      }

      if (duration != 0) {
        descriptor.endTime = descriptor.startTime + duration;
      }

      PasterData data = new PasterData(sid);
      fromDescriptor(data, descriptor);
      model = new ImagePasterModel(data);
      pasterList.add(model);
    }
    return model;
  }

  public StickerDelegate addPasterFromDescriptor(PasterDescriptor descriptor) {
    PasterData data = new PasterData(descriptor.sid);
    // true skips the aspect correction, so centers are only scaled per axis.
    applyDescriptor(data, descriptor, true);
    StickerDelegate model = new ImagePasterModel(data);
    pasterList.add(model);
    return model;
  }

  public void toDescriptor(PasterData data, PasterDescriptor descriptor) {
    // Example for a 720x1280 view: minViewSide is 720 and the factor is 640/720 ≈ 0.889, so a width of
    // 360 becomes 320. Centers are mapped per axis, so centerX 360 becomes 360/720*640 = 320.
    int screen_w = minViewSide;
    float scale = (float) defaultSize / (float) screen_w;
    descriptor.width = data.width * scale;
    descriptor.height = data.height * scale;
    descriptor.centerX = (float) data.centerX / (float) viewWidth * 640;
    descriptor.centerY = (float) data.centerY / (float) viewHeight * 640;
    descriptor.startTime = data.startTime;
    descriptor.endTime = data.endTime;
    descriptor.timestamp = data.timestamp;
    descriptor.rotation = data.rotation;
    descriptor.index = data.index;
    descriptor.keyFrames = data.keyFrames;
    descriptor.keyAngles = data.keyAngles;
    descriptor.fileBaseName = data.fileBaseName;
    descriptor.sid = data.getSid();
  }

  private void fromDescriptor(PasterData data, PasterDescriptor descriptor) {
    applyDescriptor(data, descriptor, false);
  }

  private void applyDescriptor(final PasterData data, final PasterDescriptor descriptor, boolean frommaker) {
    float offsetX = 0;
    float offsetY = 0;
    float x = descriptor.width;
    float y = descriptor.height;

    // Example: a 720x1280 view gives n = 720/640 = 1.125, so a 320-unit sticker becomes 360 pixels
    // wide and high.
    float n = (float) minViewSide / (float) defaultSize;

    data.width = (int) (x * n);
    data.height = (int) (y * n);
    if (!frommaker) {
      float px = descriptor.centerX;
      float py = descriptor.centerY;

      px *= n;
      py *= n;

      // On a non-square view, the center is shifted along the long axis in proportion to how far
      // it sits from the reference middle, relative to the most it can move, (640 - size)/2. A
      // sticker as long as the reference side skips this and so avoids a zero divisor. The ratio
      // term uses integer division before the division by 2.0f.
      if (viewWidth > viewHeight) {
        if (defaultSize - x != 0) {
          float xoffset = (data.width * viewWidth / viewHeight - data.width) / 2.0f;
          xoffset *= (descriptor.centerX - defaultSize / 2) / ((defaultSize - x) / 2.0f);

          px += xoffset;
        }
      } else if (viewHeight > viewWidth) {
        if (defaultSize - y != 0) {
          float yoffset = (data.height * viewHeight / viewWidth - data.height) / 2.0f;
          yoffset *= (descriptor.centerY - defaultSize / 2) / ((defaultSize - y) / 2.0f);

          py += yoffset;
        }
      }

      // Example for a 720x1280 view with a 320-unit sticker centered at (320, 320): px and py are
      // 360 and the vertical shift is 0. The offsets become 0 and 280, so the final center is
      // (360, 640 - 280) = (360, 360).
      float deletedCenterX = viewWidth / 2 - px;
      float deletedCenterY = viewHeight / 2 - py;

      offsetX = deletedCenterX;
      offsetY = deletedCenterY;
    }

    // Without the correction both offsets stay 0, and the center is the reference center scaled to
    // each view axis.
    data.centerX = (int) (descriptor.centerX / defaultSize * viewWidth - offsetX);
    data.centerY = (int) (descriptor.centerY / defaultSize * viewHeight - offsetY);

    data.startTime = descriptor.startTime;
    data.endTime = descriptor.endTime;
    data.timestamp = descriptor.timestamp;
    data.fileBaseName = descriptor.fileBaseName;
    data.rotation = descriptor.rotation;
    data.index = descriptor.index;
    data.keyFrames = descriptor.keyFrames;
    data.keyAngles = descriptor.keyAngles;
  }

  public void setViewSize(int width, int height) {
    this.viewWidth = width;
    this.viewHeight = height;
    // The shorter side sets the size scale, so stickers keep their proportions whichever side is
    // longer.
    minViewSide = Math.min(this.viewWidth, this.viewHeight);
  }

  public List<PasterDescriptor> getDescriptors() {
    List<PasterDescriptor> result = new ArrayList<>();
    for (int i = 0; i < pasterDataList.size(); i++) {
      PasterDescriptor d = new PasterDescriptor();
      toDescriptor(pasterDataList.get(i), d);
      result.add(d);
    }
    return result;
  }

}
