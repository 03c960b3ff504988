/*
 * Shows an emoji grid with a bottom bar as a full-screen overlay on the activity's decor view,
 * sized from the stored soft-keyboard height. Emoji lists arrive through onChanged, which fills
 * the adapter and attaches the overlay. A touch-down above the panel area, or a call to hide,
 * detaches it again; state is set to 2 on show and 0 on hide. Each show rebuilds the panel around
 * the one reused GridView and adapter. Grid clicks, the delete icon and both tab icons are
 * forwarded to the EmojiPanelCallback, which also supplies the offset used by the touch check.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.emoji;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.ugc.comment.CommentStats;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.DeviceUtils;

import java.util.Collections;
import java.util.List;

public class EmojiPanel implements Observer<List<String>> {
    /**
     * getOffset is read on every touch-down, and a larger offset shrinks the area whose taps close
     * the panel. The other methods report user actions and overlay attach and detach.
     */
    public interface EmojiPanelCallback {
        int getOffset();
        void onDelete();
        void onEmojiSelected(int position, String emoji);
        void onTabSelected(int position);
        void onShow();
        void onHide();
    }

    private Activity activity;
    private EmojiGridAdapter adapter;

    private EmojiPanelCallback callback;

    // container for grid
    private FrameLayout container;
    // grid
    private GridView emojiGrid;
    // state, 0:normal; 2:open
    private int state = 0;
    // tabs
    private ImageView[] tabIcons = new ImageView[2];

    /**
     * The grid and container are created once here and reused by every later show; nothing is
     * attached until onChanged gets a non-empty list.
     */
    public EmojiPanel(Activity activity, EmojiPanelCallback callback) {
        this.activity = activity;
        this.callback = callback;
        initGrid();
        initContainer();
    }

    @Override
    public void onChanged(List<String> list) {
        // A null or empty list changes nothing: the earlier list stays in the adapter, and a
        // hidden panel stays hidden.
        if (list == null || list.isEmpty())
            return;
        adapter.setEmojis(list);
        // show does nothing when the container is already attached, so a new list arriving while
        // open only hands the adapter the new emojis.
        show();
    }

    void hide() {
        // The state check makes repeated hides harmless, so the container is removed and onHide
        // fires only once per show.
        if (state == 0)
            return;
        setState(0);
        ((FrameLayout) activity.getWindow().getDecorView()).removeView(container);
        if (callback != null)
            callback.onHide();
    }

    void setState(int s) {
        state = s;
    }

    int getState() {
        return state;
    }

    private void show() {
        // Attachment is judged by the container's parent rather than by state, so a setState call
        // from outside cannot lead to a second addView of an attached container.
        if (container.getParent() == null) {
            setState(2);
            buildPanel();
            ((FrameLayout) activity.getWindow().getDecorView()).addView(container, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            if (callback != null)
                callback.onShow();
        }
    }

    /**
     * Sets up the reused grid with seven columns, 16dp padding with clipping off so items scroll
     * into the padding, and 8dp gaps. Its click listener looks the emoji up by position in the
     * adapter.
     */
    private void initGrid() {
        int padding = DensityUtil.dipToPx(activity, 16.0F);
        int spacing = DensityUtil.dipToPx(activity, 8.0F);

        emojiGrid = new GridView(activity);
        emojiGrid.setSelector(android.R.color.transparent);
        emojiGrid.setBackgroundColor(0xffffffff);
        emojiGrid.setNumColumns(7);
        emojiGrid.setPadding(padding, padding, padding, padding);
        emojiGrid.setClipToPadding(false);
        emojiGrid.setHorizontalSpacing(spacing);
        emojiGrid.setVerticalSpacing(spacing);
        emojiGrid.setVerticalScrollBarEnabled(false);

        adapter = new EmojiGridAdapter(activity, Collections.<String>emptyList());
        emojiGrid.setAdapter(adapter);

        emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null) {
                    String emoji = adapter.getEmoji(position);
                    callback.onEmojiSelected(position, emoji);
                }
            }
        });
    }

    private void initContainer() {
        //最外面的容器，控制emoji表情界面能够被收起
        container = new FrameLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int y = (int) event.getY();
                    // The threshold is the screen height minus the stored keyboard height, the
                    // callback offset and 12dp. With a 1920 px screen, keyboard height 800, offset
                    // 100 and 12dp at 36 px it is 984, so a tap at y = 500 hides the panel and is
                    // consumed, while y = 1200 passes through to the grid or bar.
                    if (y > 0 && y < DeviceUtils.getScreenHeight(activity) - AppConfig.getInt("soft_keyboard_height") - callback.getOffset() - DensityUtil.dipToPx(activity, 12.0F)) {
                        hide();
                        return true;
                    }
                }
                return super.dispatchTouchEvent(event);
            }
        };
    }

    /**
     * 更新网格的高度
     */
    void updateGridHeight(){
        // The grid only has FrameLayout params after buildPanel has added it, so call this once
        // the panel has been shown. It recomputes the same height buildPanel uses, so a changed
        // stored keyboard height takes effect without a rebuild.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) emojiGrid.getLayoutParams();
        lp.height = (int) (AppConfig.getInt("soft_keyboard_height") - activity.getResources().getDimension(R.dimen.general_size_32dp));
        emojiGrid.setLayoutParams(lp);
    }

    private void buildPanel() {
        // Needed because the reused grid is still a child of the container after hide, and adding
        // a view that already has a parent throws. The divider, bar and tab icons are new on every
        // build.
        container.removeAllViews();

        //网格view
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (AppConfig.getInt("soft_keyboard_height") - activity.getResources().getDimension(R.dimen.general_size_32dp)));
        lp.gravity = Gravity.BOTTOM;
        // Three bands stack from the bottom. The bar is 32dp minus the divider height, and the
        // divider sits right on top of it. The grid starts at 32dp, so grid, divider and bar
        // together are as tall as the stored keyboard height. All three get the same extra
        // EmojiUtils.getScreenHeightGap bottom offset.
        lp.bottomMargin = (int) activity.getResources().getDimension(R.dimen.general_size_32dp) + EmojiUtils.getScreenHeightGap(activity);
        container.addView(emojiGrid, lp);

        //白色和网格分割开的线
        View divider = new View(activity);
        divider.setBackgroundColor(Color.parseColor("#F3F2F2"));
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.general_divider_line_height));
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = (int) (activity.getResources().getDimension(R.dimen.general_size_32dp) - activity.getResources().getDimension(R.dimen.general_divider_line_height)) + EmojiUtils.getScreenHeightGap(activity);
        container.addView(divider, lp);

        //删除图标和表情切换按钮
        FrameLayout bottomBar = new FrameLayout(activity);
        bottomBar.setBackgroundColor(0xffffffff);
        //删除符
        ImageView iv = new ImageView(activity);
        iv.setImageResource(R.drawable.emoji_delete);
        iv.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.emoji_bg_selector));
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onDelete();
            }
        });
        // The delete icon is general_size_32dp wide and fills the bar's height, aligned right with
        // a general_size_6dp margin.
        lp = new FrameLayout.LayoutParams((int) activity.getResources().getDimension(R.dimen.general_size_32dp), -1);
        lp.rightMargin = (int) activity.getResources().getDimension(R.dimen.general_size_6dp);
        lp.gravity = Gravity.RIGHT;
        bottomBar.addView(iv, lp);

        //切换
        LinearLayout entranceLayout = new LinearLayout(activity);
        entranceLayout.setOrientation(LinearLayout.HORIZONTAL);
        //经典
        iv = new ImageView(activity);
        iv.setImageResource(R.drawable.classical_entrance);
        iv.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.emoji_entrance_selector));
        // Each rebuild makes fresh tab icons with the first one marked, so the shown tab resets to
        // 0 on every show without calling onTabSelected.
        iv.setSelected(true);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onTabSelected(0);
                }
                CommentStats.reportClassicalEntrance();
                EmojiPanel.this.selectTab(0);
            }
        });
        entranceLayout.addView(iv, DensityUtil.dipToPx(activity, 56.0F), FrameLayout.LayoutParams.MATCH_PARENT);
        // tabIcons only holds the icons of the latest build, and selectTab works on these.
        tabIcons[0] = iv;
        //IP形象
        iv = new ImageView(activity);
        iv.setImageResource(R.drawable.ipl_entrance);
        iv.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.emoji_entrance_selector));
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onTabSelected(1);
                }
                CommentStats.reportIplEntrance();
                EmojiPanel.this.selectTab(1);
            }
        });
        entranceLayout.addView(iv, DensityUtil.dipToPx(activity, 56.0F), FrameLayout.LayoutParams.MATCH_PARENT);
        tabIcons[1] = iv;

        bottomBar.addView(entranceLayout, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (activity.getResources().getDimension(R.dimen.general_size_32dp) - activity.getResources().getDimension(R.dimen.general_divider_line_height)));
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = EmojiUtils.getScreenHeightGap(activity);
        container.addView(bottomBar, lp);
    }

    /**
     * Marks only the icon at index as selected so the entrance selector draws it as active. The
     * index must be 0 or 1 to match the two entries filled in buildPanel.
     */
    private void selectTab(int index) {
        for (int i = 0; i < tabIcons.length; ++i) {
            boolean active = i == index;
            tabIcons[i].setSelected(active);
        }
    }
}
