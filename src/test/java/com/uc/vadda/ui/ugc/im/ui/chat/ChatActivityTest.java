/*
 * Drives ChatActivity and ChatSettingsActivity under Robolectric against the chat server that
 * StandIns runs. A raw Socket plays the other user through register, frame and read, which write
 * and parse the server's framing: an 8-byte header ending in a 16-bit body length, followed by a
 * UTF-8 JSON body. The first test follows a message in both directions, checks copying, the rate
 * limit and acknowledgement. The second covers mute, clear and deleting a failed send. Both write
 * chat_tcp_enable and chat_tcp_reconnect before anything connects, and both stop TcpPushClient in
 * finally because the client is shared by the whole process.
 */
package com.uc.vadda.ui.ugc.im.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.uc.base.push.tcp.TcpPushClient;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.db.DatabaseManager;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.Conversation;
import com.uc.vadda.ui.ugc.im.service.ImMessageManager;
import com.uc.vadda.ui.ugc.im.service.ImServiceWrapper;
import com.uc.vadda.ui.ugc.im.store.ImStoreImpl;
import com.uc.vadda.ui.ugc.im.ui.settings.ChatSettingsActivity;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Messaging from the chat screen, against the TCP stand-in; the other user is a plain socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * With the chat service started signed out, the sign-in registers the chat as the user, and
     * after a sign-out a sign-in does again, so the other user's message is received before any
     * chat screen opens, and the server names the user, whom Asha follows: the chat shows the name
     * and no follow guide. Typed in the chat, a message reaches the other user as push_message,
     * shows in its bubble and is kept as sent once the server's result comes; the bubble's menu
     * copies it; a burst past the rate limit is refused
     * with its toast; the received push is acknowledged, so the server holds nothing more.
     */
    @Test
    public void chatGoesThroughTheServer() throws Exception {
        try (StandIns env = new StandIns()) {
            // the stand-in's remote config: chat on, reconnect after a second
            AppConfig.writeValue("chat_tcp_enable", "1");
            AppConfig.writeValue("chat_tcp_reconnect", "1");
            // the app starts its chat service signed out, then the user signs in
            Robolectric.buildService(ImServiceWrapper.class).create().startCommand(0, 1);
            // register signs in as robot-meera so that it can read that robot's uid and ticket
            // from AppConfig. It must therefore run before robot-asha's login, which leaves
            // robot-asha as the current user.
            Socket meera = register(env, "robot-meera");
            env.login("robot-asha");
            // Saving the session is what registers the chat for the signed-in user; the login
            // alone does not.
            LoginManager.saveUserSession(LoginManager.getCurrentUser(), "me", null);
            // once connected (a sign-out before the client's thread has started it finds nothing to stop),
            // a sign-out closes the chat session; the next sign-in opens it again
            StandIns.await(() -> TcpPushClient.getInstance().isSocketConnected());
            LoginManager.clearUserSession();
            env.login("robot-asha");
            LoginManager.saveUserSession(LoginManager.getCurrentUser(), "me", null);
            // A separate ImStoreImpl with owner 1001 reads the same database rows the app writes,
            // so the test can poll for arrivals without touching the UI.
            final ImStoreImpl store = new ImStoreImpl();
            store.setCurrentUser("1001");
            // Sent on meera's socket as user 1003 to 1001, with an encoded body that the server
            // forwards to the app.
            frame(meera, "{\"type\":\"send_message\",\"body\":{\"token\":\"m1\",\"sender\":\"1003\",\"receiver\":\"1001\",\"content\":\"aGkgYXNoYQ==\"}}");
            StandIns.await(() -> !store.loadMessages("1003", null, 20).isEmpty());
            // Consuming the send_message_result here leaves the app's push_message as the next
            // frame read from meera's socket.
            read(meera); // the server's send_message_result
            // Waiting for the nickname means the chat screen opens already able to show the name
            // instead of a bare id.
            StandIns.await(() -> ImMessageManager.getInstance().getConversation("1003").getNickname() != null);

            ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userid", "1003")).setup();
            final View screen = chat.get().getWindow().getDecorView();
            String shown = StandIns.texts(screen);
            // texts separates each view's text with "|", so "|Meera|" matches a text that is
            // exactly the name.
            assertTrue(shown, shown.contains("|Meera|") && shown.contains("|hi asha") && !shown.contains("Follow to keep chatting"));
            // the title bar's back and more buttons carry their words
            assertTrue(shown, shown.startsWith("|Back|") && shown.contains("More|"));
            send(chat, "hello meera");
            // Type 1 is the state the stored message reaches once the server's result arrives;
            // matching on content alone would pass before that.
            StandIns.await(() -> {
                for (ChatMessage m : store.loadMessages("1003", null, 20)) {
                    if ("hello meera".equals(m.getContent()) && m.getType() == 1) {
                        return true;
                    }
                }
                return false;
            });
            String push = read(meera);
            assertTrue(push, push.startsWith("{\"type\":\"push_message\"")
                    && push.contains("\"sender\":\"1001\",\"receiver\":\"1003\",\"content\":\"aGVsbG8gbWVlcmE=\\n\""));
            assertTrue(StandIns.texts(screen).contains("|hi asha|hello meera"));

            // the sent bubble's menu: Delete, Copy
            RecyclerView rows = (RecyclerView) chat.get().findViewById(R.id.rc_chat_content_list);
            // Laying out the RecyclerView at a phone-sized frame attaches its children, so
            // getChildAt and getChildAdapterPosition have rows to return.
            rows.layout(0, 0, 1080, 1920);
            View sent = null;
            for (int i = 0; i < rows.getChildCount(); i++) {
                // the sent bubble's row (not one that an item animation is still taking away)
                if (StandIns.texts(rows.getChildAt(i)).contains("hello meera") && rows.getChildAdapterPosition(rows.getChildAt(i)) >= 0) {
                    sent = rows.getChildAt(i);
                }
            }
            // The long click opens the bubble's menu as a popup window, which Robolectric records
            // as the latest popup.
            sent.performLongClick();
            View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ListView menu = (ListView) popup.findViewById(R.id.listview);
            // the menu lies at the bottom, and the chat shows through the window's backdrop around it
            popup.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            popup.layout(0, 0, 1080, 1920);
            assertTrue(popup.getBackground() == null && menu.getBottom() == 1920 && menu.getWidth() == 1080);
            // Position 1 is Copy in a sent bubble's menu of Delete, Copy.
            menu.performItemClick(null, 1, 1);
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("hello meera", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

            // ten messages with no answer in two minutes are the most a followed user gets: the eleventh is refused
            for (int i = 2; i <= 11; i++) {
                send(chat, "message " + i);
            }
            assertEquals("You are sending too fast, please wait a moment", ShadowToast.getTextOfLatestToast());
            assertFalse(StandIns.texts(screen).contains("message 11"));
            // The screen is torn down before meera's socket closes, so nothing on the screen is
            // still waiting on that user.
            chat.pause().stop().destroy();
            meera.close();

            // the acknowledgement leaves on the client's send thread, which writes every 100 ms
            Thread.sleep(300);
            Socket again = register(env, "robot-asha");
            // After this registration the server would deliver any push that was never
            // acknowledged. The 500 ms timeout turns "nothing pending" into a
            // SocketTimeoutException.
            again.setSoTimeout(500);
            try {
                // Any frame that does arrive becomes a failure that names its body; only the
                // timeout counts as a pass.
                throw new AssertionError("still pending: " + read(again));
            } catch (SocketTimeoutException expected) {
                // the app acknowledged the push
            }
            again.close();
        } finally {
            // the chat client is shared by the whole process: stop it as its session's disconnect does
            TcpPushClient.getInstance().stopService();
        }
    }

    /**
     * Sets the input text and presses send, the same two steps a user takes, so the activity's own
     * send path runs.
     */
    private static void send(ActivityController<ChatActivity> chat, String text) {
        ((EditText) chat.get().findViewById(R.id.et_chat_input)).setText(text);
        chat.get().findViewById(R.id.bt_chat_send).performClick();
    }

    /**
     * The chat's settings screen, opened from its more button, keeps the mute switch in the
     * store, and clearing empties the conversation in the store and on the chat screen; a message
     * that then fails is deleted through its bubble's menu.
     */
    @Test
    public void settingsMuteAndClearTheChat() throws Exception {
        try (StandIns env = new StandIns()) {
            AppConfig.writeValue("chat_tcp_enable", "1");
            AppConfig.writeValue("chat_tcp_reconnect", "1");
            // No chat service is started here, so the conversation is seeded by calling
            // onMessagesPushed directly.
            env.login("robot-asha");
            ChatMessage old = new ChatMessage();
            old.setSender("1004");
            old.setReceiver("1001");
            old.setContent("old news");
            old.setSendTime(100L);
            ImMessageManager.getInstance().onMessagesPushed("k1", Arrays.asList(old));
            ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userid", "1004")).setup();
            View screen = chat.get().getWindow().getDecorView();
            assertTrue(StandIns.texts(screen).contains("|old news"));
            chat.get().findViewById(R.id.iv_chat_more).performClick();
            ActivityController<ChatSettingsActivity> settings = Robolectric.buildActivity(ChatSettingsActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            settings.get().findViewById(R.id.mute).performClick();
            // read the rows again from the database, not greenDAO's cached objects
            DatabaseManager.getInstance().getDaoSession().getImUserInfoDao().detachAll();
            ImStoreImpl store = new ImStoreImpl();
            store.setCurrentUser("1001");
            boolean muted = false;
            for (Conversation c : store.getConversations()) {
                // The flag is ORed over every conversation, so the assertion does not depend on
                // where 1004 sits in the list.
                muted |= "1004".equals(c.getUserId()) && c.isPinned();
            }
            assertTrue(muted);

            settings.get().findViewById(R.id.clear_chat).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work the confirm button posts, after which settings
            // finishes and the chat screen has cleared its rows.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(settings.get().isFinishing());
            assertTrue(store.loadMessages("1004", null, 20).isEmpty());
            assertFalse(StandIns.texts(screen).contains("old news"));
            settings.pause().stop().destroy();

            // the stand-in knows no user 1004: the send fails, and the bubble's menu (Resend,
            // Delete, Copy) deletes it
            send(chat, "are you there");
            final ImStoreImpl sent = store;
            // After the clear, the failed send is the only message for 1004, so get(0) is it; type
            // 2 is the failed state this test waits for.
            StandIns.await(() -> sent.loadMessages("1004", null, 20).get(0).getType() == 2);
            RecyclerView rows = (RecyclerView) chat.get().findViewById(R.id.rc_chat_content_list);
            rows.layout(0, 0, 1080, 1920);
            // Child 0 is the failed bubble because the conversation was emptied before the send.
            rows.getChildAt(0).performLongClick();
            ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
            // A failed message's menu has three items, Resend, Delete and Copy, one more than a
            // sent one.
            assertEquals(3, menu.getAdapter().getCount());
            // With Resend first, position 1 is Delete here, unlike the sent bubble's menu in the
            // first test.
            menu.performItemClick(null, 1, 1);
            // Measuring and laying out the whole screen lets the list rebind after the deletion
            // before its texts are read.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            assertTrue(store.loadMessages("1004", null, 20).isEmpty());
            assertFalse(StandIns.texts(screen), StandIns.texts(screen).contains("are you there"));
            chat.pause().stop().destroy();
        } finally {
            TcpPushClient.getInstance().stopService();
        }
    }

    /** Signs the robot in and registers it for chat on its own socket. */
    private static Socket register(StandIns env, String robot) throws Exception {
        // Logging in first makes AppConfig's uid and ticket belong to this robot, and they go into
        // the register_message body.
        env.login(robot);
        // chat_tcp_server holds "host:port"; index 0 is the host and index 1 is the port.
        String[] server = AppConfig.readValue("chat_tcp_server").split(":");
        Socket s = new Socket(server[0], Integer.parseInt(server[1]));
        // The 5 s read timeout makes a missing frame fail the test instead of hanging it.
        s.setSoTimeout(5000);
        frame(s, "{\"type\":\"register_message\",\"body\":{\"uid\":\"" + AppConfig.readValue("uid")
                + "\",\"ticket\":\"" + AppConfig.readValue("ticket") + "\"}}");
        return s;
    }

    private static void frame(Socket s, String body) throws Exception {
        byte[] b = body.getBytes("UTF-8");
        OutputStream out = s.getOutputStream();
        // The last two header bytes carry the body length high byte first, so bodies must stay
        // under 65,536 bytes. A 300-byte body is written as 0x01, 0x2C.
        out.write(new byte[] {(byte) 0xFE, (byte) 0xF1, 1, 0, 0, 0, (byte) (b.length >>> 8), (byte) b.length});
        out.write(b);
        out.flush();
    }

    /**
     * readFully blocks until the whole 8-byte header and then the whole body have arrived, or
     * until the socket's timeout raises SocketTimeoutException.
     */
    private static String read(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] header = new byte[8];
        in.readFully(header);
        // Masking with 0xFF undoes Java's signed bytes. A length byte of 0xC8 would otherwise read
        // as -56 instead of 200 and give a negative array size.
        byte[] body = new byte[((header[6] & 0xFF) << 8) | (header[7] & 0xFF)];
        in.readFully(body);
        return new String(body, "UTF-8");
    }
}
