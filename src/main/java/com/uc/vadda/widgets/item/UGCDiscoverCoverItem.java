/*
 * Displays one ranked user card with an avatar, a nickname and a crown for the first three
 * positions. bind stores the user and rank, sets the name, and starts loading the avatar from a
 * resized URL after tagging the image view with that URL. The ImageLoadingListener applies a
 * result only when its URI still equals that tag, so a card that has been rebound ignores late
 * results for its previous user. A tap reports the bound user and rank through
 * OnCoverClickListener.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.R;
import com.uc.vadda.entity.User;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;

public class UGCDiscoverCoverItem extends LinearLayout {

    private ImageView avatarView;
    private ImageView crownView;
    private TextView nameView;

    private User user;
    private int rank;
    private OnCoverClickListener clickListener;

    private int avatarSize;
    private int avatarHeight;

    public UGCDiscoverCoverItem(Context context) {
        this(context, null, 0);
    }

    /**
     * Applies the given pixel size as layout params, but only once initViews has found the avatar
     * view.
     */
    public UGCDiscoverCoverItem(Context context, int width, int height){
        this(context, null, 0);
        if (null != avatarView){
            setLayoutParams(new ViewGroup.LayoutParams(width,height));
        }
    }

    public UGCDiscoverCoverItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCDiscoverCoverItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.ugc_dicover_cover_list_item, this);
        avatarView = (ImageView) findViewById(R.id.iv_user_cover);
        crownView = (ImageView) findViewById(R.id.iv_crown);
        nameView = (TextView) findViewById(R.id.tv_user_name);
        // The avatar is requested as a 64 dp square, with the height copied from the width.
        avatarSize = DensityUtil.dp2px(context, 64.0F);
        avatarHeight = avatarSize;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until a bind has supplied a non-null user and a listener.
                if (user != null && clickListener != null) {
                    clickListener.onCoverClick(user, rank);
                }
            }
        });
    }

    public void bind(User user, int position, OnCoverClickListener listener, DisplayImageOptions options) {
        this.user = user;
        this.rank = position;
        clickListener = listener;
        // With a null user, the name and avatar from the previous bind remain, but the crown below
        // is still updated from position.
        if (user != null) {
            nameView.setText(user.getNickname());
            try {
                String url = ImageLoaderManager.resizeUrl(user.getAvatar_url(), avatarSize, avatarHeight);
                // The tag must be set before the load starts, because the listener compares each
                // result's URI against it.
                avatarView.setTag(url);
                // An empty resized URL shows the default avatar immediately, without starting a
                // load.
                if (TextUtils.isEmpty(url)) {
                    avatarView.setImageResource(R.drawable.ugc_user_default_avatar);
                } else {
                    ImageLoaderManager.getInstance().loadImageDirect(url, options, imageLoadingListener);
                }
            } catch (OutOfMemoryError e) {

            } catch (Exception e) {
            }
        }
        // Positions 0 to 2 get the first, second and third crowns. Position 3, for example, clears
        // the image so that a recycled card does not keep an old crown.
        switch (position) {
            case 0:
                crownView.setImageResource(R.drawable.icon_crown_1);
                break;
            case 1:
                crownView.setImageResource(R.drawable.icon_crown_2);
                break;
            case 2:
                crownView.setImageResource(R.drawable.icon_crown_3);
                break;
            default:
                crownView.setImageBitmap(null);
                break;
        }
    }

    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // The placeholder is set at the start of every load without checking the tag, unlike
            // the two callbacks below.
            avatarView.setImageResource(R.drawable.ugc_user_default_avatar);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            if (imageUri != null && imageUri.equals(avatarView.getTag())) {
                avatarView.setImageResource(R.drawable.ugc_user_default_avatar);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null or recycled bitmap is never applied, even when its URI matches the tag.
            if (loadedImage != null && !loadedImage.isRecycled()) {
                if (imageUri != null && imageUri.equals(avatarView.getTag())) {
                    avatarView.setImageBitmap(loadedImage);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    public interface OnCoverClickListener {
        void onCoverClick(User user, int position);
    }

    /**
     * Returns the position passed to the latest bind, or 0 before any bind.
     */
    public int getPosition(){
        return rank;
    }
}
