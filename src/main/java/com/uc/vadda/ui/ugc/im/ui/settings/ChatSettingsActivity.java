/*
 * Settings screen for one chat, found through ImMessageManager by the "uid" intent extra. When
 * that conversation exists, it fills in the contact's avatar, gender, name and id and wires four
 * rows: open the user profile, toggle the mute switch, clear messages, and delete the
 * conversation. The last two go through a confirmation dialog and act only on confirm. The mute
 * switch is backed by the conversation's pinned flag, which is toggled, handed back to
 * ImMessageManager and logged.
 */
package com.uc.vadda.ui.ugc.im.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.router.api.RouterManager;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.service.ImMessageManager;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.header.HeaderView;

public class ChatSettingsActivity extends BaseActivity implements View.OnClickListener{

    private ImageView muteSwitcher;
    private Conversation conversation;

    private DialogManager confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_settings);
        String uid = getIntent().getStringExtra("uid");
        // May be null when no conversation matches; the title and body are then left unbound.
        conversation = ImMessageManager.getInstance().getConversation(uid);
        // Created before bindUserInfo so the clear and delete handlers always have a dialog to
        // show.
        confirmDialog = new DialogManager(this);
        initHeader();
        bindUserInfo();
    }

    private void initHeader() {
        HeaderView headerView = (HeaderView) findViewById(R.id.title_bar);
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (conversation != null) {
            headerView.setTitle(conversation.getNickname());
        }
    }

    /**
     * Sent as the "refer" value when opening the profile.
     */
    public String getPageName() {
        return "ChatSettings";
    }

    private void bindUserInfo() {
        if (conversation != null) {
            ImageView mHeaderIv = (ImageView) findViewById(R.id.iv_user_cover);
            ImageLoaderManager.getInstance().displayLargeImageNoListener(conversation.getAvatar(), mHeaderIv, ImageLoaderManager.buildOptions());
            ImageView genderIv = (ImageView) findViewById(R.id.iv_user_gender);
            // A signature of "1" picks the male icon; any other value, null included, picks the
            // female icon.
            genderIv.setImageResource(("1".equals(conversation.getSignature()) ? R.drawable.author_gender_male : R.drawable.author_gender_female));
            ((TextView)findViewById(R.id.tv_user_name)).setText(conversation.getNickname());
            ((TextView)findViewById(R.id.tv_user_id)).setText(String.format(getString(R.string.chat_setting_user_id), conversation.getUserId()));
            muteSwitcher = (ImageView) findViewById(R.id.mute_switcher);
            muteSwitcher.setImageResource(conversation.isPinned() ? R.drawable.switcher_on : R.drawable.switcher_off);

            // Click listeners are attached only inside this null check, so onClick never runs
            // without a conversation.
            findViewById(R.id.user_detail).setOnClickListener(this);
            findViewById(R.id.mute).setOnClickListener(this);
            findViewById(R.id.clear_chat).setOnClickListener(this);
            findViewById(R.id.delete_conversation).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_detail:
                RouterManager.getPostcard("/UserInfo").withString("user_id", conversation.getUserId()).withString("refer", getPageName()).withDefaults().navigate();
                break;
            case R.id.mute:
                // Mute state lives in the pinned flag; the toggled conversation is passed to
                // addConversation so the manager holds the new value.
                boolean wasMute = conversation.isPinned();
                conversation.setPinned(!wasMute);
                ImMessageManager.getInstance().addConversation(conversation);
                // The icon and the logged value are read after the toggle, so both show the new
                // state.
                muteSwitcher.setImageResource(conversation.isPinned() ? R.drawable.switcher_on : R.drawable.switcher_off);
                Analytics.getInstance().logEvent("ugc_im", "action", "im_chat_mute", "userid", LoginManager.getUid(), "mute", conversation.isPinned(), "chat_uid", conversation.getUserId());
                break;
            case R.id.clear_chat:
                confirmDialog.showConfirmWithColor(getResources().getString(R.string.chat_clear_dialog_title),
                        getResources().getString(R.string.g_delete),getResources().getColor(R.color.app_red), new DialogManager.ActionListener() {
                            @Override
                            public void onConfirm() {
                                // The screen closes after clearing; the conversation field stays
                                // usable for the log call that follows.
                                ImMessageManager.getInstance().clearMessages(conversation.getUserId());
                                finish();
                                Analytics.getInstance().logEvent("ugc_im", "action", "im_chat_clear", "userid", LoginManager.getUid(), "chat_uid", conversation.getUserId());
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onDismiss(boolean manually) {

                            }
                        });
                break;
            case R.id.delete_conversation:
                // Uses the same dialog title as clearing.
                confirmDialog.showConfirmWithColor(getResources().getString(R.string.chat_clear_dialog_title),
                        getResources().getString(R.string.g_delete),getResources().getColor(R.color.app_red), new DialogManager.ActionListener() {
                            @Override
                            public void onConfirm() {
                                // After removal it jumps to tab 1 of the notice message screen;
                                // this activity does not call finish here.
                                ImMessageManager.getInstance().removeConversation(conversation.getUserId());
                                RouterManager.getPostcard("/NoticeMessage").withInt("tabIndex", 1).navigate();
                                Analytics.getInstance().logEvent("ugc_im", "action", "im_chat_delete", "userid", LoginManager.getUid(), "chat_uid", conversation.getUserId());
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onDismiss(boolean manually) {

                            }
                        });
                break;
            default:
                break;
        }
    }
}
