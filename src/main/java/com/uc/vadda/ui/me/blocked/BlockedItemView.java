/*
 * Renders one row of a blocked-users list: avatar, gender icon, name, and either a block or an
 * unblock button. bindUser fills these on every bind and installs click handlers that forward to a
 * BlockedUserListener. The avatar loads asynchronously, and the shared imageLoadingListener
 * applies a result only if its URL still matches the tag set by the latest bind, so a reused row
 * does not show another user's picture.
 */
package com.uc.vadda.ui.me.blocked;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.R;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;

public class BlockedItemView  extends LinearLayout {
    private ImageView avatarView;
    private ImageView genderView;
    private TextView nameView;
    private TextView blockView;
    private TextView unblockView;
    /**
     * Requested avatar width in pixels, from 24 dp; avatarHeight copies it so the resized URL asks
     * for a square image.
     */
    private int avatarSize;
    private int avatarHeight;

    public BlockedItemView(Context context) {
        this(context, null);
    }

    public BlockedItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockedItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        inflate(getContext(), R.layout.blocked_item_view, this);
        avatarView = (ImageView) findViewById(R.id.iv_user_cover);
        genderView = (ImageView) findViewById(R.id.iv_user_gender);
        nameView = (TextView) findViewById(R.id.tv_user_name);
        blockView = (TextView) findViewById(R.id.tv_user_block);
        unblockView = (TextView) findViewById(R.id.tv_user_unblock);

        avatarSize = DensityUtil.dpToPx(getContext(), 24f);
        avatarHeight = avatarSize;
    }

    /**
     * With a null user nothing is touched, so the row keeps what a previous bind showed. The
     * position given here is the one handed to the listener.
     */
    public void bindUser(final UGCUserDetail user, final int position, DisplayImageOptions options, final BlockedUserListener listener) {
        if (user != null) {
            // Any exception or OutOfMemoryError from resizing or starting the load is swallowed so
            // gender, name and buttons below still bind.
            try {
                String url = ImageLoaderManager.resizeUrl(user.mUserAvatar, avatarSize, avatarHeight);
                // The tag records the URL of the latest request; an empty URL shows the default
                // avatar without loading.
                avatarView.setTag(url);
                if (TextUtils.isEmpty(url)) {
                    avatarView.setImageResource(R.drawable.ugc_user_default_avatar);
                } else {
                    ImageLoaderManager.getInstance().loadImageDirect(url, options, imageLoadingListener);
                }
            } catch (OutOfMemoryError ignored) {
            } catch (Exception ignored) {
            }

            // Any user for whom isMale() is false gets the female icon.
            if (user.isMale()) {
                genderView.setImageResource(R.drawable.author_gender_male);
            } else {
                genderView.setImageResource(R.drawable.author_gender_female);
            }
            nameView.setText(user.mUserName);

            if (user.mBlocked) {
                blockView.setVisibility(View.GONE);
                unblockView.setVisibility(View.VISIBLE);
            } else {
                blockView.setVisibility(View.VISIBLE);
                unblockView.setVisibility(View.GONE);
            }

            // The handler flips mBlocked on the shared user object before calling the listener but
            // does not change button visibility; the buttons follow the new flag only when the row
            // is bound again.
            findViewById(R.id.action_zone).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (user.mBlocked) {
                        user.mBlocked = false;
                        if (listener != null) {
                            listener.onUnblock(user, position);
                        }
                    } else {
                        user.mBlocked = true;
                        if (listener != null) {
                            listener.onBlock(user, position);
                        }
                    }
                }
            });

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(user);
                    }
                }
            });
        }
    }

    /**
     * onLoadingStarted shows the default avatar unconditionally, while failure and completion act
     * only when the URL matches the current tag.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
            avatarView.setImageResource(R.drawable.ugc_user_default_avatar);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            if (s != null && s.equals(avatarView.getTag())) {
                avatarView.setImageResource(R.drawable.ugc_user_default_avatar);
            }
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            // A null or recycled bitmap is skipped, leaving the default avatar from
            // onLoadingStarted.
            if (bitmap != null && !bitmap.isRecycled()) {
                if (s != null && s.equals(avatarView.getTag())) {
                    avatarView.setImageBitmap(bitmap);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
        }
    };

}
