/*
 * Inflates the topic list item layout into a FlUGCVideoShowLogItem and looks up its cover, mask,
 * author, like, title and subscript views. It also prepares the sizing values, a rounded mask
 * drawable and the subscript layout params. The avatar listener shows the default avatar while
 * loading and swaps in a loaded bitmap only when its URI still matches the avatar view's tag.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;

public class UGCTopicItem extends FlUGCVideoShowLogItem {
    /**
     * Corner radius for the mask drawable, read from a dimension in initVariables().
     */
    private float cornerRadius;
    /**
     * Subscript padding in whole pixels; the int cast truncates the dimension.
     */
    private int subscriptPadding;

    private ImageView coverView;
    private View coverMask;
    private ImageView authorCover;
    private ImageView likeIcon;
    private TextView titleView;
    private TextView authorNameView;
    private TextView likeView;
    private ImageView subscriptView;

    /**
     * Rounded drawable prepared for the cover mask.
     */
    private GradientDrawable maskDrawable;
    /**
     * Either the subscript view's own layout params or, when it has none, a fresh wrap-content set
     * with equal top, left and right margins.
     */
    private FrameLayout.LayoutParams subscriptParams;
    /**
     * Only a loaded bitmap whose URI equals the avatar's tag is shown, so results for a previously
     * bound author are dropped; recycled bitmaps are skipped.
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

    private int avatarWidth;

    private int avatarHeight;


    public UGCTopicItem(Context context) {
        this(context, null);
    }

    public UGCTopicItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCTopicItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflation comes first because both init methods look up children. initVariables() reads
        // subscriptView, so it must run after initViews().
        inflate(context, R.layout.ugc_topic_list_item, this);

        // Square avatar size derived from 24 through DensityUtil.dpToPx.
        avatarWidth = DensityUtil.dpToPx(context, 24.0F);
        avatarHeight = avatarWidth;

        initViews();
        initVariables();
    }

    private void initViews() {
        coverView = (ImageView) findViewById(R.id.iv_video_cover);
        coverMask = findViewById(R.id.iv_video_cover_mask);
        authorCover = (ImageView) findViewById(R.id.iv_author_cover);
        likeIcon = (ImageView) findViewById(R.id.iv_video_like);
        titleView = (TextView) findViewById(R.id.tv_video_title);
        authorNameView = (TextView) findViewById(R.id.tv_author_name);
        likeView = (TextView) findViewById(R.id.tv_video_like);
        subscriptView = (ImageView) findViewById(R.id.img_video_subscript);
    }

    private void initVariables() {
        cornerRadius = getResources().getDimension(R.dimen.general_radius_3dp);
        subscriptPadding = (int) getResources().getDimension(R.dimen.general_size_10dp);

        maskDrawable = new GradientDrawable();
        maskDrawable.setCornerRadius(cornerRadius);

        // The cast requires the subscript's params to be FrameLayout params. The margins are set
        // only on newly created params; existing ones keep the layout's margins.
        subscriptParams = (FrameLayout.LayoutParams) subscriptView.getLayoutParams();
        int margin = (int) getResources().getDimension(R.dimen.general_size_8dp);
        if (subscriptParams == null) {
            subscriptParams = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            subscriptParams.topMargin = margin;
            subscriptParams.leftMargin = margin;
            subscriptParams.rightMargin = margin;
        }
    }
}
