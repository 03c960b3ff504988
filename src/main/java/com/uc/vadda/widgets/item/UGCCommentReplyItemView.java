/*
 * Renders one reply row beneath a comment. The constructors inflate the layout and cache its child
 * views once, and bind refills them from a Reply each time the row is reused. bind stores the
 * reply, position and listener in fields, then installs click handlers that read those fields at
 * tap time, so every tap reports the most recent bind. Taps on the row, the avatar, the names and
 * the status icon go to onItemClick, onUserClick or onMoreClick of the CommentItemListener. The
 * reply's status chooses between a failure icon, a spinning sending icon and the timestamp.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.comment.CommentStats;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentItemListener;
import com.uc.vadda.ui.ugc.comment.treecomment.emoji.EmojiUtils;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Reply;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;

public class UGCCommentReplyItemView extends LinearLayout {

    private ImageView coverImage;
    private View authorView;
    private TextView nameView;
    private View replyIconView;
    private TextView replyNameView;
    private TextView timeView;
    private TextView contentView;
    private ImageView statusIcon;
    private View replyContainer;

    private int avatarSize;
    private int iconSize;

    /**
     * The reply, position and listener from the latest bind. The click handlers read these fields
     * when a tap happens rather than copying them.
     */
    private Reply comment;
    private int position;
    CommentItemListener replyListener;

    private Animation sendingAnimation;

    public UGCCommentReplyItemView(Context context) {
        this(context, null);
    }

    public UGCCommentReplyItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UGCCommentReplyItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The child views must be looked up here before any bind, because bind dereferences them
        // without null checks.
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.ugc_comment_reply_list_item, this);
        coverImage = (ImageView) findViewById(R.id.iv_comment_cover);
        authorView = findViewById(R.id.author);
        nameView = (TextView) findViewById(R.id.tv_comment_name);
        replyIconView = findViewById(R.id.iv_comment_reply);
        replyNameView = (TextView) findViewById(R.id.tv_comment_reply_name);
        timeView = (TextView) findViewById(R.id.tv_comment_time);
        contentView = (TextView) findViewById(R.id.tv_comment_content);
        statusIcon = (ImageView) findViewById(R.id.iv_status);
        replyContainer = findViewById(R.id.reply_container);
        // avatarSize is 24 dp converted by DensityUtil.dp2px, and iconSize copies the same value.
        avatarSize = DensityUtil.dp2px(getContext(), 24.0F);
        iconSize = avatarSize;
    }

    /**
     * position goes to the listener callbacks. headType and footType, the types of the rows above
     * and below, only choose the container background.
     */
    public void bind(Reply viewModel, int position, String uploaderUid, DisplayImageOptions options, CommentItemListener listener, int headType, int footType) {
        comment = viewModel;
        this.position = position;
        replyListener = listener;
        // Handlers are installed before the null check. With a null reply, taps still reach the
        // listener with a null comment, and the text and images from the previous bind stay on
        // screen.
        bindListeners();
        if (comment == null) {
            return;
        }
        // OutOfMemoryError is caught together with Exception, so a failed avatar load still lets
        // the rest of the row bind.
        try {
            ImageLoaderManager.getInstance().displaySmallImage(comment.getAvatar(), coverImage, options, null);
        } catch (OutOfMemoryError | Exception e) {
        }
        timeView.setText(UgcUtils.formatRelativeTime(getContext(), comment.getTime()));
        // A null or empty reply-to nick hides both the arrow and the target name. The else branch
        // must set VISIBLE explicitly, because a recycled row may have been hidden by an earlier
        // bind.
        if (TextUtils.isEmpty(comment.getReplyToNick())) {
            replyIconView.setVisibility(GONE);
            replyNameView.setVisibility(GONE);
        } else {
            replyIconView.setVisibility(VISIBLE);
            replyNameView.setVisibility(VISIBLE);
            replyNameView.setText(comment.getReplyToNick());
        }
        // The author badge shows only when this reply's uid equals the uploader uid passed in.
        authorView.setVisibility(uploaderUid.equals(viewModel.getUid()) ? VISIBLE : GONE);
        nameView.setText(viewModel.getNick());
        // The body becomes a spannable sized to the content view's current text size, so inline
        // emoji are scaled to the surrounding text.
        contentView.setText(EmojiUtils.toEmojiSpannable(getContext(), contentView.getTextSize(), viewModel.getBody()));
        // A footType of 1 to 3 uses the middle and head backgrounds; every other footType uses the
        // foot and only-item backgrounds. A headType other than 0 or 1 keeps the background from
        // the previous bind.
        switch (footType) {
            case 1:
            case 2:
            case 3:
                if (headType == 1) {
                    replyContainer.setBackgroundResource(R.drawable.comment_reply_middle_item_bg);
                } else if (headType == 0) {
                    replyContainer.setBackgroundResource(R.drawable.comment_reply_head_item_bg);
                }
                break;
            default:
                if (headType == 1) {
                    replyContainer.setBackgroundResource(R.drawable.comment_reply_foot_item_bg);
                } else if (headType == 0) {
                    replyContainer.setBackgroundResource(R.drawable.comment_reply_only_item_bg);
                }
                break;
        }
        // A recycled row that last showed a sending reply would keep spinning. Clearing first
        // stops that when the new reply is in any status other than 3.
        statusIcon.clearAnimation();
        switch (comment.getStatus()) {
            // sending failed
            case 1:
                statusIcon.setVisibility(VISIBLE);
                statusIcon.setImageResource(R.drawable.ugc_comment_send_fail);
                timeView.setVisibility(GONE);
                break;
            // still sending
            case 3:
                statusIcon.setVisibility(VISIBLE);
                statusIcon.setImageResource(R.drawable.ugc_comment_sending);
                // The rotation is loaded on the first sending bind and reused by later binds of
                // this view.
                if (sendingAnimation == null) {
                    sendingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_auto);
                }
                statusIcon.startAnimation(sendingAnimation);
                timeView.setVisibility(GONE);
                break;
            // Every other status value hides the icon and shows the relative time instead.
            default:
                statusIcon.setVisibility(GONE);
                timeView.setVisibility(VISIBLE);
        }
    }
    /**
     * Each call replaces all six handlers on this view and its children. A null listener turns
     * every tap into a no-op.
     */
    private void bindListeners() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (replyListener != null) {
                    replyListener.onItemClick(position, comment);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The long press is consumed only when a listener exists. Without one it returns
                // false and the event is not consumed.
                boolean consumed = false;
                if (replyListener != null) {
                    replyListener.onMoreClick(position, UGCCommentReplyItemView.this, comment);
                    consumed = true;
                }
                return consumed;
            }
        });
        coverImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (replyListener != null) {
                    // The avatar and the author's name both pass true, while the replied-to name
                    // below passes false.
                    replyListener.onUserClick(position, comment, true);
                }
            }
        });
        nameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (replyListener != null) {
                    replyListener.onUserClick(position, comment, true);
                }
            }
        });
        replyNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (replyListener != null) {
                    replyListener.onUserClick(position, comment, false);
                }
            }
        });
        statusIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // only a failed reply reacts to a tap on the status icon
                if (comment.getStatus() == 1
                        && replyListener != null) {
                    replyListener.onMoreClick(position, UGCCommentReplyItemView.this, comment);
                    // The failure tap is reported only after the listener has been notified, and
                    // only when both conditions above hold.
                    CommentStats.reportFailClick(true);
                }
            }
        });
    }
}
