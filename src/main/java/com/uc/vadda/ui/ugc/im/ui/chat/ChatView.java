/*
 * Inflates the chat window and wires its buttons, keyboard listener and top-of-list scroll to an
 * InputListener. It keeps a MessageAdapter whose rows mirror ChatModel's list, so the positions in
 * UPDATE and REMOVE updates, which index that list, address the same rows. Rows are typed by
 * isRead() and built by ChatItemFactory. Each bind decides from the gap to the previous row
 * whether to show a timestamp, then passes the message, the sender's conversation and the item
 * click listener to a ChatItemBinder. Getters expose inner views to the caller.
 */
package com.uc.vadda.ui.ugc.im.ui.chat;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.service.ImMessageManager;
import com.uc.vadda.ui.ugc.im.ui.ImPanelListener;
import com.uc.vadda.ui.ugc.im.ui.chat.item.ChatItemBinder;
import com.uc.vadda.ui.ugc.im.ui.chat.item.ChatItemFactory;
import com.uc.vadda.widgets.KeyboardLayout;
import com.uc.vadda.widgets.recyclerview.BaseRecyclerAdapter;
import com.uc.vadda.widgets.recyclerview.RecyclerViewWithHeaderAndFooter;

import java.util.List;

/**
 * Chat screen view that forwards user actions to InputListener and applies each ChatUpdate passed
 * to onChanged() to the message adapter.
 */
public class ChatView extends FrameLayout implements Observer<ChatUpdate>, View.OnClickListener {
    /**
     * May be null; every forward to it checks first, so input before setViewCallback is dropped.
     */
    private InputListener viewCallback;
    /**
     * Handed to each row at bind time, so rows bound before it is set receive null.
     */
    private ImPanelListener itemClickListener;

    private TextView titleText;
    private EditText inputEditText;
    private View commentEditLayout;
    private View titleLayout;
    private ImageView inputTypeImage;
    private TextView sendButton;
    private FollowGuideView followGuideView;
    private RecyclerViewWithHeaderAndFooter recyclerView;

    private MessageAdapter messageAdapter;
    /**
     * Only the first HISTORY batch scrolls to the last row, so later batches inserted at the top do
     * not move the list.
     */
    private boolean initialLoaded = false;

    public ChatView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.chat_window, this, true);

        titleText = (TextView)findViewById(R.id.tv_chat_title);
        inputEditText = (EditText)findViewById(R.id.et_chat_input);
        commentEditLayout = findViewById(R.id.comment_edit_layout);
        titleLayout = findViewById(R.id.title_layout);
        inputTypeImage = (ImageView)findViewById(R.id.input_edit_img);
        sendButton = (TextView)findViewById(R.id.bt_chat_send);
        followGuideView = (FollowGuideView)findViewById(R.id.follow_guide_layout);
        recyclerView = (RecyclerViewWithHeaderAndFooter)findViewById(R.id.rc_chat_content_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        messageAdapter = new MessageAdapter();
        recyclerView.setAdapter(messageAdapter);
        inputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        sendButton.setOnClickListener(this);
        inputTypeImage.setOnClickListener(this);
        findViewById(R.id.iv_chat_back).setOnClickListener(this);
        findViewById(R.id.iv_chat_more).setOnClickListener(this);

        KeyboardLayout keyboard = (KeyboardLayout) findViewById(R.id.keyboard_main_layout);
        keyboard.setKeyboardListener(new KeyboardLayout.KeyboardListener() {
            @Override
            public void onKeyboardChanged(boolean isShow, int keyboardHeight) {
                if (viewCallback != null) {
                    viewCallback.onKeyboardChanged(isShow, keyboardHeight);
                }
            }
        });

        // Only onReachTop acts: reaching the top of the list asks the callback to load more.
        recyclerView.setOnScrollCallback(new RecyclerViewWithHeaderAndFooter.OnScrollCallback() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolledUp(RecyclerView recyclerView, int dy) {

            }

            @Override
            public void onScrolledDown(RecyclerView recyclerView, int dy) {

            }

            @Override
            public void onReachTop() {
                if (viewCallback != null) {
                    viewCallback.onLoadMore();
                }
            }

            @Override
            public void onReachBottom() {

            }

            @Override
            public void onItemCountChanged() {

            }
        });
    }

    public void setViewCallback(InputListener callback) {
        this.viewCallback = callback;
    }

    public void setOnItemClickListener(ImPanelListener l) {
        this.itemClickListener = l;
    }

    public EditText getEditText() {
        return inputEditText;
    }

    public View getEditLayout() {
        return commentEditLayout;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public View getTitleLayout() {
        return titleLayout;
    }

    public ImageView getInputType() {
        return inputTypeImage;
    }

    public void setChatUserInfo(Conversation user) {
        // A null conversation leaves the current title unchanged.
        if (user != null) {
            titleText.setText(user.getNickname());
        }
    }

    public FollowGuideView getFollowGuideView() {
        return this.followGuideView;
    }

    @Override
    public void onChanged(ChatUpdate chatUpdate) {
        if (chatUpdate != null) {
            switch (chatUpdate.type) {
                case ChatUpdate.RECEIVED:
                    List<ChatMessage> receivedMessages = chatUpdate.messages;
                    // Appends the batch after the existing rows, then scrolls to the last row in a
                    // posted runnable, so the scroll runs after this callback returns.
                    messageAdapter.appendItems(receivedMessages);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(messageAdapter.getDataCount() - 1);
                        }
                    });
                    break;
                case ChatUpdate.HISTORY:
                    List<ChatMessage> historyMessages = chatUpdate.messages;
                    // History pages go to the front, the same place ChatModel stores them, so
                    // positions in both lists line up.
                    messageAdapter.insertAll(0, historyMessages);
                    if (!initialLoaded) {
                        recyclerView.scrollToPosition(messageAdapter.getDataCount() - 1);
                        initialLoaded = true;
                    }
                    break;
                case ChatUpdate.UPDATE:
                    // Swaps the single row at position for the new object by removing and then
                    // inserting at the same index, e.g. [a,b,c] at 1 becomes [a,b',c]. The list is
                    // changed directly through getItems(), so only notifyItemChanged informs the
                    // RecyclerView.
                    messageAdapter.getItems().remove(chatUpdate.position);
                    messageAdapter.getItems().addAll(chatUpdate.position, chatUpdate.messages);
                    messageAdapter.notifyItemChanged(chatUpdate.position);
                    break;
                case ChatUpdate.REMOVE:
                    // A full refresh also rebinds the row that followed, whose timestamp depends
                    // on its previous row.
                    messageAdapter.getItems().remove(chatUpdate.position);
                    messageAdapter.notifyDataSetChanged();
                    break;
                case ChatUpdate.CLEAR:
                    // Replaces the rows with the list carried in the update, which ChatModel sends
                    // empty.
                    List<ChatMessage> clearList = chatUpdate.messages;
                    messageAdapter.replaceAll(clearList);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The context is cast to Activity, so this view must be created with an Activity
            // context.
            case R.id.iv_chat_back:
                ((Activity)getContext()).finish();
                break;
            case R.id.iv_chat_more:
                if (viewCallback != null) {
                    viewCallback.onMore();
                }
                break;
            case R.id.bt_chat_send:
                // Empty text sends nothing and keeps the field; otherwise the text goes to onSend
                // and the field is cleared. Whitespace-only text is not empty, so it is sent, and
                // with no callback the text stays.
                String text = inputEditText.getText().toString();
                if(!TextUtils.isEmpty(text) && viewCallback != null) {
                    viewCallback.onSend(text);
                    inputEditText.setText("");
                }
                break;
            case R.id.input_edit_img:
                if (viewCallback != null) {
                    viewCallback.onEmojiToggle();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses BaseRecyclerAdapter's dataList as the row list; the view type is 0 for messages that
     * report isRead() and 1 otherwise, and ChatItemFactory builds both.
     */
    private class MessageAdapter extends BaseRecyclerAdapter<ChatMessage> {
        @Override
        protected int getDataItemViewType(int position) {
            return dataList.get(position).isRead() ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemView(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            // Only types 0 and 1 are produced by getDataItemViewType.
            switch (viewType) {
                case 0:
                case 1:
                    holder = ChatItemFactory.createViewHolder(parent, viewType);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindItemView(RecyclerView.ViewHolder holder, int position) {
            if (holder == null) {
                return;
            }
            View itemView = holder.itemView;
            itemView.setTag(position);

            ChatMessage message = dataList.get(position);
            // The first row always shows its time; a later row shows it only when more than five
            // minutes passed since the previous row, e.g. 10:00:00 then 10:05:00 is exactly 300000
            // ms and shows none, while 10:05:01 shows one.
            boolean showTime = true;
            int prePosition = position - 1;
            if (prePosition >= 0 && prePosition < dataList.size()) {
                ChatMessage preItem = dataList.get(prePosition);
                long itemTime = message.getSendTime();
                long preItemTime = preItem.getSendTime();
                showTime = (itemTime - preItemTime) > 5 * 60 * 1000;  // 5min
            }

            // Rows whose view is not a ChatItemBinder are left unbound.
            if(itemView instanceof ChatItemBinder){
                String sender = message.getSender();
                ((ChatItemBinder)itemView).bind(showTime, message, ImMessageManager.getInstance().getConversation(sender), position, ChatView.this.itemClickListener);
            }
        }
    }
}
