/*
 * Style d shows the guide or the highlighted record icon directly, without reading an EntryConfig,
 * storing a style or logging an event; types other than 0 and 1 do nothing.
 */
package com.uc.vadda.ui.ugc.record.entry;

import android.widget.ImageView;

import com.uc.vadda.R;
import com.uc.vadda.manager.GuideManager;
import com.uc.vadda.manager.guide.UgcGuide;
import com.uc.vadda.operate.abtest.IAbTestAction;
import com.ucweb.vmate.feed.MainPageLayout;

import java.util.Map;

/**
 * 样式 d
 * */
public class EntryAbTestD implements IAbTestAction {

	@Override
	public void doAbTest(Map<String, Object> params) {
		int type = (int) params.get("record_entry_type");
		if (type == 1) {
			UgcGuide ugcGuide = (UgcGuide) params.get("ugc_guide");
			MainPageLayout parent = (MainPageLayout) params.get("parent");
			// Unlike showMainTipsGuide, this adds the guide without checking isGuideShown or
			// detaching it from a current parent, and parent must be a MainPageLayout or the cast
			// fails.
			parent.addView(ugcGuide);
			ugcGuide.show();
			GuideManager.setRecordBtnGuideShown(true);
		} else if (type == 0) {
			ImageView record = (ImageView) params.get("ivRecord");
			record.setImageResource(R.drawable.ugc_icon_record_big_highlight);
		}
	}

}
