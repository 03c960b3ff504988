/*
 * Builds the full list of bubble styles as new instances on each call. The list order here is the
 * order in which the input dialog shows its thumbnails, not the order of the style numbers.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import java.util.ArrayList;
import java.util.List;

public class BubbleStyleRegistry {

	public static List<DefaultBubbleStyle> getAllStyles() {
		// 21 styles are added; 16 is only the starting capacity, and the list grows past it.
		List<DefaultBubbleStyle> styles = new ArrayList<>(16);
		styles.add(new Bubble12Style());
		styles.add(new Bubble13Style());
		styles.add(new Bubble14Style());
		styles.add(new Bubble15Style());
		styles.add(new Bubble18Style());
		styles.add(new Bubble19Style());
		styles.add(new Bubble17Style());
		styles.add(new Bubble16Style());
		styles.add(new Bubble20Style());
		styles.add(new Bubble8Style());
		styles.add(new Bubble9Style());
		styles.add(new Bubble10Style());
		styles.add(new Bubble11Style());
		styles.add(new Bubble2Style());
		styles.add(new Bubble7Style());
		styles.add(new Bubble3Style());
		styles.add(new Bubble4Style());
		styles.add(new Bubble21Style());
		styles.add(new Bubble1Style());
		styles.add(new Bubble5Style());
		styles.add(new Bubble6Style());
		return styles;
	}

}
