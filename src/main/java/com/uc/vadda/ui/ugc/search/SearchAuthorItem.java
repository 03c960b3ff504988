/*
 * Renders one user row of the search results: avatar, name, follower count, and either a follow
 * button or a right arrow depending on whether the user is already followed. bind fills the views
 * from a UGCFollow and keeps it as the row's item. While the row is attached, it is registered on
 * the default EventBus and copies follow changes for the same user into that item. The
 * SearchShowable methods read and write the item's hadShow flag and use its user id as the search
 * id.
 */
package com.uc.vadda.ui.ugc.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.round.FollowView;
import com.makeramen.roundedimageview.RoundedImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchAuthorItem extends RelativeLayout implements SearchShowable {

    private Context context;

    private UGCFollow item;

    private RoundedImageView avatarView;
    private TextView nameView;
    private ImageView arrowView;
    private TextView followerView;
    private FollowView followView;

    private int avatarSize;

    private LinearLayout middleLayout;

    public SearchAuthorItem(Context context) {
        this(context, null);
    }

    public SearchAuthorItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchAuthorItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setBackgroundResource(R.drawable.list_item_selector);
        inflate(context, R.layout.search_author_list_item, this);

        avatarView = (RoundedImageView) findViewById(R.id.avatar_img);
        followView = (FollowView) findViewById(R.id.follow_view);
        nameView = (TextView) findViewById(R.id.name_tv);
        followerView = (TextView) findViewById(R.id.follower_num);
        arrowView = (ImageView) findViewById(R.id.tvArrowRight);

        avatarSize = DensityUtil.dipToPx(context, 32.0F);

        middleLayout = (LinearLayout) findViewById(R.id.llMiddleLayout);
    }

    public void bind(UGCFollow item, int pos, String id, String category, DisplayImageOptions options, View.OnClickListener listener) {
        this.item = item;
        followView.setPosition(pos);
        followView.setClickListener(listener);
        if (item != null) {
            nameView.setText(item.mUserName == null ? "" : item.mUserName);
            // The count is shown as it is, followed by the localized follower label; for example,
            // 12 becomes "12 " plus that label.
            followerView.setText(item.mFollowerNum + " " + context.getString(R.string.follower));

            RelativeLayout.LayoutParams layoutParams = (LayoutParams) middleLayout.getLayoutParams();
            // Unfollowed users get the follow button, and the name column is anchored to the left
            // of it. Followed users get the arrow instead, and the column is anchored to the left
            // of the arrow. addRule with the same verb replaces the earlier anchor when a row is
            // bound again.
            if (!item.isFollowing()) {
                arrowView.setVisibility(GONE);
                followView.bind(item.mUserId, item.isFollowing(), id, category, "", "");
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.follow_view);

            } else {
                arrowView.setVisibility(VISIBLE);
                followView.setVisibility(GONE);
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.tvArrowRight);
            }
            try {
                // The default avatar is set first so that it shows until, or instead of, the
                // loaded image; load errors, including OutOfMemoryError, are caught and only
                // printed.
                avatarView.setImageResource(R.drawable.ugc_user_default_avatar);
                ImageLoaderManager.getInstance().displaySmallImageNoListener(item.mUserAvatar, avatarView, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // A null item renders an empty name, a zero follower count and a follow button bound
            // to an empty user id.
            nameView.setText("");
            followerView.setText("0 " + context.getString(R.string.follower));
            followView.bind("", false, id, category, "", "");
            avatarView.setImageResource(R.drawable.ugc_user_default_avatar);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to attach and detach, so only attached rows receive follow events.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        if (null != event && null != item && null != event.mUesrId && event.mUesrId.equals(item.mUserId)) {
            // Only the entity's follow flag is updated; the views keep what bind set until the row
            // is bound again.
            item.mFollowFlag = event.mFollowFlag;
        }
    }

    @Override
    public boolean hasShown() {
        // A row without an item counts as already shown.
        return ((item == null) ? true : item.hadShow);
    }

    @Override
    public String getSearchId() {
        return (item == null) ? "" : item.mUserId;
    }

    @Override
    public void setShowFlag(boolean flag) {
        if (item != null) {
            item.hadShow = flag;
        }
    }
}
