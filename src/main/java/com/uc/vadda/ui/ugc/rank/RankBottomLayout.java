package com.uc.vadda.ui.ugc.rank;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.R;
import com.uc.vadda.entity.User;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * Bottom bar of the rank screen. Logged in, it shows the user row with a rank line and a record
 * button at 116dp height; logged out, it hides the user row and shows a login prompt at 80dp.
 */
public class RankBottomLayout extends FrameLayout {
	private View layoutUser;
	private View layoutRecord;
	private String refer;
	private RoundedImageView avatarView;
	private TextView rankText;
	private TextView recordText;
	private ImageView recordIcon;
	private int avatarHeight;
	private int avatarSize;
	private String avatarUrl;
	private boolean avatarLoaded;

	public RankBottomLayout(Context context) {
		this(context, null, 0);
	}

	public RankBottomLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RankBottomLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundResource(R.drawable.bg_rank_bottom_shadow);
		// The 8dp padding keeps the shadow background visible around the white rounded card set on
		// main_view below.
		int padding = (int) getResources().getDimension(R.dimen.general_size_8dp);
		setPadding(padding, padding, padding, padding);
		inflate(context, R.layout.ugc_rank_bottom, this);
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setCornerRadius(getResources().getDimension(R.dimen.general_size_12dp));
		gradientDrawable.setColor(getResources().getColor(R.color.white));
		View layoutMainView = findViewById(R.id.main_view);
		layoutMainView.setBackgroundDrawable(gradientDrawable);

		// The avatar is requested at a 24dp square, and this size is passed to the image loader as
		// the target size.
		avatarSize = DensityUtil.dipToPx(context, 24.0F);
		avatarHeight = avatarSize;
		initViews();
	}

	private void initViews() {
		layoutUser = findViewById(R.id.layout_user);
		layoutRecord = findViewById(R.id.layout_record);
		avatarView = (RoundedImageView) findViewById(R.id.iv_user_cover);
		rankText = (TextView) findViewById(R.id.tv_get);
		recordIcon = (ImageView) findViewById(R.id.img_record);
		recordText = (TextView) findViewById(R.id.tv_record);
		// The user row stays hidden until bind() runs with a logged-in user.
		layoutUser.setVisibility(View.GONE);

		layoutRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (LoginManager.isLoggedIn()) {
					// The view's context must be an Activity, because the logged-out branch casts
					// it for the login prompt.
					NavigationUtils.openVideoRecordWithMusic(getContext(), "", refer, null);
				} else {
					LoginManager.showRankLogin((Activity) getContext(), null, refer);
				}
			}
		});

		layoutUser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing while logged out; bind() also hides this row in that state.
				if (LoginManager.isLoggedIn()) {
					NavigationUtils.openUserInfo(getContext(), LoginManager.getUid(), refer);
				}
			}
		});
	}

    /**
     * A null user falls back to the logged-in user. rankStr is inserted into the "you are" text.
     * refer is kept for both click handlers. The layout params are cast to RelativeLayout params,
     * so the parent must be a RelativeLayout; with no params yet, a full-width, bottom-aligned set
     * is built.
     */
    public void bind(User user, String rankStr, String refer) {
		this.refer = refer;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		int height = 0;
		if (LoginManager.isLoggedIn()) {
            if (user == null) {
                user = LoginManager.getCurrentUser();
            } else if (TextUtils.isEmpty(user.getAvatar_url())) {
                User currentUser = LoginManager.getCurrentUser();
                if (currentUser != null) {
                    user.setAvatar_url(currentUser.getAvatar_url());
                }
            }
			layoutUser.setVisibility(VISIBLE);
			recordText.setText(R.string.ugc_rank_record);
			recordIcon.setImageResource(R.drawable.icon_rank_record);
			height = DensityUtil.dipToPx(getContext(), 116.0F);
			try {
				// An empty or negative rank becomes -1 and shows the "out of rank" text. For
				// example, "-5" becomes -1, while "0" is shown as rank 0.
				int rank = -1;
				if (!TextUtils.isEmpty(user.getRank())) {
					rank = Integer.valueOf(user.getRank());
				}
				if (rank < 0) {
					rank = -1;
				}
				String rankTxt;
				switch (rank) {
					case -1:
						rankTxt = getResources().getString(R.string.ugc_rank_out_of_rank);
						String outRankTxt = getResources().getString(R.string.ugc_rank_you_are, rankTxt, rankStr);
						rankText.setText(outRankTxt);
						break;
					default:
						rankTxt = getResources().getString(R.string.ugc_rank_rank, String.valueOf(rank));
						String inRankTxt = getResources().getString(R.string.ugc_rank_you_are, rankTxt, rankStr);
						rankText.setText(inRankTxt);
						break;
				}
			} catch (Exception e) {
				
			}
			
			try {
				// Null-safe comparison of the URLs: both null counts as unchanged, and null versus
				// a value counts as changed.
				boolean urlChanged = false;
				if (avatarUrl == null) {
					urlChanged = user.getAvatar_url() != null;
				} else if (user.getAvatar_url() == null) {
					urlChanged = true;
				} else if (!avatarUrl.equals(user.getAvatar_url())) {
					urlChanged = true;
				}
				// Only reloads when the URL differs or the last load never gave a usable bitmap,
				// so repeated binds for the same user don't refetch.
				if (!avatarLoaded || urlChanged) {
					avatarUrl = user.getAvatar_url();
					ImageLoaderManager.getInstance().displayImageSizedWithListener(user.getAvatar_url(), avatarView,
							avatarSize, avatarHeight,
							ImageLoaderManager.buildFadeEmptyOptions(R.drawable.ugc_user_default_avatar), new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {

								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									// Set only on a live bitmap, so a failed or cancelled load is
									// retried on the next bind.
									if (loadedImage != null && !loadedImage.isRecycled()) {
										avatarLoaded = true;
									}
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {

								}
							});
				}
			} catch (OutOfMemoryError oom) {

			} catch (Exception e) {
				
			}
		} else {
			// Cleared so the avatar is reloaded after the next login.
			avatarLoaded = false;
			layoutUser.setVisibility(GONE);
			recordText.setText(R.string.ugc_rank_login);
			recordIcon.setImageResource(R.drawable.icon_rank_login);
			height = DensityUtil.dipToPx(getContext(), 80.0F);
		}

		// Layout is only requested when the height really changes. Fresh params hold WRAP_CONTENT
		// (-2), so the first bind always sets them.
		if (height != layoutParams.height) {
			layoutParams.height = height;
			setLayoutParams(layoutParams);
		}
	}
}
