/*
 * Applies the c-variant images to the entry point chosen by record_entry_type, after storing the
 * configured style through EntryStyles; types other than 0 to 3 do nothing.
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
 * 样式 c
 * */
public class EntryAbTestC implements IAbTestAction{

	private EntryConfig.EntryStyleConfig recordItem;
	
	@Override
	public void doAbTest(Map<String, Object> params) {
		      recordItem = ((EntryConfig)params.get("res_item")).style;
		      int type = (int) params.get("record_entry_type");
		      String refer = (String) params.get("refer");
		      if (type == 1) {
		    	  UgcGuide ugcGuide = (UgcGuide) params.get("ugc_guide");
		    	  ViewGroup parent = (ViewGroup)params.get("parent");
		          // No transparent background is set here, and a bgResId of -1 makes
		          // showMainTipsGuide skip its background change, since it only applies values
		          // above zero.
		          EntryStyles.setMainTipsStyle(recordItem.entryStyle);
		          EntryStyles.showMainTipsGuide(R.drawable.ugc_icon_record_big_highlight, -1, parent, ugcGuide, refer);
		      } else if (type == 0) {
		          ImageView record = (ImageView)params.get("ivRecord");
		          EntryStyles.setMainBgStyle(recordItem.entryStyle);
		          EntryStyles.bindMainEntryButton(record, R.drawable.ugc_icon_record_big_normal, R.drawable.ugc_icon_record_big_pressed, refer);
		      } else if(type == 2){
		    	  View mTagStartRecord = (View)params.get("mTagStartRecord");
		    	  EntryStyles.setHashtagBgStyle(recordItem.entryStyle);
		    	  // The same drawable serves as normal and pressed, so pressing the hashtag entry
		    	  // shows no visual change.
		    	  EntryStyles.bindHashtagEntry(mTagStartRecord, R.drawable.hash_tag_record_bg_enable, R.drawable.hash_tag_record_bg_enable, refer);
		      } else if(type == 3) {
		    	  ImageView mRecordView = (ImageView)params.get("mRecordView");
		    	  EntryStyles.setTopicBgStyle(recordItem.entryStyle);
		    	  // The topic view is bound with bindMainEntryButton, so the logged event is
		    	  // show_main_btn carrying the stored main background style, not show_join_topic
		    	  // with the topic style just stored.
		    	  EntryStyles.bindMainEntryButton(mRecordView, R.drawable.topic_record_button, R.drawable.topic_record_button_press, refer);
		      }
	}

}
