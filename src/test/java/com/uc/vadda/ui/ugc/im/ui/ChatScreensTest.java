package com.uc.vadda.ui.ugc.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.uc.base.push.tcp.TcpPushClient;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.service.ImMessageManager;
import com.uc.vadda.ui.ugc.im.store.ImStoreImpl;
import com.uc.vadda.ui.ugc.im.ui.chat.ChatActivity;
import com.uc.vadda.ui.ugc.im.ui.main.IMActivity;
import com.uc.vadda.ui.ugc.im.ui.stranger.StrangerListActivity;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J44 through the chat screens, against the TCP stand-in; the other user is a plain socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    private StandIns env;

    /** The chat hub is a singleton that opens its session once: each test starts it afresh. */
    @Before
    public void freshHub() throws Exception {
        stop();
        env = new StandIns();
        AppConfig.writeValue("chat_tcp_enable", "1");
        AppConfig.writeValue("chat_tcp_reconnect", "1");
    }

    @After
    public void stop() throws Exception {
        TcpPushClient.getInstance().stopService();
        Field hub = ImMessageManager.class.getDeclaredField("instance");
        hub.setAccessible(true);
        hub.set(null, null);
        if (env != null) {
            env.close();
        }
    }

    /** A user of the stand-in on its own socket, registered for chat. */
    private Socket other(String robot) throws Exception {
        env.login(robot);
        String[] server = AppConfig.readValue("chat_tcp_server").split(":");
        Socket s = new Socket(server[0], Integer.parseInt(server[1]));
        s.setSoTimeout(5000);
        frame(s, "{\"type\":\"register_message\",\"body\":{\"uid\":\"" + AppConfig.readValue("uid")
                + "\",\"ticket\":\"" + AppConfig.readValue("ticket") + "\"}}");
        return s;
    }

    private static void frame(Socket s, String body) throws Exception {
        byte[] b = body.getBytes("UTF-8");
        OutputStream out = s.getOutputStream();
        out.write(new byte[] {(byte) 0xFE, (byte) 0xF1, 1, 0, 0, 0, (byte) (b.length >>> 8), (byte) b.length});
        out.write(b);
        out.flush();
    }

    private static String read(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] header = new byte[8];
        in.readFully(header);
        byte[] body = new byte[((header[6] & 0xFF) << 8) | (header[7] & 0xFF)];
        in.readFully(body);
        return new String(body, "UTF-8");
    }

    /**
     * A message typed in the chat reaches the other user as push_message and is kept as sent once
     * the server's result comes; the other's answer shows on the screen and is acknowledged, so the
     * server holds nothing more for this user. The chat list then folds conversations with users
     * not followed into one row that opens the stranger list, and a row's Delete removes its
     * conversation.
     */
    @Test
    public void chatGoesThroughTheServerAndTheListFoldsStrangers() throws Exception {
        Socket meera = other("robot-meera");
        env.login("robot-asha");
        // the store outlives a test: start without the messages other tests left in these chats
        ImMessageManager.getInstance().clearMessages("1002");
        ImMessageManager.getInstance().clearMessages("1003");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userid", "1003")
                        .putExtra("username", "Meera")).setup();
        ((EditText) chat.get().findViewById(R.id.et_chat_input)).setText("hello meera");
        chat.get().findViewById(R.id.bt_chat_send).performClick();

        String push = read(meera);
        assertTrue(push, push.startsWith("{\"type\":\"push_message\"") && push.contains("\"sender\":\"1001\",\"receiver\":\"1003\",\"content\":\"aGVsbG8gbWVlcmE=\\n\""));
        final ImStoreImpl store = new ImStoreImpl();
        store.setCurrentUser("1001");
        StandIns.await(() -> sent(store, "1003", "hello meera"));

        frame(meera, "{\"type\":\"send_message\",\"body\":{\"token\":\"m1\",\"sender\":\"1003\",\"receiver\":\"1001\",\"content\":\"aGkgYXNoYQ==\"}}");
        final View screen = chat.get().getWindow().getDecorView();
        StandIns.await(() -> StandIns.texts(screen).contains("|hi asha"));
        List<ChatMessage> kept = store.loadMessages("1003", null, 20);
        assertEquals(2, kept.size());
        chat.pause().stop().destroy();

        Thread.sleep(300);
        Socket again = other("robot-asha");
        again.setSoTimeout(1000);
        try {
            fail("still pending: " + read(again));
        } catch (SocketTimeoutException expected) {
            // the app acknowledged the push
        }
        again.close();

        // the chat list folds the conversation with Meera, not followed, into the strangers' row
        env.login("robot-asha");
        ActivityController<ChatActivity> followed = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("userid", "1002").putExtra("username", "Ravi").putExtra("follow", "1")).setup();
        ((EditText) followed.get().findViewById(R.id.et_chat_input)).setText("hi ravi");
        followed.get().findViewById(R.id.bt_chat_send).performClick();
        StandIns.await(() -> sent(store, "1002", "hi ravi"));
        followed.pause().stop().destroy();

        ActivityController<IMActivity> im = Robolectric.buildActivity(IMActivity.class, new Intent().putExtra("tabIndex", 1)).setup();
        RecyclerView list = (RecyclerView) im.get().findViewById(R.id.rv_message);
        StandIns.await(() -> list.getChildCount() == 2);
        View ravi = row(list, "|Ravi|hi ravi|");
        row(list, "|Messages from strangers|hi asha|").performClick();
        Intent strangers = shadowOf(im.get()).getNextStartedActivity();
        ActivityController<StrangerListActivity> folded = Robolectric.buildActivity(StrangerListActivity.class, strangers).setup();
        RecyclerView strangerList = (RecyclerView) folded.get().findViewById(R.id.rv_message);
        StandIns.await(() -> strangerList.getChildCount() == 1);
        assertTrue(StandIns.texts(strangerList).startsWith("|Meera|hi asha|"));
        folded.pause().stop().destroy();

        ravi.performLongClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        menu.measure(0, 0);
        menu.layout(0, 0, 500, 500);
        assertEquals("|Delete", StandIns.texts(menu));
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        StandIns.await(() -> list.getChildCount() == 1);
        assertNull(ImMessageManager.getInstance().getConversation("1002"));
        im.pause().stop().destroy();
        // the store outlives the test: leave no messages of these chats to the other tests
        ImMessageManager.getInstance().clearMessages("1002");
        ImMessageManager.getInstance().clearMessages("1003");
        meera.close();
    }

    private static boolean sent(ImStoreImpl store, String chat, String text) {
        for (ChatMessage m : store.loadMessages(chat, null, 20)) {
            if (text.equals(m.getContent()) && m.getType() == 1) {
                return true;
            }
        }
        return false;
    }

    private static View row(RecyclerView list, String texts) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StandIns.texts(list.getChildAt(i)).startsWith(texts)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(StandIns.texts(list));
    }

    private static void fail(String message) {
        throw new AssertionError(message);
    }
}
