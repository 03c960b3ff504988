/*
 * Tab view that inflates an icon and a label from a layout and offers setters for the image, text
 * color, title and text size. setTabItemSelected switches the selected state of both child views,
 * so their selector drawables and color lists change together. The nested Builder collects
 * resource ids and a tag, then creates a TabItem, applying only the ids that are non-zero.
 */
package com.uc.vadda.widgets.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;

public class TabItem extends LinearLayout {

	/**
	 * Set by initView in every constructor; each setter relies on the layout supplying both ids.
	 */
	private ImageView icon;
	private TextView label;


	public TabItem(Context context) {
		super(context);
		initView(context);
	}

	public TabItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public TabItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public void setImgResId(int resId) {
		icon.setImageResource(resId);
	}

	@SuppressWarnings("deprecation")
	public void setTvColorId(int resId) {
		// Takes a color state list resource, so the label color can follow the selected state.
		label.setTextColor(getResources().getColorStateList(resId));
	}

	public void setTitle(String title) {
		label.setText(title);
	}

	public void setTitle(int titleId) {
		label.setText(titleId);
	}

	public void setTextSize(int textSizeResId) {
		// The dimension is read already in pixels and applied in pixel units, which avoids a
		// second scaling.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(textSizeResId));
	}

	private void initView(Context context) {
		// The inflated layout is attached to this view, so the children can be found by id right
		// after.
		inflate(context, R.layout.view_nav_item, this);

		icon = (ImageView) findViewById(R.id.nav_item_img);
		label = (TextView) findViewById(R.id.nav_item_tv);
	}

	/**
	 * Changes only the label and the icon; the tab's own selected state stays unchanged.
	 */
	public void setTabItemSelected(boolean selected) {
		label.setSelected(selected);
		icon.setSelected(selected);
	}

	public static class Builder {

	    private Context context;
	    private int imageResId;
	    private int titleResId;
	    private int textColorResId;
	    private int textSizeResId;
	    /**
	     * Becomes the built tab's view tag, which BottomNavigationLayout passes to its listener on
	     * a click.
	     */
	    private Object tag;

	    public Builder(Context context) {
	        this.context = context;
	    }

	    public Builder setImageResId(int imageResId) {
	        this.imageResId = imageResId;
	        return this;
	    }

	    public Builder setTextColorResId(int textColorResId) {
	        this.textColorResId = textColorResId;
	        return this;
	    }

	    public Builder setTitleResId(int titleResId) {
	        this.titleResId = titleResId;
	        return this;
	    }

	    public Builder setTextSizeResId(int textSizeResId) {
	        this.textSizeResId = textSizeResId;
	        return this;
	    }

	    public Builder setTag(Object tag) {
	        this.tag = tag;
	        return this;
	    }

	    public TabItem build() {
	        // For each id, zero means unset, so that setter is skipped and the layout's default
	        // stays.
	        TabItem item = new TabItem(context);
	        if (imageResId != 0) {
	            item.setImgResId(imageResId);
	        }
	        if (textColorResId != 0) {
	            item.setTvColorId(textColorResId);
	        }
	        if (titleResId != 0) {
	            item.setTitle(context.getString(titleResId));
	        }
	        if (textSizeResId != 0) {
	            item.setTextSize(textSizeResId);
	        }
	        // The tag is set even when it is null.
	        item.setTag(tag);

	        return item;
	    }
	}
}
