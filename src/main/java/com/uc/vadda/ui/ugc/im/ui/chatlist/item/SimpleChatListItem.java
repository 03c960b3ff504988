package com.uc.vadda.ui.ugc.im.ui.chatlist.item;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.service.ImMessageManager;
import com.uc.vadda.ui.ugc.im.ui.ImPanelListener;
import com.uc.vadda.util.DateUtils;

import org.greenrobot.greendao.DaoException;

/**
 * A row of the chat list: avatar, name, last message with its time, and the unread count. A tap
 * opens the chat (onItemClick), a long press the row menu (onItemViewClick).
 */
public class SimpleChatListItem extends LinearLayout {
    protected final ImageView avatarView;
    protected final TextView nameView;
    protected final TextView messageView;
    protected final TextView timeView;
    protected final TextView unreadView;

    public SimpleChatListItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        avatarView = new ImageView(context);
        addView(avatarView, new LayoutParams(dp(48), dp(48)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(dp(12), 0, dp(8), 0);
        nameView = text(context, 16, Color.rgb(0x21, 0x21, 0x21));
        messageView = text(context, 14, Color.rgb(0x75, 0x75, 0x75));
        texts.addView(nameView);
        texts.addView(messageView);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LinearLayout side = new LinearLayout(context);
        side.setOrientation(VERTICAL);
        side.setGravity(Gravity.RIGHT);
        timeView = text(context, 12, Color.rgb(0x9e, 0x9e, 0x9e));
        unreadView = text(context, 12, Color.WHITE);
        unreadView.setBackgroundColor(Color.rgb(0xe5, 0x39, 0x35));
        unreadView.setPadding(dp(6), 0, dp(6), 0);
        side.addView(timeView);
        side.addView(unreadView);
        addView(side);
    }

    private TextView text(Context context, int sp, int color) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    protected int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void bind(final Conversation conversation, final int position, final ImPanelListener listener,
                     DisplayImageOptions options) {
        if (!TextUtils.isEmpty(conversation.getAvatar())) {
            ImageLoaderManager.getInstance().displayImage(conversation.getAvatar(), avatarView, options);
        }
        nameView.setText(TextUtils.isEmpty(conversation.getNickname()) ? conversation.getUserId() : conversation.getNickname());
        ChatMessage last = null;
        try {
            last = conversation.getLastMessage();
        } catch (DaoException ignored) {
        }
        messageView.setText(last == null ? "" : last.getContent());
        timeView.setText(last == null || last.getSendTime() == null ? "" : DateUtils.formatDateTime(last.getSendTime()));
        bindUnread(conversation);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemViewClick(position, v);
                }
                return true;
            }
        });
    }

    protected void bindUnread(Conversation conversation) {
        long unread = ImMessageManager.getInstance().getUnreadCount(conversation.getUserId());
        unreadView.setText(unread > 99 ? "99+" : String.valueOf(unread));
        unreadView.setVisibility(unread > 0 ? VISIBLE : GONE);
    }
}
