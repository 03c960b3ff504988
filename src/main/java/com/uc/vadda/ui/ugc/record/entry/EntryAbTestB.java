/*
 * Applies the b-variant images to one recording entry point chosen by record_entry_type (0 main
 * button, 1 tips guide, 2 hashtag, 3 join topic; other values do nothing). It stores the
 * configured style number through EntryStyles and expects the same params keys as the other entry
 * variants.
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
 * 样式 b
 * */
public class EntryAbTestB implements IAbTestAction{

	/**
	 * Replaced on each call with the style from res_item.
	 */
	private EntryConfig.EntryStyleConfig recordItem;
	
	@Override
	public void doAbTest(Map<String, Object> params) {
		      recordItem = ((EntryConfig)params.get("res_item")).style;
		      int type = (int) params.get("record_entry_type");
		      String refer = (String) params.get("refer");
		      if (type == 1) {
		    	  UgcGuide ugcGuide = (UgcGuide) params.get("ugc_guide");
		    	  ViewGroup parent = (ViewGroup)params.get("parent");
		          ugcGuide.setBackgroudColor(ugcGuide.getContext().getResources().getColor(R.color.transparent));
		          EntryStyles.setMainTipsStyle(recordItem.entryStyle);
		          EntryStyles.showMainTipsGuide(R.drawable.main_entry_bg_high_light_b, R.drawable.main_entry_tips_bg_b, parent, ugcGuide, refer);
		      } else if (type == 0) {
		          ImageView record = (ImageView)params.get("ivRecord");
		          EntryStyles.setMainBgStyle(recordItem.entryStyle);
		          EntryStyles.bindMainEntryButton(record, R.drawable.main_entry_bg_normal_b, R.drawable.main_entry_bg_press_b, refer);
		      } else if(type == 2){
		    	  View mTagStartRecord = (View)params.get("mTagStartRecord");
		    	  // This branch binds before calling setHashtagBgStyle, so the show_create_hashtag
		    	  // event logs the hashtag style stored earlier, or -1 if none was stored. The new
		    	  // value is seen only by later reads.
		    	  EntryStyles.bindHashtagEntry(mTagStartRecord, R.drawable.hashtag_entry_bg_normal_b, R.drawable.hashtag_entry_bg_press_b, refer);
		    	  EntryStyles.setHashtagBgStyle(recordItem.entryStyle);
		      } else if(type == 3) {
		    	  ImageView mRecordView = (ImageView)params.get("mRecordView");
		    	  EntryStyles.setTopicBgStyle(recordItem.entryStyle);
		    	  EntryStyles.bindJoinTopicEntry(mRecordView, R.drawable.topic_entry_bg_normal_b, R.drawable.topic_entry_bg_press_b, refer);
		      }
	}

}
