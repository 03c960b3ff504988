/*
 * Applies the a-variant images to one recording entry point, picked by the record_entry_type value
 * in params: 0 is the main record button, 1 the main tips guide, 2 the hashtag entry and 3 the
 * join-topic entry, and any other value does nothing. Each branch stores the configured style
 * through an EntryStyles setter before binding, so the show event logged by the binder carries
 * this call's style.
 */
package com.uc.vadda.ui.ugc.record.entry;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.uc.vadda.R;
import com.uc.vadda.manager.guide.UgcGuide;
import com.uc.vadda.operate.abtest.IAbTestAction;
import com.uc.vadda.ui.ugc.record.config.EntryConfig;

import java.util.Map;

/**
 * 样式 a
 * */
public class EntryAbTestA implements IAbTestAction{

	/**
	 * Overwritten on every call from the res_item entry and read only within that call.
	 */
	private EntryConfig.EntryStyleConfig recordItem;
	
	@Override
	public void doAbTest(Map<String, Object> params) {
		      recordItem = ((EntryConfig)params.get("res_item")).style;
		      // Unboxing this value throws NullPointerException if params has no
		      // record_entry_type.
		      int type = (int) params.get("record_entry_type");
		      String refer = (String) params.get("refer");
		      if (type == 1) {
		    	  UgcGuide ugcGuide = (UgcGuide) params.get("ugc_guide");
		    	  ViewGroup parent = (ViewGroup)params.get("parent");
		          // Clears the guide's background colour to transparent before the overlay is
		          // shown.
		          ugcGuide.setBackgroudColor(ugcGuide.getContext().getResources().getColor(R.color.transparent));
		          EntryStyles.setMainTipsStyle(recordItem.entryStyle);
		          EntryStyles.showMainTipsGuide(R.drawable.main_entry_bg_high_light_a, R.drawable.main_entry_tips_bg_a, parent, ugcGuide, refer);
		      } else if (type == 0) {
		          ImageView record = (ImageView)params.get("ivRecord");
		          EntryStyles.setMainBgStyle(recordItem.entryStyle);
		          EntryStyles.bindMainEntryButton(record, R.drawable.main_entry_bg_normal_a, R.drawable.main_entry_bg_press_a, refer);
		      } else if(type == 2){
		    	  View mTagStartRecord = (View)params.get("mTagStartRecord");
		    	  EntryStyles.setHashtagBgStyle(recordItem.entryStyle);
		    	  EntryStyles.bindHashtagEntry(mTagStartRecord, R.drawable.hashtag_entry_bg_normal_a, R.drawable.hashtag_entry_bg_press_a, refer);
		      } else if(type == 3) {
		    	  ImageView mRecordView = (ImageView)params.get("mRecordView");
		    	  EntryStyles.setTopicBgStyle(recordItem.entryStyle);
		    	  EntryStyles.bindJoinTopicEntry(mRecordView, R.drawable.topic_entry_bg_normal_a, R.drawable.topic_entry_bg_press_a, refer);
		      }
	}

}
