/*
 * Writer loop that drains a queue of hex-encoded datagrams onto the client socket, at most one
 * message per 100 ms pass. A message leaves the queue only after it has been written and flushed,
 * so a failed write keeps it at the head to be resent once a new connection is up. With no
 * connection it asks the client for a delayed open, as the receive thread does.
 */
package com.uc.base.push.tcp;

import android.text.TextUtils;

import com.uc.vadda.util.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SendThread extends Thread {
    private final String TAG = "PushTCP:" + SendThread.class.getSimpleName();

    private ConcurrentLinkedQueue<String> queue;

    public SendThread() {
        queue = new ConcurrentLinkedQueue<String>();
    }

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

    /**
     * Null and empty strings are dropped, so an empty peek below can only mean an empty queue.
     */
    public void enqueue(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            queue.add(msg);
        }
    }

    @Override
    public void run() {
        while (TcpPushClient.running) {
            boolean isException = false;
            try {
                String msg = queue.peek();
                if (!TextUtils.isEmpty(msg)) {
                    if (!TcpPushClient.getInstance().isSocketConnected()) {
                        TcpPushClient.getInstance().openSocketDelayed(2);
                    }
                    if (TcpPushClient.getInstance().isSocketConnected()) {
                        writeToSocket(msg);
                        // Removed only after the write succeeds; an exception skips this step and
                        // requests a close instead.
                        queue.poll();
                    }
                }
            } catch (Exception e) {
                isException = true;
                e.printStackTrace();
            }
            if (isException) {
                TcpPushClient.getInstance().closeSocket(3);
            }
            try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        TcpPushClient.getInstance().closeSocket(4);
    }

    private void writeToSocket(String msg) throws IOException {
        Logger.logFormat(TAG, "doSendMsg msg=" + msg);
        OutputStream outputStream = TcpPushClient.getInstance().getSocket().getOutputStream();
        // The hex string becomes raw bytes, so header and body go out in one write.
        byte[] buf = ByteUtils.hexToBytes(msg);
        outputStream.write(buf);
        outputStream.flush();
    }
}
