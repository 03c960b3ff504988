/*
 * A vertical comment row inflated from ugc_video_comment_list_item. It has an avatar, name, time,
 * content and a replied-comment block. User actions go to a CommentActionListener: a row click
 * reports the comment, a long click reports it with position and this view as anchor, the avatar
 * or name reports the author, and the replied name reports the replied comment's author. Every
 * handler reads the comment and position fields when the click happens. The avatar loader applies
 * a result only when the image's tag matches the loaded URI.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uc.vadda.R;
import com.uc.vadda.entity.UGCComment;
import com.uc.vadda.util.DensityUtil;

public class UGCCommentItem extends LinearLayout {

    /**
     * Callbacks receive plain ids and names taken from the comment, not the comment object itself.
     */
    public interface CommentActionListener {
        void onCommentClick(String replyToUserId, String replyToCommentId, String replyToUserName);

        void onUserClick(String replyToUserId, String replyToCommentId);

        void onCommentLongClick(int groupPosition, View anchorView, String replyToUserId, String replyToSenderName,
                String replyToCommentContent, String replyToCommentId);
    }

    private ImageView avatarImage;

    private TextView nameText;

    private TextView timeText;

    private TextView contentText;

    private View repliedLayout;

    private TextView repliedNameText;

    private TextView repliedContentText;

    /**
     * 24dp converted to pixels by DensityUtil; defaultAvatarSize keeps this starting value.
     */
    private int avatarSize;

    private UGCComment comment;

    private int position;

    private CommentActionListener listener;

    private int defaultAvatarSize;

    public UGCCommentItem(Context context) {
        this(context, null, 0);
    }

    public UGCCommentItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCCommentItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        inflate(context, R.layout.ugc_video_comment_list_item, this);
        setBackgroundResource(R.drawable.bg_comment_item_selector);
        avatarImage = (ImageView) findViewById(R.id.iv_comment_cover);
        nameText = (TextView) findViewById(R.id.tv_comment_name);
        timeText = (TextView) findViewById(R.id.tv_comment_time);
        contentText = (TextView) findViewById(R.id.tv_comment_content);
        repliedLayout = findViewById(R.id.ly_comment_replied);
        repliedNameText = (TextView) findViewById(R.id.tv_comment_name_replied);
        repliedContentText = (TextView) findViewById(R.id.tv_comment_content_replied);
        avatarSize = DensityUtil.dpToPx(context, 24.0f);
        defaultAvatarSize = avatarSize;

    }

    /**
     * On each load it shows the default avatar first, then swaps in the bitmap only if the request
     * still matches.
     */
    private ImageLoadingListener avatarLoadingListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // The default avatar is shown at the start of every load, whatever the URI.
            avatarImage.setImageResource(R.drawable.ugc_user_default_avatar);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // The fallback is applied only when the avatar's tag equals the failed URI; with a
            // null or different tag, nothing changes.
            if (imageUri != null && imageUri.equals(avatarImage.getTag())) {
                avatarImage.setImageResource(R.drawable.ugc_user_default_avatar);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            // A recycled bitmap cannot be drawn, so null or recycled results are skipped.
            if (bitmap != null && !bitmap.isRecycled()) {
                // The same tag check as on failure, so a result for an older URI does not
                // overwrite the current avatar.
                if (imageUri != null && imageUri.equals(avatarImage.getTag())) {
                    avatarImage.setImageBitmap(bitmap);
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    /**
     * Stores the listener and installs every click handler. Each handler checks the listener and
     * comment when clicked, so it is safe to call before a comment is set.
     */
    private void setClickListener(final CommentActionListener listener) {
        this.listener = listener;
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null && comment != null) {
                    listener.onCommentClick(comment.mUserID, comment.mCommentID, comment.mName);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (listener != null && comment != null) {
                    listener.onCommentLongClick(position, UGCCommentItem.this, comment.mUserID, comment.mName,
                            comment.mCommentContent, comment.mCommentID);
                }
                // Always returns true, consuming the long press even with no listener, so no
                // ordinary click follows it.
                return true;
            }
        });
        
        repliedNameText.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A comment without a replied comment makes the replied-name click do nothing.
                if (listener != null && comment != null && comment.mRepliedComment != null) {
                    listener.onUserClick(comment.mRepliedComment.mUserID, comment.mRepliedComment.mCommentID);
                }
            }
        });

        avatarImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null && comment != null) {
                    // Avatar and name clicks report the same thing: the comment's own author and
                    // comment id.
                    listener.onUserClick(comment.mUserID, comment.mCommentID);
                }
            }
        });
        nameText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null && comment != null) {
                    listener.onUserClick(comment.mUserID, comment.mCommentID);
                }
            }
        });
    }

   
}
