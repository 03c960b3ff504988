/*
 * Stores four entry style numbers in shared preferences and binds pressed and normal drawables to
 * record entry views. Each binder logs a show event in the ugc_video category that carries a
 * stored style. A binder reads its style from preferences at the moment it logs, so the matching
 * setter has to run first for the event to reflect the current style. Everything is static, and
 * the only shared state is the four preference keys.
 */
package com.uc.vadda.ui.ugc.record.entry;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.manager.guide.UgcGuide;
import com.uc.vadda.manager.GuideManager;
import com.uc.vadda.util.SharedPrefsHelper;

/** 样式统计管理辅助
 * */
public class EntryStyles {
  
  
  /**
   * Each getter returns -1 when its key has never been written.
   */
  public static int getMainTipsStyle() {
	  return SharedPrefsHelper.getInt("main_tips_style", -1);
  }
  
  public static int getMainBgStyle() {
	  return SharedPrefsHelper.getInt("main_bg_style", -1);  
  }
  
  public static int getHashtagBgStyle() {
	  return SharedPrefsHelper.getInt("hashtag_bg_style", -1);
  }
  
  public static int getTopicBgStyle() {
	  return SharedPrefsHelper.getInt("topic_bg_style", -1);
  }
  
  /**
   * Each setter overwrites its key, so the last variant applied is the one every later getter
   * returns.
   */
  public static void setMainTipsStyle(int style) {
	  SharedPrefsHelper.putInt("main_tips_style", style);
  }
  
  public static void setMainBgStyle(int style) {
	  SharedPrefsHelper.putInt("main_bg_style", style);
  }
  
  public static void setHashtagBgStyle(int style) {
	  SharedPrefsHelper.putInt("hashtag_bg_style", style);
  }
  
  public static void setTopicBgStyle(int style) {
	  SharedPrefsHelper.putInt("topic_bg_style", style);
  }
  
  /**
   * StateListDrawable uses the first state set that matches. The pressed set is therefore added
   * first, and the empty set, which matches any state, comes last as the fallback; swapping them
   * would show btn even while pressed.
   */
  public static void bindJoinTopicEntry(ImageView entry, int btnId, int btnClickId, String refer) {
      Drawable btn = entry.getResources().getDrawable(btnId);
      Drawable btnClick = entry.getResources().getDrawable(btnClickId);
      StateListDrawable select = new StateListDrawable();
      select.addState(new int[] {android.R.attr.state_pressed}, btnClick);
      select.addState(new int[] {}, btn);
      entry.setImageDrawable(select);
      Analytics.getInstance().logEvent("ugc_video", "action", "show_join_topic", "entry_style", EntryStyles.getTopicBgStyle(), "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", refer);
  }
  
  /**
   * pressedResId is shown while the view is enabled and pressed, normalResId while it is enabled
   * otherwise. When the view is disabled it shows hash_tag_record_bg_disable whatever ids are
   * passed. The enabled+pressed set must precede the plain enabled set, or it is never reached.
   */
  public static void bindHashtagEntry(View entry, int normalResId, int pressedResId, String refer) {
      Drawable normal = entry.getResources().getDrawable(normalResId);
      Drawable pressed = entry.getResources().getDrawable(pressedResId);
      StateListDrawable select = new StateListDrawable();
      select.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, pressed);
      select.addState(new int[] {android.R.attr.state_enabled}, normal);
      // A negative attribute matches when that state is absent, here when the view is disabled.
      select.addState(new int[] {-android.R.attr.state_enabled}, entry.getResources().getDrawable(R.drawable.hash_tag_record_bg_disable));
      // Sets the view's background rather than an image, since entry may be any View.
      entry.setBackgroundDrawable(select);
      Analytics.getInstance().logEvent("ugc_video", "action", "show_create_hashtag", "entry_style", EntryStyles.getHashtagBgStyle(), "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", refer);
  }
  
  /**
   * As in bindJoinTopicEntry, pressedResId is the pressed image and normalResId covers every other
   * state. The event logs the stored main background style.
   */
  public static void bindMainEntryButton(ImageView entry, int normalResId, int pressedResId, String refer) {
      Drawable normal = entry.getResources().getDrawable(normalResId);
      Drawable pressed = entry.getResources().getDrawable(pressedResId);
      StateListDrawable select = new StateListDrawable();
      select.addState(new int[] {android.R.attr.state_pressed}, pressed);
      select.addState(new int[] {}, normal);
      entry.setImageDrawable(select);
      Analytics.getInstance().logEvent("ugc_video", "action", "show_main_btn", "entry_style", EntryStyles.getMainBgStyle(), "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", refer);
  }
  
  /**
   * Does nothing when guide is null or isGuideShown reports true, so repeat calls neither re-add
   * the guide nor log again. Otherwise it installs an overlay built from guideResId, optionally
   * sets a background, attaches the guide to parent, shows it and logs show_main_tips.
   */
  public static void showMainTipsGuide(int guideResId, int bgResId , ViewGroup parent, UgcGuide guide, String refer) {
      if (guide != null && !guide.isGuideShown()) {
          ImageView overlay = new ImageView(guide.getContext());
          overlay.setImageResource(guideResId);
          guide.setOverlay(overlay);
          // Only positive ids are applied; the c variant passes -1 to keep the guide's current
          // background.
          if (bgResId > 0) {
        	  guide.getGuideBackground().setBackgroundResource(bgResId);
          }
          // A view can have only one parent, so the guide is detached from any earlier one before
          // parent.addView.
          if (guide.getParent() != null)
              ((ViewGroup)guide.getParent()).removeView(guide);
          parent.addView(guide);
          guide.show();
          // Records that the guide was shown before the event is logged.
          GuideManager.setRecordBtnGuideShown(true);
          Analytics.getInstance().logEvent("ugc_video", "action", "show_main_tips", "entry_style", EntryStyles.getMainTipsStyle(), "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid(), "refer", refer);
      }
  }

}
