/*
 * Background thread that, while the client runs, sleeps one interval and then queues a heartbeat
 * datagram through TcpPushClient.sendMsg. The interval is a static read on every pass, so a value
 * set by DeviceInfo.applyConfig applies from the next sleep.
 */
package com.uc.base.push.tcp;

import com.uc.vadda.util.log.Logger;

public class HeartbeatThread extends Thread {

    protected static long heartbeatIntervalMs     = 1 * 60 * 1000;//1分钟
    private final String TAG = "PushTCP:" + HeartbeatThread.class.getSimpleName();

    public void startThread() {
        start();
    }

    public void interruptThread() {
        try {
            interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // An interrupt during sleep is caught below and the loop re-checks running, so an
        // interrupt ends the thread only once running is already false.
        while (TcpPushClient.running) {
            try {
                sleep(heartbeatIntervalMs);
                TcpPushClient.getInstance().sendMsg(buildHeartbeatMsg());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String buildHeartbeatMsg() {
        byte[] msg = new byte[8];
        int headerId = 0XFE;
        msg[0] = ByteUtils.intToBytes(headerId, 1)[0];
        int headerId2 = 0XF1;
        msg[1] = ByteUtils.intToBytes(headerId2, 1)[0];
        int version = 1;
        msg[2] = ByteUtils.intToBytes(version, 1)[0];
        int requestId = 0;
        int b7 = 0;
        int b6 = 1;
        int b5 = 0;
        // Evaluates to 0x20: bit 5 marks a heartbeat and bit 6 clear marks a request; bytes 4 to 7
        // stay zero because a heartbeat must carry no body.
        int flag = (b7 << 7) | (requestId << 6) | (b6 << 5) | b5;
        msg[3] = ByteUtils.intToBytes(flag, 1)[0];
        String heartbeatMsg = ByteUtils.bytesToHex(msg);
        Logger.logFormat(TAG, "getHeartbeatMsg heartbeatMsg=" + heartbeatMsg);
        return heartbeatMsg;
    }
}
