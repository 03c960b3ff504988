/*
 * Renders a ranked user row with a numeric rank, avatar, name, formatted like count and follow
 * button over a list selector background. bind() stores the user, position, tracking values and
 * click listener, then starts an asynchronous load of a resized avatar. The requested URL is kept
 * in the avatar's tag so the listener can drop results from an earlier bind. While attached, the
 * view listens on the default EventBus for follow changes to the bound user and rebinds its follow
 * button on the main thread.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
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

public class UGCRankTopItem extends RelativeLayout {
	private TextView rankView;

	private RoundedImageView authorCover;

	private FollowView followView;

	private TextView nameView;

	private TextView likesView;

	private String trackSource;

	private String trackPage;

	private User user;

	private int position;

	private BaseRecyclerAdapter.OnItemClickListener<User> clickListener;

	/**
	 * Callbacks apply only when the URI still equals the avatar's tag, so a reused row never shows
	 * a late avatar from a previous user. The start callback resets to the placeholder without
	 * that check.
	 */
	private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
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

	/**
	 * Square avatar request size, derived from 48 through DensityUtil.dpToPx.
	 */
	private int avatarWidth;

	private int avatarHeight;

	public UGCRankTopItem(Context context) {
		this(context, null);
	}

	public UGCRankTopItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UGCRankTopItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The selector background gives the whole row press feedback, since the row itself is the
		// click target.
		this.setBackgroundResource(R.drawable.list_item_selector);
		inflate(context, R.layout.ugc_rank_top_list_item, this);
		initViews();

		avatarWidth = DensityUtil.dpToPx(context, 48.0F);
		avatarHeight = avatarWidth;

		// Reads clickListener, user and position at click time, so it reports the last bind. It
		// does nothing until a listener has been bound.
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
		rankView = (TextView) findViewById(R.id.tv_rank);
		authorCover = (RoundedImageView) findViewById(R.id.iv_author_cover);
		followView = (FollowView) findViewById(R.id.follow_view);
		nameView = (TextView) findViewById(R.id.tv_name);
		likesView = (TextView) findViewById(R.id.tv_likes);
	}

	/**
	 * All arguments are stored before the null check, so clicks and follow events see the new
	 * position even for an empty row.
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
			// The rank text is one-based: position 3 shows "4".
			rankView.setText(String.valueOf(position + 1));

			// An empty URL shows the placeholder without loading. Failures and OutOfMemoryError
			// are swallowed, leaving the previous avatar.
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
		} else {
			// With no user the three texts are blanked, while the follow button and avatar keep
			// their earlier state.
			rankView.setText("");
			likesView.setText("");
			nameView.setText("");
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered only while attached, so detached rows receive no follow events.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUGCFollowEventMainThread(UGCFollowEvent event) {
		// Matches by uid. It rebinds the follow button with the stored tracking strings and
		// records the state on the user as "1" or "0".
		if (event != null && user != null && event.mUesrId != null &&
				event.mUesrId.equals(user.getUid())) {
			followView.bind(event.mUesrId, event.isFollowing(), trackSource, trackPage, "", "");
			user.setRs(event.isFollowing() ? "1" : "0");
		}
	}
}
