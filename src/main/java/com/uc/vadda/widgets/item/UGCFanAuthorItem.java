/*
 * Renders one user row in a follow list: avatar, name, ID or follow source, gender, biography, and
 * either a follow button or an arrow. The listType given to bind picks the layout. The following
 * list uses a 48dp circular avatar and may show the biography. The follower list shares the source
 * field with it, and other lists show the ID instead. While attached, the view is registered with
 * EventBus, so follow events for the bound user update the stored follow flag.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.UGCFollow;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.widgets.round.FollowView;
import com.makeramen.roundedimageview.RoundedImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UGCFanAuthorItem extends RelativeLayout {

    private FollowView followView;
    private RoundedImageView avatarView;
    private ImageView arrowView;
    private TextView nameView;
    private TextView idView;
    private TextView fromView;
    private TextView descView;
    private ImageView genderView;

    /**
     * Stored by bind and passed on to followView.bind.
     */
    private String listType, sourcePage;
    private int position;
    private UGCFollow follow;
    /**
     * avatarSize and avatarLayoutSize get 48dp on the following list and 32dp elsewhere. The
     * avatar's real params change only on the following list.
     */
    private int avatarSize;
    private LinearLayout middleLayout;
    private int smallAvatarSize;
    private int largeAvatarSize;
    private int avatarLayoutSize;

    public UGCFanAuthorItem(Context context) {
        this(context, null, 0);
    }

    public UGCFanAuthorItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCFanAuthorItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundResource(R.drawable.list_item_selector);
        inflate(context, R.layout.ugc_fan_author_list_item, this);

        avatarView = (RoundedImageView) findViewById(R.id.avatar_img);
        followView = (FollowView) findViewById(R.id.follow_view);
        nameView = (TextView) findViewById(R.id.name_tv);
        idView = (TextView) findViewById(R.id.id_tv);
        descView = (TextView) findViewById(R.id.tvDesc);
        fromView = (TextView) findViewById(R.id.tvFrom);
        genderView = (ImageView) findViewById(R.id.ivSex);
        arrowView = (ImageView) findViewById(R.id.tvArrowRight);
        smallAvatarSize = DensityUtil.dipToPx(context, 32.0F);
        largeAvatarSize = DensityUtil.dipToPx(context, 48.0F);

        middleLayout = (LinearLayout) findViewById(R.id.llMiddleLayout);
    }

    /**
     * The list checks first hide fields by listType. Then, when follow is non-null, per-user
     * checks may show fromView, descView and genderView again. The gender check runs for every
     * list type, so it can show genderView even where the list check hid it.
     */
    public void bind(UGCFollow follow, int position, String listType, String sourcePage, DisplayImageOptions options) {
        this.follow = follow;
        this.position = position;
        this.listType = listType;
        this.sourcePage = sourcePage;
        followView.setPosition(position);
        if(isFollowingList(listType)) {
            avatarLayoutSize = largeAvatarSize;
            avatarSize = largeAvatarSize;
        } else {
            avatarLayoutSize = smallAvatarSize;
            avatarSize = smallAvatarSize;
            descView.setVisibility(GONE);
        }
        if(isFollowingList(listType) || isFollowerList(listType)) {
            idView.setVisibility(GONE);
        } else {
            fromView.setVisibility(GONE);
            genderView.setVisibility(GONE);
        }
        // With no user, the texts are blanked and the follow button is bound to an empty ID;
        // fields hidden earlier stay hidden.
        if (follow == null) {
            nameView.setText("");
            fromView.setText("");
            followView.bind("", false, this.listType, this.sourcePage, "", "");
            avatarView.setImageResource(R.drawable.ugc_user_default_avatar);
        } else {
            nameView.setText(follow.mUserName == null ? "" : follow.mUserName);
            // The ID line is a formatted resource taking the user ID as its argument; a null ID
            // gives an empty line.
            idView.setText(follow.mUserId == null ? "" : getResources().getString(R.string.ugc_video_ID, follow.mUserId));

            if(isFollowingList(listType)){
                LayoutParams layoutParams = (LayoutParams) avatarView.getLayoutParams();
                layoutParams.width = largeAvatarSize;
                layoutParams.height = largeAvatarSize;
                avatarView.setLayoutParams(layoutParams);
                // A radius of half the side makes the avatar a circle, e.g. a 48dp side with a
                // 24dp radius.
                avatarView.setCornerRadius(largeAvatarSize / 2);
            }

            // The middle text column is anchored left of whichever control is shown. addRule with
            // LEFT_OF replaces any earlier LEFT_OF anchor, so a rebound view moves to the new one.
            RelativeLayout.LayoutParams params = (LayoutParams) middleLayout.getLayoutParams();
            // Users not yet followed get the follow button and no arrow; followed users get the
            // arrow, and the button is hidden.
            if(!follow.isFollowing()) {
                arrowView.setVisibility(GONE);
                followView.bind(follow.mUserId, follow.isFollowing(), this.listType, this.sourcePage, "", "");
                params.addRule(RelativeLayout.LEFT_OF, R.id.follow_view);
            } else {
                arrowView.setVisibility(VISIBLE);
                followView.setVisibility(GONE);
                params.addRule(RelativeLayout.LEFT_OF, R.id.tvArrowRight);
            }

            if(!TextUtils.isEmpty(follow.mFollowSource) && (isFollowingList(listType) || isFollowerList(listType))) {
                fromView.setText(follow.mFollowSource);
                fromView.setVisibility(VISIBLE);
            } else {
                fromView.setVisibility(GONE);
            }

            // Gender codes: empty or "0" hides the icon, "1" shows the male icon, and any other
            // value shows the female icon.
            if(TextUtils.isEmpty(follow.mGender) || "0".equals(follow.mGender)) {
                genderView.setVisibility(GONE);
            } else if("1".equals(follow.mGender)) {
                genderView.setImageResource(R.drawable.author_gender_male);
                genderView.setVisibility(VISIBLE);
            } else {
                genderView.setImageResource(R.drawable.author_gender_female);
                genderView.setVisibility(VISIBLE);
            }

            if(isFollowingList(listType) && !TextUtils.isEmpty(follow.mBiography)) {
                descView.setText(follow.mBiography);
                descView.setVisibility(VISIBLE);
            } else {
                descView.setVisibility(GONE);
            }
            // Image loading errors, including OutOfMemoryError, are swallowed so that a failed
            // avatar load does not abort binding.
            try {
                ImageLoaderManager.getInstance().displayLargeImageNoListener(follow.mUserAvatar, avatarView, options);
            } catch (OutOfMemoryError error) {
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unregistration on detach, so only attached rows receive events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        if (event != null && follow != null && event.mUesrId != null && event.mUesrId.equals(follow.mUserId)) {
            follow.mFollowFlag = event.mFollowFlag;
        }
    }

    private boolean isFollowingList(String listType) {
        // Compares against the page name string of the following list; a null listType matches
        // neither list check.
        return PageRoutes.PageName.me_following_list.toString().equals(listType);
    }

    private boolean isFollowerList(String listType) {
        return PageRoutes.PageName.me_follower_list.toString().equals(listType);
    }

}
