/*
 * Renders one of the three highest entries of a user ranking as a card. bind() stores the user,
 * position, tracking strings and click listener. It then fills the name, formatted like count and
 * follow button, starts an asynchronous load of a resized avatar, and picks one of three gradient
 * backgrounds and a rank badge from the position. The requested avatar URL is kept as the avatar
 * view's tag so the shared loading listener can ignore results from an earlier bind. While
 * attached to a window the view is registered on the default EventBus, so follow changes for the
 * bound user update the button and the user object on the main thread.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.R;
import com.uc.vadda.entity.User;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.round.FollowView;
import com.makeramen.roundedimageview.RoundedImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UGCRankTop3Item extends RelativeLayout {
	private ImageView rankImage;

	private RoundedImageView authorCover;

	private FollowView followView;

	private TextView nameView;

	private TextView likesView;

	/**
	 * Built once in initViews() and chosen by position in bind(). Each shows a translucent variant
	 * of its gradient while pressed.
	 */
	private StateListDrawable topBackground;

	private StateListDrawable secondBackground;

	private StateListDrawable thirdBackground;

	/**
	 * Square size passed to resizeUrl when requesting the avatar, derived from 64 through
	 * DensityUtil.dpToPx.
	 */
	private int avatarWidth;

	private int avatarHeight;

	/**
	 * Kept from bind() so a follow event can rebind the follow button with the same tracking
	 * values.
	 */
	private String trackSource;

	private String trackPage;

	/**
	 * Last bound user and position, read at click time and by the follow-event subscriber. The
	 * user may be null.
	 */
	private User user;

	private int position;

	private BaseRecyclerAdapter.OnItemClickListener<User> clickListener;

	/**
	 * Shared by every avatar load from this view. Results are applied only when the URI equals the
	 * avatar's current tag, so a slow load for a previously bound user cannot overwrite the
	 * current one.
	 */
	private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			// Resets to the placeholder at every start, without the tag check.
			authorCover.setImageResource(R.drawable.ugc_user_default_avatar);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
			if (imageUri != null && imageUri.equals(authorCover.getTag())) {
				authorCover.setImageResource(R.drawable.ugc_user_default_avatar);
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
									  Bitmap loadedImage) {
			// A recycled bitmap can't be drawn, so it is skipped and the current image stays.
			if (loadedImage != null && !loadedImage.isRecycled()) {
				if (imageUri != null && imageUri.equals(authorCover.getTag())) {
					authorCover.setImageBitmap(loadedImage);
				}
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	public UGCRankTop3Item(Context context) {
		this(context, null);
	}

	public UGCRankTop3Item(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UGCRankTop3Item(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Children must be inflated before initViews() looks them up with findViewById.
		inflate(context, R.layout.ugc_rank_top3_list_item, this);
		initViews();

		avatarWidth = DensityUtil.dpToPx(context, 64.0F);
		avatarHeight = avatarWidth;

		// The handler reads the fields when clicked, so it reports whatever bind() stored last.
		// Before any bind it does nothing because clickListener is still null.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onItemClick(v, user, position);
				}
			}
		});
	}

	private void initViews() {
		rankImage = (ImageView) findViewById(R.id.img_rank);
		authorCover = (RoundedImageView) findViewById(R.id.iv_author_cover);
		followView = (FollowView) findViewById(R.id.follow_view);
		nameView = (TextView) findViewById(R.id.tv_name);
		likesView = (TextView) findViewById(R.id.tv_likes);

		// StateListDrawable uses the first entry whose states all match. The pressed entry is
		// therefore added before the plain enabled one; in the other order the pressed look would
		// never show.
		int[][] states = {
				new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed },
				new int[] { android.R.attr.state_enabled }
		};

		topBackground = new StateListDrawable();
		secondBackground = new StateListDrawable();
		thirdBackground = new StateListDrawable();

		// One corner radius, read from a dimension, is shared by all six gradients.
		float r = getResources().getDimension(R.dimen.general_size_12dp);
		GradientDrawable pressed;
		GradientDrawable normal;
		normal = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFFCA833, 0xFFFFDB4F});
		normal.setCornerRadius(r);
		// The pressed variant keeps the same colors but uses alpha 0xCC instead of 0xFF, so it is
		// about 80% opaque.
		pressed = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xCCFCA833, 0xCCFFDB4F});
		pressed.setCornerRadius(r);
		topBackground.addState(states[0], pressed);
		topBackground.addState(states[1], normal);

		normal = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFBBB0A6, 0xFFEFECEA});
		normal.setCornerRadius(r);
		pressed = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xCCBBB0A6, 0xCCEFECEA});
		pressed.setCornerRadius(r);
		secondBackground.addState(states[0], pressed);
		secondBackground.addState(states[1], normal);

		normal = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFFBE9979, 0xFFEDDBCC});
		normal.setCornerRadius(r);
		pressed = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xCCBE9979, 0xCCEDDBCC});
		pressed.setCornerRadius(r);
		thirdBackground.addState(states[0], pressed);
		thirdBackground.addState(states[1], normal);

		followView.setIconImgRes(R.drawable.icon_follow_yellow);
	}

	/**
	 * Every argument is stored first, so clicks and follow events use the new values even when u
	 * is null. In that case the name, likes, follow button and avatar keep whatever an earlier
	 * bind left.
	 */
	public void bind(final User u, final int position, String trackSource, String trackPage,
					 DisplayImageOptions displayImageOptions,
					 BaseRecyclerAdapter.OnItemClickListener<User> listener) {
		this.position = position;
		this.user = u;
		this.trackSource = trackSource;
		this.trackPage = trackPage;
		this.clickListener = listener;

		if (u != null) {
			nameView.setText(u.getNickname());
			likesView.setText(UgcUtils.formatCount(u.getLikes()));
			followView.bind(u.getUid(), u.isFollowing(), trackSource, trackPage, "", "");

			// When already following, the follow text uses one color resource for both gradient
			// ends; otherwise it uses the two orange resources. The event handler repeats the same
			// choice.
			if (u.isFollowing()) {
				followView.setTextGradientColors(R.color.app_black_50_p, R.color.app_black_50_p);
			} else {
				followView.setTextGradientColors(R.color.app_orange_start, R.color.app_orange_end);
			}

			// The tag is set before the load starts so the listener can match callbacks to this
			// bind. An empty or null URL shows the placeholder directly. Any exception or
			// OutOfMemoryError is swallowed; the avatar then keeps its previous image and, if
			// resizing threw, its previous tag.
			try {
				String avatarUrl = ImageLoaderManager.resizeUrl(u.getAvatar_url(), avatarWidth, avatarHeight);
				authorCover.setTag(avatarUrl);
				if (TextUtils.isEmpty(avatarUrl)) {
					authorCover.setImageResource(R.drawable.ugc_user_default_avatar);
				} else {
					ImageLoaderManager.getInstance().loadImageDirect(avatarUrl, displayImageOptions,
							imageLoadingListener);
				}
			} catch (OutOfMemoryError | Exception e) {
				// ignore
			}
		}

		// For example, position 0 gives the first background and bg_rank_1st, and 2 gives the
		// third. Position 3 or any other value clears both the background and the badge, so a
		// reused view drops its earlier rank look.
		switch (position) {
			case 0:
				this.setBackgroundDrawable(topBackground);
				rankImage.setImageResource(R.drawable.bg_rank_1st);
				break;
			case 1:
				this.setBackgroundDrawable(secondBackground);
				rankImage.setImageResource(R.drawable.bg_rank_2nd);
				break;
			case 2:
				this.setBackgroundDrawable(thirdBackground);
				rankImage.setImageResource(R.drawable.bg_rank_3rd);
				break;
			default:
				this.setBackgroundDrawable(null);
				rankImage.setImageBitmap(null);
				break;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration is tied to window attachment and removed on detach, so only views on screen
		// react to follow events.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Delivered on the main thread, so views are touched directly. Only events whose user id
	 * equals the bound user's uid apply. The follow button is rebound with the stored tracking
	 * strings, and the user records the new state as "1" or "0".
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUGCFollowEventMainThread(UGCFollowEvent event) {
		if (event != null && user != null && event.mUesrId != null &&
				event.mUesrId.equals(user.getUid())) {
			followView.bind(event.mUesrId, event.isFollowing(), trackSource, trackPage, "", "");
			user.setRs(event.isFollowing() ? "1" : "0");
			if (event.isFollowing()) {
				followView.setTextGradientColors(R.color.app_black_50_p, R.color.app_black_50_p);
			} else {
				followView.setTextGradientColors(R.color.app_orange_start, R.color.app_orange_end);
			}
		}
	}
}
