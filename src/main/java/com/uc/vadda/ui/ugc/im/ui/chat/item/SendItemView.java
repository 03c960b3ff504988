/*
 * Fills the row for a message the current user sent: rich-text content, a status icon chosen by
 * message type, an optional timestamp and an avatar. Taps on the status icon and long presses on
 * the row or its text open the item menu through the listener, always anchored at the whole row.
 * An avatar tap reports true, so the presenter opens the user's own profile. Rows are recycled, so
 * bind resets the icon's animation and visibility and rewires listeners for the current position
 * every time.
 */
package com.uc.vadda.ui.ugc.im.ui.chat.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.ui.ImPanelListener;
import com.uc.vadda.ui.ugc.im.ui.richtext.RichTextRenderer;
import com.uc.vadda.util.DateUtils;
import com.uc.vadda.util.ImageLoaderManager;

public class SendItemView extends LinearLayout implements ChatItemBinder {

    private ImageView avatarView;
    private TextView contentView;
    private ImageView warnView;
    private TextView timeView;

    /**
     * Spinner for the sending state, loaded on first need and reused by later binds of this row.
     */
    private Animation spinAnimation;

    public SendItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.chat_content_send_itemview, this);

        avatarView = (ImageView) findViewById(R.id.iv_chat_icon);
        contentView = (TextView) findViewById(R.id.tv_chat_content);
        warnView = (ImageView) findViewById(R.id.iv_chat_warn);
        timeView = (TextView) findViewById(R.id.tv_chat_time);
    }

    @Override
    public void bind(boolean showTimeLabel, final ChatMessage message, Conversation chatUser, final int position, final ImPanelListener listener) {
        // With a null conversation nothing is rebound, and the row keeps its previous content.
        if (chatUser != null) {
            RichTextRenderer.render(contentView, message.getContent(), 0xffffffff);

            // Reset first, because a recycled row may still spin or show another message's icon.
            // INVISIBLE keeps the icon's space, so the layout is the same with or without an icon.
            warnView.clearAnimation();
            warnView.setVisibility(View.INVISIBLE);
            // Type 2 shows the failure icon and type 0, the type onSend creates, shows the
            // spinning sending icon; any other type leaves the icon hidden.
            if (message.getType() == 2) {
                warnView.setVisibility(View.VISIBLE);
                warnView.setImageResource(R.drawable.ugc_comment_send_fail);
            } else if (message.getType() == 0) {
                warnView.setVisibility(View.VISIBLE);
                warnView.setImageResource(R.drawable.ugc_comment_sending);
                if (spinAnimation == null) {
                    spinAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_auto);
                    spinAnimation.setInterpolator(new LinearInterpolator());
                }

                warnView.startAnimation(spinAnimation);
            }

            if (showTimeLabel) {
                timeView.setText(DateUtils.formatDateTime(message.getSendTime()));
                timeView.setVisibility(View.VISIBLE);
            } else {
                timeView.setText("");
                timeView.setVisibility(View.GONE);
            }

            // The avatar comes from the conversation passed in, the same source ReceiveItemView
            // uses.
            ImageLoaderManager.getInstance().displaySmallImageNoListener(chatUser.getAvatar(), avatarView, ImageLoaderManager.buildOptions());
            avatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAvatarClick(true);
                    }
                }
            });
            // Tapping the status icon opens the same menu as a long press, anchored at the row.
            warnView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemViewClick(position, SendItemView.this);
                    }
                }
            });
            // Unlike ReceiveItemView, the row and the content both pass the row as the anchor.
            // Each returns false, leaving the long press unconsumed.
            this.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemViewClick(position, SendItemView.this);
                    }
                    return false;
                }
            });
            contentView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemViewClick(position, SendItemView.this);
                    }
                    return false;
                }
            });
        }
    }
}
