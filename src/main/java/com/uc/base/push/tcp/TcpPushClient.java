/*
 * Singleton that owns the push socket and its three worker threads, and serialises every lifecycle
 * step on one HandlerThread through messages 257 to 262: start, stop, open, close, log a send, and
 * note a receipt. The call order is init, then startService; stopService blocks until the handler
 * thread has stopped and joined the workers, and releaseHandlerThread comes only after that. The
 * static flags running, openScheduled and closing are read and written under this object's monitor
 * by the workers and the handler thread, and they keep at most one open or close queued at a time.
 * Outgoing data goes through sendMsg to the SendThread queue; incoming datagrams arrive in
 * handleMsg from the ReceiveThread.
 */
package com.uc.base.push.tcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.uc.vadda.util.log.Logger;

import java.net.Socket;

public class TcpPushClient implements Handler.Callback {
    private final String TAG = TcpPushClient.class.getSimpleName();
    private static class InstanceHolder {
        private static TcpPushClient instance = new TcpPushClient();
    }
    public static TcpPushClient getInstance() {
        return InstanceHolder.instance;
    }
    private TcpPushClient() {}

    private Handler   mainHandler;
    private Handler   handler;
    private HandlerThread handlerThread;

    /**
     * Cleared only in doStopService; the worker loops and openSocketDelayed check it, and
     * stopService waits on this object until it turns false.
     */
    protected static boolean running       = false;
    /**
     * True from the moment an open is queued until doOpenSocket finishes, so repeated requests
     * from both workers collapse into one and closeSocket is held off meanwhile.
     */
    private static boolean   openScheduled = false;
    /**
     * True while closeSocketConnection runs or a close is queued, which makes isSocketConnected
     * report false.
     */
    private static boolean   closing       = false;

    private TcpConfig      config;
    private String         messageType;
    private TcpMessageListener listener;
    private MessageDispatcher  dispatcher;

    protected static  int    reconnectIntervalMs = 3 * 60 * 1000;//3分钟
    /**
     * Set at each connect attempt, whether it succeeds or not; the initial 0 makes the first open
     * immediate.
     */
    private long   lastOpenTime = 0L;//上次开启tcp连接时间戳

    /**
     * Filled by DeviceInfo.applyConfig; until then the host is empty and the port 0.
     */
    protected static  String serverIp            = "";
    protected static  int    serverPort          = 0;
    protected static  int    enabled             = 1;
    private    Socket        socket;
    private    ReceiveThread receiveThread;
    private    SendThread    sendThread;
    protected TcpConfig getConfig(){
        return config;
    }
    protected Socket getSocket(){
        return socket;
    }
    /**
     * Must run before startService; with enabled 0 no handler is created and startService does
     * nothing, though the config is stored either way.
     */
    public void init(String type, TcpMessageListener receiver, TcpConfig tcpConfig) {
        Logger.logFormat(TAG, "init");
        this.config = tcpConfig;
        DeviceInfo.applyConfig();
        if (enabled != 0) {
            messageType = type;
            listener = receiver;
            openScheduled = false;
            closing = false;
            mainHandler = new Handler(Looper.getMainLooper());
            handlerThread = new HandlerThread("PushTCP:" + "Handler", -16);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
        }
    }

    public void startService() {
        Logger.logFormat(TAG, "startService");
        if (enabled != 0) {
            handler.sendEmptyMessage(257);
        }
    }
    private void doStartService() {
        Logger.logFormat(TAG, "doStartService");

        // Set here on the handler thread before any worker starts, because each worker loop exits
        // at once when running is false.
        running = true;
        receiveThread = new ReceiveThread();
        sendThread = new SendThread();
        heartbeatThread = new HeartbeatThread();
        dispatcher = new MessageDispatcher();
        // The listener is keyed by the type given to init, so it only receives dispatches whose
        // routing key equals that type.
        dispatcher.register(messageType, listener);
        dispatcher.setHandler(mainHandler);
        receiveThread.startThread();
        sendThread.startThread();
        heartbeatThread.startThread();
    }

    public synchronized void stopService() {
        Logger.logFormat(TAG, "stopService");
        if (running) {
            // Must not be called on the handler thread itself, since that thread would then never
            // process message 258; wait releases the monitor so doStopService can take it.
            handler.obtainMessage(258).sendToTarget();
            boolean interrupted = false;
            while (running) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                    e.printStackTrace();
                }
            }
            // The interrupt flag is restored after waiting so the caller still sees it.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            openScheduled = false;
            closing = false;
        }
    }
    /**
     * Call only after stopService has returned: once the looper quits, handler messages are no
     * longer delivered, and a later stopService would wait for a stop that never runs.
     */
    public void releaseHandlerThread(){
        handlerThread.quit();
        listener = null;
    }

    private void doStopService() {
        Logger.logFormat(TAG, "doStopService");
        if (receiveThread != null) {
            receiveThread.interruptThread();
        }
        if (sendThread != null) {
            sendThread.interruptThread();
        }
        if (heartbeatThread != null) {
            heartbeatThread.interruptThread();
        }
        if (dispatcher != null) {
            dispatcher.clear();
        }
        // Closing the socket unblocks a receive thread stuck in read, which would otherwise hold
        // up the join below.
        closeSocketConnection();
        synchronized (this) {
            // Pending open and close messages are dropped in the same locked step that clears
            // running, so no connect follows the stop.
            handler.removeMessages(260);
            handler.removeMessages(259);
            running = false;
        }
        // the threads end before stopService returns: a start right after would set running
        // again under threads that have not yet seen it cleared
        for (Thread t : new Thread[] {receiveThread, sendThread, heartbeatThread}) {
            if (t != null) {
                // This second interrupt reaches a worker that swallowed the first one while
                // running was still true.
                t.interrupt();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        synchronized (this) {
            notifyAll();
        }
    }

    public synchronized void openSocketDelayed(int from) {
        if (running) {
            if (!openScheduled) {
                openScheduled = true;
                handler.removeMessages(259);
                long delayedTime;
                long time = System.currentTimeMillis();
                // With the default 180000 ms interval and the last open 60000 ms ago, the open
                // waits 120000 ms; after a full interval, or on the first open, it runs at once.
                if (time - lastOpenTime >= reconnectIntervalMs) {
                    delayedTime = 0;
                }else {
                    delayedTime = reconnectIntervalMs - (time - lastOpenTime);
                }
                Logger.logFormat(TAG, "openSocket delayedTime=" + delayedTime+" from="+from);
                handler.sendEmptyMessageDelayed(259, delayedTime);
            }
        }
    }

    /**
     * Opens at once with no reconnect spacing, under the same single-schedule guard.
     */
    public synchronized void openSocket() {
        if (running) {
            if (!openScheduled) {
                openScheduled = true;
                handler.removeMessages(259);
                handler.sendEmptyMessage(259);
            }
        }
    }

    private void doOpenSocket() {
        Logger.logFormat(TAG, "doOpenSocket");
        synchronized (this) {
            // Checked under the lock because stopService may have cleared running after this
            // message was queued.
            if (!running) {
                return;
            }
        }

        // Config is reread before each connect; if it now disables the client, the stop is posted
        // to the main looper, because stopService blocks and cannot run on this thread.
        DeviceInfo.applyConfig();
        if (enabled == 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopService();
                }
            });

        } else {
            // Recorded before connecting so that a failed attempt also starts the reconnect
            // spacing.
            lastOpenTime = System.currentTimeMillis();
            // Any old socket is closed first; closeSocket requests are ignored while openScheduled
            // is true, so this is the close for that window.
            closeSocketConnection();
            socket = SocketFactory.createSocket(serverIp, serverPort);
            if (isSocketConnected()) {
                Logger.logInfo(TAG,"SocketConnected");
                if (config != null) {
                    // Registration goes through the send queue like any other message, after
                    // whatever is already waiting there.
                    sendRegisterMsg(config.getRegisterContent());
                }
            }
            // openScheduled is cleared only after the connect, so after a failed connect the next
            // worker pass schedules another open, spaced by reconnectIntervalMs.
            synchronized (this) {
                handler.removeMessages(260);
                handler.removeMessages(259);
                openScheduled = false;
            }
        }
    }

    public synchronized boolean isSocketConnected() {
        // Socket.isConnected stays true after a close, so the null check and the closing flag are
        // what mark a dropped link.
        return socket != null && socket.isConnected()&&!closing;
    }

    protected synchronized void closeSocket(int from) {
        Logger.logFormat(TAG, "colseSocket from="+from);
        // Before init there is no handler and the request is dropped; while an open is scheduled
        // it is also dropped, because doOpenSocket closes the old socket itself.
        if (handler != null) {
            if (!closing && !openScheduled) {
                closing = true;
                handler.sendEmptyMessage(260);
            }
        }
    }

    private void closeSocketConnection() {
        Logger.logFormat(TAG, "doCloseSocket");
        synchronized (this) {
            // closing is raised first so the workers see no connection while the close runs.
            closing = true;
        }

        if (socket != null && !socket.isClosed()) {
            try {
                // Closing also makes a read or write blocked on this socket in a worker throw,
                // which sends that worker to its exception path.
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                socket = null;
            }
        }
        synchronized (this) {
            closing = false;
            // Close requests queued meanwhile are covered by this close and dropped.
            handler.removeMessages(260);
        }
    }
    private HeartbeatThread heartbeatThread;
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 257: {// start service
                doStartService();
                break;
            }
            case 258: {// stop service
                doStopService();
                break;
            }
            case 259: {// open socket
                doOpenSocket();
                break;
            }
            case 260: {// close socket
                closeSocketConnection();
                break;
            }
            // Message 261 only reaches doSendMsg, which logs it; the bytes are written by
            // SendThread from its queue.
            case 261: {// send message
                if (msg.obj != null) {
                    doSendMsg(String.valueOf(msg.obj));
                } else {
                    doSendMsg(null);
                }
                break;
            }
            case 262: {// message handled
                doHandleMsg();
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    private void sendRegisterMsg(String registerContent) {
        if (!TextUtils.isEmpty(registerContent)) {
            byte[] msg = new byte[8];
            int headerId = 0XFE;
            msg[0] = ByteUtils.intToBytes(headerId, 1)[0];
            int headerId2 = 0XF1;
            msg[1] = ByteUtils.intToBytes(headerId2, 1)[0];
            int version = 1;
            msg[2] = ByteUtils.intToBytes(version, 1)[0];
            int requestId = 2;
            int b7 = 1;
            int b6 = 0;
            int b5 = 0;
            // requestId 2 shifted by 6 lands on bit 7, so flag evaluates to 0x80: only the
            // encryption bit set, which marks an encrypted normal request.
            int flag = (b7 << 7) | (requestId << 6) | (b6 << 5) | b5;
            msg[3] = ByteUtils.intToBytes(flag, 1)[0];
            // registerContent is expected as hex, so half its length is the body size in bytes.
            int size = registerContent.length() / 2;
            byte[] sizeBytes = ByteUtils.intToBytes(size, 4);
            System.arraycopy(sizeBytes, 0, msg, 4, 4);

            String header = ByteUtils.bytesToHex(msg);
            String registerMsg = header + registerContent;
            Logger.logFormat(TAG, "sendRegisterMsg registerMsg=" + registerMsg);
            sendMsg(registerMsg);
        }
    }

    /**
     * With no SendThread yet the message is not kept; after a stop the old thread's queue still
     * takes messages but is replaced on the next start.
     */
    public void sendMsg(String msg) {
        Logger.logFormat(TAG, "sendMsg msg=" + msg);
        if (sendThread != null) {
            sendThread.enqueue(msg);
        }
        if (handler != null) {
            handler.obtainMessage(261, msg).sendToTarget();
        }
    }

    /**
     * type is written unchanged as the flag byte, so 0x80 sends an encrypted request and 0x00 a
     * plain one; content must be hex, and half its length becomes the body size, so "ab12" gives
     * 00 00 00 02.
     */
    public void sendMsgWithType(int type,String content) {
        byte[] msg = new byte[8];
        msg[0] = ByteUtils.intToBytes(0XFE, 1)[0];
        msg[1] = ByteUtils.intToBytes(0XF1, 1)[0];
        msg[2] = ByteUtils.intToBytes(1, 1)[0];
        msg[3] = ByteUtils.intToBytes(type, 1)[0];
        int size = content.length() / 2;
        byte[] sizeBytes = ByteUtils.intToBytes(size, 4);
        System.arraycopy(sizeBytes, 0, msg, 4, 4);

        String header = ByteUtils.bytesToHex(msg);
        String typedMsg = header + content;
        Logger.logFormat(TAG, "sendMsg="+typedMsg);
        sendMsg(typedMsg);
    }

    private void doSendMsg(String msg) {
        Logger.logFormat(TAG, "doSendMsg msg=" + msg);
    }

    /**
     * Runs on the receive thread: dispatch happens here, then message 262 tells the handler thread
     * that data arrived.
     */
    protected void handleMsg(DatagramStruct msg) {
        Logger.logFormat(TAG, "handleMsg msg=" + msg);
        if (dispatcher != null) {
            dispatcher.dispatch(msg);
        }
        if (handler != null) {
            handler.sendEmptyMessage(262);
        }
    }

    private void doHandleMsg() {
        Logger.logFormat(TAG, "doHandleMsg");
        synchronized (this) {
            // A datagram just arrived over the current socket, so a queued close or open is
            // dropped.
            handler.removeMessages(260);
            handler.removeMessages(259);
        }
    }
}
