/*
 * Connects the chat list view, its model and the row popup menu. The constructor subscribes the
 * view to the model's LiveData, with the presenter as lifecycle owner, and registers the presenter
 * for menu actions. setStrangerMode then registers the model with the manager, onInit shows
 * loading and asks the manager to load conversations, and onDestroyed unregisters. Clicking a row
 * opens either the stranger list or a single chat, and clicking the row view shows the popup.
 */
package com.uc.vadda.ui.ugc.im.ui.chatlist;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.uc.base.lifecycle.LifecycleComponent;
import com.uc.vadda.router.api.RouterManager;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.service.ImMessageManager;
import com.uc.vadda.ui.ugc.im.ui.ImPanelListener;
import com.uc.vadda.ui.ugc.im.ui.menu.MenuActionListener;

public class ChatListPresenter extends LifecycleComponent implements ImPanelListener, MenuActionListener<Conversation> {

    private ChatListModel model;
    private ChatListView view;
    private Context context;
    private ChatItemMenu itemMenu;

    ChatListPresenter(Context context, ChatListView view) {
        this.context = context;
        this.view = view;
        model = new ChatListModel(context);
        // Because the presenter is the lifecycle owner, lists reach the view only while this
        // component is at least started, and the observer is dropped once it is destroyed.
        model.observeList(this, view);
        itemMenu = new ChatItemMenu(context);
        itemMenu.addListener(this);
    }

    /**
     * Must be called before onInit, so that the model's listeners are registered before the load
     * requested there.
     */
    public void setStrangerMode(boolean strangerMode) {
        model.setStrangerMode(strangerMode);
    }

    @Override
    protected void onInit(Bundle bundle) {
        // The loading indicator stays until the model publishes a list through the view's
        // onChanged().
        view.showLoading();
        ImMessageManager.getInstance().loadConversations();
    }

    @Override
    protected void onStarted() {

    }

    @Override
    protected void onStopped() {

    }

    @Override
    protected void onDestroyed() {
        model.unregister();
    }

    /*-----------------UI Callback-----------------*/

    @Override
    public void onCancel() {

    }

    @Override
    public void onDelete(int position, Conversation conversation) {
        onItemChanged(position, conversation);
    }

    @Override
    public void onReply(int position, Conversation conversation) {
        onItemRemoved(position, conversation);
    }

    @Override
    public void onResend(int position, Conversation conversation) {
        onItemInserted(position, conversation);
    }

    @Override
    public void onCopy(int position, Conversation conversation) {
        // Of the menu callbacks, only onCopy reaches code that changes data; the others lead to
        // empty methods.
        deleteConversation(position, conversation);
    }

    @Override
    public void onItemClick(int position) {
        // Positions index the model's published list. The "-1" group row opens the stranger list,
        // and any other row opens a chat for that user with "chatlist" as referrer.
        if ("-1".equals(model.getItem(position).getUserId())) {
            RouterManager.getPostcard("/StrangerChatList").navigate();
        } else {
            RouterManager
                .getPostcard("/Chat")
                .withString("userid", model.getItem(position).getUserId())
                .withString("refer", "chatlist")
                .navigate();
        }
    }

    @Override
    public void onItemViewClick(int position, View itemView) {
        // The popup is anchored to the clicked row view and receives that row's position and
        // conversation.
        itemMenu.show(itemView, position, model.getItem(position));
    }

    @Override
    public void onAvatarClick(boolean self) {

    }

    /*-------------ItemMenu Callback---------------*/

    public void onItemInserted(int position, Conversation conversation) {

    }

    public void onItemRemoved(int position, Conversation conversation) {

    }

    public void onItemChanged(int position, Conversation conversation) {

    }

    public void deleteConversation(int position, Conversation conversation) {
        // Only asks the manager to remove the conversation; the visible list changes when the
        // model republishes.
        ImMessageManager.getInstance().removeConversation(conversation.getUserId());
    }
}
