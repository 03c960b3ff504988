/*
 * Plain data for one filter choice: its type, icon resource, label and selection flag.
 */
package com.uc.vadda.ui.ugc.garbeto;

import com.garbeto.media.constant.FilterType;

public class FilterItem {

	public FilterType type;
	public int iconRes;
	public String name;
	public boolean selected = false;
	
}
