/*
 * Fills the row for a message from the chat partner: rich-text content, an optional timestamp and
 * the conversation's avatar. Long presses on the row or its text open the item menu through the
 * listener. Rows are recycled, so bind rewires every listener with the current position each time.
 */
package com.uc.vadda.ui.ugc.im.ui.chat.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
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

/**
 * Row for a message from the other user. An avatar tap reports false to onAvatarClick, which
 * opens the partner's profile.
 */
public class ReceiveItemView extends LinearLayout implements ChatItemBinder {

    private ImageView avatarView;
    private TextView contentView;
    private TextView timeView;

    public ReceiveItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.chat_content_receive_itemview, this);

        avatarView = (ImageView) findViewById(R.id.iv_chat_icon);
        contentView = (TextView) findViewById(R.id.tv_chat_content);
        timeView = (TextView) findViewById(R.id.tv_chat_time);
    }

    @Override
    public void bind(boolean showTime, final ChatMessage message, Conversation chatUser, final int position, final ImPanelListener listener) {
        // With a null conversation nothing is rebound, and the row keeps whatever an earlier bind
        // put there.
        if (chatUser != null) {
            RichTextRenderer.render(contentView, message.getContent(), 0xff4a90e2);
            if (showTime) {
                timeView.setText(DateUtils.formatDateTime(message.getSendTime()));
                timeView.setVisibility(View.VISIBLE);
            } else {
                // Clearing the text as well as hiding the label keeps a recycled row from holding
                // an older message's time.
                timeView.setText("");
                timeView.setVisibility(View.GONE);
            }

            // The avatar comes from the conversation, not from the message.
            ImageLoaderManager.getInstance().displaySmallImageNoListener(chatUser.getAvatar(), avatarView,
                    ImageLoaderManager.buildOptions());

            avatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null){
                        listener.onAvatarClick(false);
                    }
                }
            });

            // The row passes itself as v, and the content listener passes the text view, so the
            // menu anchors at whichever was pressed. Both return false, which leaves the long
            // press unconsumed.
            this.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemViewClick(position, v);
                    }
                    return false;
                }
            });
            contentView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemViewClick(position, v);
                    }
                    return false;
                }
            });
        }
    }
}
